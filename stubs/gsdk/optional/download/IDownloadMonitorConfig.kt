// Stand-in for the game SDK framework's IDownloadMonitorConfig: what the download monitor adds to
// each event.
package gsdk.optional.download

import android.content.Context

interface IDownloadMonitorConfig {
    fun getAppVersionCode(): Long
    fun getDeviceId(): String
    fun getAppId(): String
    fun getSdkTag(): String
    fun getContext(): Context?
    fun getPackageName(): String
    fun isI18n(): Boolean
    fun getMonitorDomains(): Array<String>?
}
