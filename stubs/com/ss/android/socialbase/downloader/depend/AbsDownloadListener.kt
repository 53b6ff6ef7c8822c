// Stand-in for the downloader library's AbsDownloadListener: a task's callbacks, on the main thread.
package com.ss.android.socialbase.downloader.depend

import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo

abstract class AbsDownloadListener {
    open fun onStart(entity: DownloadInfo) {}
    open fun onProgress(entity: DownloadInfo) {}
    open fun onPause(entity: DownloadInfo?) {}
    open fun onCanceled(entity: DownloadInfo?) {}
    open fun onSuccessed(entity: DownloadInfo) {}
    open fun onFailed(entity: DownloadInfo, e: BaseException) {}
}
