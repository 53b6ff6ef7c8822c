// Stand-in for the downloader library's DownloaderBuilder: what Downloader.init keeps.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import com.ss.android.socialbase.downloader.depend.IDownloadSettings

/**
 * The context is ignored in this stub, while the library's builder keeps it for the downloader it
 * sets up.
 */
class DownloaderBuilder(context: Context?) {
    var monitorListener: IDownloadMonitorListener? = null
        private set
    var settings: IDownloadSettings? = null
        private set

    fun downloadMonitorListener(listener: IDownloadMonitorListener): DownloaderBuilder {
        monitorListener = listener
        return this
    }

    fun downloadSetting(settings: IDownloadSettings): DownloaderBuilder {
        this.settings = settings
        return this
    }
}
