// Stand-in for the downloader library's DownloadInfo: the state of one task.
package com.ss.android.socialbase.downloader.model

class DownloadInfo(val id: Int, val url: String, val name: String, val savePath: String) {
    @Volatile
    var connectionUrl: String = url
    @Volatile
    var status: Int = 0
    @Volatile
    var curBytes: Long = 0
    @Volatile
    var totalBytes: Long = 0

    val isDownloadingStatus: Boolean
        get() = status == WAITING || status == DOWNLOADING

    companion object {
        const val WAITING = 1
        const val DOWNLOADING = 2
        const val SUCCESSED = 3
        const val FAILED = -1
        const val PAUSED = -2
        const val CANCELED = -3
    }
}
