// Stand-in for the game SDK framework's DownloadMonitor. It stands in for the upload of monitor
// data: each event, with the config's fields added, is written as one log line, not sent.
package gsdk.optional.download

import android.util.Log
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import org.json.JSONObject

class DownloadMonitor private constructor() : IDownloadMonitorListener {

    @Volatile
    private var config: IDownloadMonitorConfig? = null

    fun setMonitorConfig(config: IDownloadMonitorConfig) {
        this.config = config
    }

    // With no config set, the event is dropped.
    override fun monitorEvent(event: String, data: JSONObject) {
        val c = config ?: return
        data.put("app_id", c.getAppId())
        data.put("device_id", c.getDeviceId())
        data.put("app_version_code", c.getAppVersionCode())
        data.put("sdk_tag", c.getSdkTag())
        data.put("package_name", c.getPackageName())
        data.put("is_i18n", c.isI18n())
        val domains = c.getMonitorDomains()?.joinToString(",") ?: "default"
        Log.i(TAG, "$event to $domains: $data")
    }

    companion object {
        private const val TAG = "DownloadMonitor"
        private val instance = DownloadMonitor()

        fun getInstance(): DownloadMonitor {
            return instance
        }
    }
}
