// Stand-in for the downloader library's task builder and task: downloads over HttpURLConnection on
// a worker thread into savePath/name, through a temporary file, and calls its listener on the main
// thread.
package com.ss.android.socialbase.downloader.downloader

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class DownloadTask internal constructor() {

    private var url = ""
    private var backUpUrls: List<String> = emptyList()
    private var name = ""
    private var savePath = ""
    private var md5: String? = null
    private var minProgressTimeMsInterval = 0
    private var retryCount = 0
    private var listener: AbsDownloadListener? = null
    private var monitorScene = ""
    private var needSDKMonitor = false

    internal lateinit var info: DownloadInfo
    private val handler = Handler(Looper.getMainLooper())

    // A pause or cancel clears the worker; a worker that is no longer this one stops at its next step
    // and closes its connection. The JDK's disconnect() from another thread would wait for the read.
    @Volatile
    private var worker: Thread? = null

    fun url(url: String) = apply { this.url = url }
    fun backUpUrls(urls: List<String>?) = apply { backUpUrls = urls.orEmpty() }
    fun name(name: String?) = apply { this.name = name.orEmpty() }
    fun savePath(savePath: String?) = apply { this.savePath = savePath.orEmpty() }
    fun md5(md5: String?) = apply { this.md5 = md5 }
    fun minProgressTimeMsInterval(ms: Int) = apply { minProgressTimeMsInterval = ms }
    fun retryCount(count: Int) = apply { retryCount = count }
    fun mainThreadListener(listener: AbsDownloadListener) = apply { this.listener = listener }
    fun monitorScene(scene: String) = apply { monitorScene = scene }
    fun needSDKMonitor(need: Boolean) = apply { needSDKMonitor = need }

    // Starts the task from its first byte and returns its id at once.
    fun download(): Int {
        Downloader.getInstance(null).register(this, url, name, savePath)
        temp().delete()
        synchronized(this) { start() }
        return info.id
    }

    private fun file() = File(savePath, name)

    private fun temp() = File(savePath, "$name.tmp")

    private fun start() {
        info.status = DownloadInfo.WAITING
        // Each start runs on a new daemon thread in this stub, while the library runs its
        // downloads on its own thread pools.
        val thread = Thread { run() }
        thread.isDaemon = true
        worker = thread
        thread.start()
    }

    private fun isCurrent() = worker === Thread.currentThread()

    private fun checkCurrent() {
        if (!isCurrent()) throw IOException("stopped")
    }

    private fun post(call: (AbsDownloadListener) -> Unit) {
        val l = listener ?: return
        handler.post { call(l) }
    }

    private fun run() {
        if (file().exists()) {
            fail(BaseException(1006, "file already exists: " + file()))
            return
        }
        var error = BaseException(1000, "no url")
        for (u in listOf(url) + backUpUrls) {
            for (attempt in 0..retryCount) {
                if (!isCurrent()) return
                info.connectionUrl = u
                try {
                    fetch(u)
                    return
                } catch (e: BaseException) {
                    error = e
                } catch (e: IOException) {
                    error = BaseException(1000, e.toString())
                }
            }
        }
        fail(error)
    }

    private fun fetch(u: String) {
        val temp = temp()
        val offset = temp.length()
        val conn = URL(u).openConnection() as HttpURLConnection
        try {
            if (offset > 0) conn.setRequestProperty("Range", "bytes=$offset-")
            val begin = SystemClock.uptimeMillis()
            val code = try {
                conn.responseCode
            } catch (e: IOException) {
                monitor("download_connect", JSONObject().put("url", u).put("status", e.toString()))
                throw e
            }
            monitor("download_connect", JSONObject().put("url", u).put("status", code))
            if (code >= 400) throw BaseException(1004, "HTTP $code from $u")
            // A 200 reply to a Range request starts over.
            val append = code == HttpURLConnection.HTTP_PARTIAL
            File(savePath).mkdirs()
            val output = synchronized(this) {
                checkCurrent()
                info.curBytes = if (append) offset else 0
                info.totalBytes = info.curBytes + conn.contentLengthLong
                info.status = DownloadInfo.DOWNLOADING
                FileOutputStream(temp, append)
            }
            post { it.onStart(info) }
            var last = begin
            output.use { out ->
                conn.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        synchronized(this) {
                            checkCurrent()
                            out.write(buffer, 0, n)
                            info.curBytes += n
                        }
                        val now = SystemClock.uptimeMillis()
                        if (now - last >= minProgressTimeMsInterval) {
                            last = now
                            post { it.onProgress(info) }
                        }
                    }
                }
            }
            md5?.let {
                if (!it.equals(md5Of(temp), ignoreCase = true)) {
                    temp.delete()
                    throw BaseException(1005, "md5 mismatch from $u")
                }
            }
            synchronized(this) {
                checkCurrent()
                if (!temp.renameTo(file())) throw IOException("cannot rename $temp")
                info.totalBytes = info.curBytes
                stop(DownloadInfo.SUCCESSED)
            }
            monitor("download_io", JSONObject().put("url", u).put("bytes", info.curBytes)
                .put("ms", SystemClock.uptimeMillis() - begin))
            post { it.onSuccessed(info) }
        } finally {
            conn.disconnect()
        }
    }

    private fun md5Of(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.forEachBlock { buffer, n -> digest.update(buffer, 0, n) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun fail(e: BaseException) {
        synchronized(this) {
            if (!isCurrent()) return
            stop(DownloadInfo.FAILED)
        }
        post { it.onFailed(info, e) }
    }

    // Sent where the task asks for monitoring and the settings turn this event on.
    private fun monitor(event: String, data: JSONObject) {
        val config = Downloader.config ?: return
        val listener = config.monitorListener ?: return
        if (!needSDKMonitor || config.settings?.get()?.optInt("monitor_$event") != 1) return
        listener.monitorEvent(event, data.put("scene", monitorScene))
    }

    private fun stop(status: Int) {
        info.status = status
        worker = null
    }

    internal fun pause() {
        synchronized(this) {
            if (!info.isDownloadingStatus) return
            stop(DownloadInfo.PAUSED)
        }
        post { it.onPause(info) }
    }

    internal fun canResume(): Boolean {
        return info.status == DownloadInfo.PAUSED || info.status == DownloadInfo.FAILED
    }

    // Goes on from the bytes that the temporary file holds.
    @Synchronized
    internal fun resume() {
        if (canResume()) start()
    }

    internal fun cancel() {
        val active: Boolean
        synchronized(this) {
            active = info.isDownloadingStatus || info.status == DownloadInfo.PAUSED
            stop(DownloadInfo.CANCELED)
        }
        temp().delete()
        file().delete()
        if (active) post { it.onCanceled(info) }
    }
}
