/*
 * Robolectric tests of DownloadService, driven as a game drives it, against a local HttpServer
 * that serves three fixed byte arrays and 404 for any other path. Each test downloads into a fresh
 * temp folder through one listener that records "<callback> <status> <errorMsg>" strings; waitFor
 * then idles the main looper until a condition on those records or on queryDownloadInfo holds.
 * DownloadController's running-task count is reached without an instance, so it outlives a test:
 * it is reset before each test and checked after starts, pauses, deletes and failures. After each
 * test the held download is deleted, the latch released and the server stopped.
 */
package com.bytedance.ttgame.module.download

import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.applog.AppLogContext
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadResult
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.sun.net.httpserver.HttpServer
import optional.download.DownloadController
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {

    /**
     * 3000 bytes cycling 0..255 (toByte wraps 256 to 0); b is the reverse, so a swap of the two
     * files fails the byte comparisons.
     */
    private val a = ByteArray(3000) { it.toByte() }
    private val b = a.reversedArray()
    /**
     * 200000 bytes, so the first half of 100000 arrives before the handler blocks; values wrap
     * modulo 256.
     */
    private val held = ByteArray(200_000) { (it * 3).toByte() }
    private val files = mapOf("/a.bin" to a, "/b.bin" to b, "/held.bin" to held)

    // held.bin is sent half way, then held until release; a Range request gets the rest at once.
    private val release = CountDownLatch(1)
    /**
     * Counts every request, including 404s and Range requests; startOfARunningUrlStartsNothing
     * expects exactly one.
     */
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, read back through server.address in url().
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // A cached pool, so a handler blocked on the latch does not stop other requests from being
        // served.
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            requests.incrementAndGet()
            val body = files[exchange.requestURI.path]
            // Only the open-ended form is read: "bytes=100000-" gives from = 100000; no header
            // gives 0.
            val from = exchange.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            try {
                if (body == null) {
                    // A length of -1 sends no body; missing.bin and lost.bin take this path.
                    exchange.sendResponseHeaders(404, -1)
                } else {
                    // A resumed held.bin with from = 100000 gets 206 and a length of 200000 -
                    // 100000 = 100000.
                    exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                    val out = exchange.responseBody
                    var start = from
                    // Identity, not content: only a fresh request for held.bin stalls half way.
                    if (body === held && from == 0) {
                        start = body.size / 2
                        out.write(body, 0, start)
                        out.flush()
                        // Waits at most 10 s, so a test that never releases still lets the handler
                        // finish.
                        release.await(10, TimeUnit.SECONDS)
                    }
                    out.write(body, start, body.size - start)
                }
            } catch (e: IOException) {
            }
            // A client that paused or deleted drops the connection, and the write then throws;
            // that IOException is ignored and the exchange is always closed.
            exchange.close()
        }
        start()
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance per test, so each test gets its own folder, server and latch, and
     * a file left by one test cannot trigger the existing-file case in another.
     */
    private val dir = Files.createTempDirectory("downloads").toFile()
    private val service: IDownloadService = DownloadService()
    /**
     * Touched only on the test thread: a refusal arrives during startDownload itself, the rest
     * when waitFor idles the main looper.
     */
    private val calls = mutableListOf<String>()
    private var lastProgress: Float? = null
    private val listener = object : IDownloadListener {
        override fun onStartDownload(result: DownloadResult) = record("start", result)
        override fun onPauseDownload(result: DownloadResult) = record("pause", result)
        override fun onResumeDownload(result: DownloadResult) = record("resume", result)
        override fun onDeleteDownload(result: DownloadResult) = record("delete", result)

        fun record(callback: String, result: DownloadResult) {
            // A null errorMsg prints as "null", so a clean finish records "start 0 null".
            calls.add("$callback ${result.status} ${result.errorMsg}")
            lastProgress = result.progress
        }
    }

    private fun url(name: String) = "http://127.0.0.1:${server.address.port}/$name"

    /**
     * Backup urls are tried after the main one, as the fallback test shows.
     */
    private fun start(name: String, vararg backUpUrls: String) {
        service.startDownload(
            DownloadConfig.Builder(app, url(name)).setFilePath(dir.path).setFileName(name)
                .setUrlList(arrayOf(*backUpUrls)).build(), listener
        )
    }

    private fun waitFor(condition: () -> Boolean) {
        // Up to 1000 rounds of 10 ms, about 10 s, with the condition checked after each drain; on
        // timeout the message lists the recorded calls.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out; callbacks: $calls")
    }

    private fun startAndPauseHeld() {
        start("held.bin")
        // Bytes have arrived only once the server has sent the first half and blocked on the
        // latch, so the pause lands mid-download; a null result counts as 0.
        waitFor { (service.queryDownloadInfo(url("held.bin"))?.downloadedSize ?: 0) > 0 }
        service.pauseDownload(url("held.bin"))
        // Status 4 with a null message is the pause callback.
        waitFor { "pause 4 null" in calls }
    }

    private fun runningCount() = DownloadController.getDownloadingTaskCount()

    @Before
    fun resetCount() {
        // The count carries over between tests, so it starts at 0 here.
        DownloadController.setDownloadingTaskCount(0)
    }

    @After
    fun stopServer() {
        // Deletes held.bin in case a test left it running or paused, delivers the callback, then
        // releases the latch so the blocked handler returns instead of waiting out its 10 s.
        service.deleteDownload(url("held.bin"))
        shadowOf(Looper.getMainLooper()).idle()
        release.countDown()
        server.stop(0)
    }

    @Test
    fun monitorLinesCarryTheConfigAndTheRegionsDomain() {
        // The property and the US locale together choose the regional domain that the lines must
        // name; the property is cleared below so other tests see the default.
        System.setProperty("gsdk.i18n", "true")
        Locale.setDefault(Locale.US)
        // Set before init so every monitor line carries this device id.
        AppLogContext.getInstance().serverDeviceId = "device-1"
        service.initDownloadMonitor(app, SdkConfig("app-1", "com.example.game"))
        start("a.bin")
        waitFor { "start 0 null" in calls }
        System.clearProperty("gsdk.i18n")
        val lines = ShadowLog.getLogsForTag("DownloadMonitor").map { it.msg }
        // One successful download must give exactly the connect, io and result events; each line
        // starts with its event name.
        assertEquals(setOf("download_connect", "download_io", "download_result"), lines.map { it.substringBefore(" ") }.toSet())
        for (line in lines) {
            // The line itself is the failure message.
            assertTrue(line, "telemetry-us.example" in line && "app-1" in line && "com.example.game" in line && "device-1" in line)
        }
    }

    @Test
    fun startDownloadsEachFileIntoTheGivenFolder() {
        start("a.bin")
        start("b.bin")
        // Counted as soon as both starts return, before any callback is drained.
        assertEquals(2, runningCount())
        waitFor { calls.count { it == "start 0 null" } == 2 }
        assertArrayEquals(a, File(dir, "a.bin").readBytes())
        assertArrayEquals(b, File(dir, "b.bin").readBytes())
        // The last callback reports progress 100 for a finished file.
        assertEquals(100f, lastProgress)
        assertEquals(0, runningCount())
    }

    @Test
    fun pauseReportsStatus4AndKeepsTheTaskCounted() {
        startAndPauseHeld()
        // A paused task still counts as running.
        assertEquals(1, runningCount())
    }

    @Test
    fun resumeGoesOnToTheFullContent() {
        startAndPauseHeld()
        service.resumeDownload(url("held.bin"))
        waitFor { "start 0 null" in calls }
        // The resume sends a Range from the bytes already held and gets the rest at once; the file
        // must equal held byte for byte.
        assertArrayEquals(held, File(dir, "held.bin").readBytes())
    }

    @Test
    fun deleteReportsStatus5AndLeavesNoFile() {
        startAndPauseHeld()
        service.deleteDownload(url("held.bin"))
        waitFor { calls.any { it.startsWith("delete 5") } }
        // Neither a partial nor a finished file may remain.
        assertEquals(emptyList<String>(), dir.list()!!.toList())
        assertEquals(0, runningCount())
    }

    @Test
    fun queryGivesAFinishedDownloadAndNullForAnUnknownUrl() {
        start("a.bin")
        waitFor { "start 0 null" in calls }
        val data = service.queryDownloadInfo(url("a.bin"))!!
        assertEquals("a.bin", data.inputFileName)
        assertEquals(a.size.toLong(), data.downloadedSize)
        assertEquals(a.size.toLong(), data.totalSize)
        // An unknown url gives null, not empty data.
        assertNull(service.queryDownloadInfo(url("unknown.bin")))
    }

    @Test
    fun limitOfZeroRefusesAStart() {
        // The setter accepts 0 and the getter echoes it; the method names are spelled as the API
        // has them.
        assertTrue(service.setDownlodingTaskCountMax(0))
        assertEquals(0, service.getDownlodingTaskCountMax())
        start("a.bin")
        // The refusal comes inside startDownload, with status 1 and no other callback.
        assertEquals(listOf("start 1 超过最大下载任务数量"), calls)
    }

    @Test
    fun startOfARunningUrlStartsNothing() {
        start("held.bin")
        // Status 2 means running, with held.bin blocked half way; the second start must report the
        // existing task, keep the count at 1 and open no new request.
        waitFor { "start 2 null" in calls }
        start("held.bin")
        assertEquals("start 2 下载任务已存在", calls.last())
        assertEquals(1, runningCount())
        assertEquals(1, requests.get())
    }

    @Test
    fun failingUrlFallsBackToItsBackupAndFailsWhenAllFail() {
        // missing.bin gets 404, so the backup a.bin is fetched but saved under the name
        // missing.bin; secondUrl reports the backup.
        start("missing.bin", url("a.bin"))
        waitFor { "start 0 null" in calls }
        assertArrayEquals(a, File(dir, "missing.bin").readBytes())
        assertEquals(url("a.bin"), service.queryDownloadInfo(url("missing.bin"))!!.secondUrl)

        // lost.bin has no backup: its 404 ends with code 1004 and the count back at 0.
        start("lost.bin")
        waitFor { calls.any { it.startsWith("start 1 ErrorCode:1004") } }
        assertEquals(0, runningCount())
    }

    @Test
    fun existingFileReportsStatus7AndStaysAsItWas() {
        // A file already in place gives status 7 with code 1006 and keeps its content.
        File(dir, "a.bin").writeText("old")
        start("a.bin")
        waitFor { calls.any { it.startsWith("start 7 ErrorCode:1006") } }
        assertEquals("old", File(dir, "a.bin").readText())
    }

    @Test
    fun callsBeforeAnyStartAreRefused() {
        // The service holds no context, path or callback yet: the controller is given the callback here.
        DownloadController.pauseDownload(null, url("a.bin"), null, listener)
        DownloadController.resumeDownload(null, url("a.bin"), null, listener)
        DownloadController.deleteDownload(null, url("a.bin"), null, listener)
        // With no context, path or config, pause gives status 1 with an empty message, resume 3
        // and delete 6, and the query still gives null.
        assertEquals(listOf("pause 1 ", "resume 3 无法获取存储路径", "delete 6 文件路径未找到！"), calls)
        assertNull(service.queryDownloadInfo(url("a.bin")))
    }
}
