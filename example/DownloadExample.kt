// The host's part, and no more: in a game, the SDK framework loads this module; here Robolectric is
// the Android host, and this run starts each url through IDownloadService as a game would.

import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadResult
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DownloadExample {

    @Test
    fun run() {
        // Urls come from -Durls as a comma-separated list; blank entries are dropped, so a
        // trailing comma adds nothing and a missing property gives an empty list and the usage
        // line.
        val urls = System.getProperty("urls").orEmpty().split(",").filter { it.isNotBlank() }
        if (urls.isEmpty()) {
            println("usage: mvn -q test -Dtest=DownloadExample -Durls=<url>[,<url>...] [-DfilePath=<folder>]")
            return
        }
        // Prints android.util.Log output to the console, so the DownloadMonitor event lines show
        // beside the callback lines.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        val service: IDownloadService = DownloadService()
        service.initDownloadMonitor(app, SdkConfig("example", app.packageName))
        // Filled by the listeners and compared with urls.size below; a set, so a url that gets
        // more than one final callback counts once.
        val finished = mutableSetOf<String>()
        for (url in urls) {
            val builder = DownloadConfig.Builder(app, url).setFileName(url.substringAfterLast('/'))
            System.getProperty("filePath")?.let { builder.setFilePath(it) }
            service.startDownload(builder.build(), object : IDownloadListener {
                fun show(callback: String, r: DownloadResult) {
                    println("$url $callback: status=${r.status} progress=${r.progress} currentUrl=${r.currentUrl} " +
                        "filePath=${r.filePath} errorMsg=${r.errorMsg}")
                    // These are the statuses the tests see on a final callback: 0 done, 1 failed
                    // or refused, 5 deleted, 7 file already there; a running (2) or paused (4)
                    // download keeps the wait going.
                    if (r.status in listOf(0, 1, 5, 7)) finished.add(url)
                }

                override fun onStartDownload(result: DownloadResult) = show("onStartDownload", result)
                override fun onPauseDownload(result: DownloadResult) = show("onPauseDownload", result)
                override fun onResumeDownload(result: DownloadResult) = show("onResumeDownload", result)
                override fun onDeleteDownload(result: DownloadResult) = show("onDeleteDownload", result)
            })
        }
        // Robolectric's clock stands still unless the host moves it: move it with the real one, 2 minutes at most.
        var waited = 0
        // At most 6000 rounds of 20 ms, about two minutes; each round also runs the main looper's
        // due tasks, which delivers callbacks posted there.
        while (finished.size < urls.size && waited++ < 6000) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        for (url in urls) {
            // Runs whether or not every url finished; a url the service does not hold prints null.
            println("queryDownloadInfo($url): " + service.queryDownloadInfo(url))
        }
    }
}
