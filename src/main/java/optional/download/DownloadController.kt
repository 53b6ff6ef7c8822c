/*
 * Wraps the socialbase Downloader to start, pause, resume, delete and query download tasks, and
 * reports their state to an IDownloadListener as DownloadResult objects. Tasks are found by URL
 * plus save path, which DownloadTaskStore turns into a download id. One in-memory count of running
 * tasks is shared between startDownload and the progress listener. startDownload checks that count
 * against the caller's limit and raises it, and the listener lowers it on success, failure or
 * cancel. Each started task gets one DownloadResult that the listener changes and hands back on
 * every callback.
 */
package optional.download

import android.content.Context
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadResult
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import java.util.concurrent.atomic.AtomicInteger

object DownloadController {

    /**
     * Raised only in startDownload after every check passes; the listener's cancel, success and
     * failure callbacks lower it, and each skips the decrement when it is already zero.
     */
    private var downloadingTaskCount = 0

    // Default limit of running downloads, until the game sets its own.
    fun downloadMaxTaskCount(): Int {
        return 3
    }

    fun getDownloadingTaskCount(): Int {
        return downloadingTaskCount
    }

    fun setDownloadingTaskCount(count: Int) {
        downloadingTaskCount = count
    }


    fun startDownload(context: Context?, maxTaskCount: AtomicInteger, config: DownloadConfig, listener: IDownloadListener?) {
        val result = DownloadResult()
        // An empty or null configured path falls back to the store's default path; if that is also
        // empty, the start fails with status 1 and no task is created or counted.
        val saveFilePath: String? = if (config.filePath?.isNotEmpty() == true) {
            config.filePath
        } else {
            val savePath = DownloadTaskStore.getDefaultSavePath(config.context)
            if (savePath.isNullOrEmpty()) {
                result.status = 1
                result.progress = 0f
                result.currentUrl = config.url
                result.errorMsg = "无法获取存储路径"
                listener?.onStartDownload(result)
                return
            }
            savePath
        }
        // 已存在相同下载任务
        val downloadInfo = Downloader.getInstance(config.context).getDownloadInfo(config.url, saveFilePath)
        downloadInfo?.let {
            if (it.isDownloadingStatus ||
                it.status == -2
            ) {
                result.status = if (it.isDownloadingStatus) {
                    2
                } else if (it.status == -2) {
                    4
                } else {
                    1
                }
                // Multiplying by 1.0 first makes the division floating-point, so 512 of 2048 bytes
                // gives 25.0 instead of being cut to 0.
                result.progress = (1.0 * it.curBytes / it.totalBytes * 100).toFloat()
                result.currentUrl = it.connectionUrl
                result.errorMsg = "下载任务已存在"
                listener?.onStartDownload(result)
                return
            }
        }
        // The limit is checked before the increment: with a limit of 3 and 3 running, the start
        // fails with status 1; with 2 running, the count becomes 3 and the task starts.
        if (getDownloadingTaskCount() >= maxTaskCount.get()) {
            result.status = 1
            result.progress = 0f
            result.currentUrl = config.url
            result.errorMsg = "超过最大下载任务数量"
            listener?.onStartDownload(result)
            return
        }
        setDownloadingTaskCount(getDownloadingTaskCount() + 1)
        // 调用下载逻辑
        val builder = Downloader.with(config.context)
        builder.url(config.url)
        // 备用链接
        if (config.urlList?.isNotEmpty() == true) {
            builder.backUpUrls(config.urlList?.asList())
        }
        // 下载名称，未设置时以 file_name 加时间戳命名
        if (config.fileName?.isNotEmpty() == true) {
            builder.name(config.fileName)
        } else {
            builder.name("file_name" + System.currentTimeMillis())
        }
        builder.savePath(saveFilePath)
        // 可选-下载文件的md5值，一般不输入
        if (config.md5Value?.isNotEmpty() == true) {
            builder.md5(config.md5Value)
        }
        // 可选-监听事件刷新间隔(毫秒)
        builder.minProgressTimeMsInterval(1000)
        builder.retryCount(3)
        // The listener keeps this method's result object, so every later callback changes and
        // resends that same instance.
        builder.mainThreadListener(DownloadProgressListener(result, listener))
        builder.monitorScene("GSDK")
        builder.needSDKMonitor(true)
        // 开始下载
        val id = builder.download()
        Downloader.getInstance(context).forceDownloadIngoreRecommendSize(id)
    }

    /**
     * This listener hears only about an unresolvable path; a successful pause reaches the game
     * through the listener registered at start, as status 4.
     */
    fun pauseDownload(context: Context?, url: String, savePath: String?, listener: IDownloadListener?) {
        val path = DownloadTaskStore.getSavePath(context, savePath)
        if (path.isEmpty()) {
            val result = DownloadResult()
            result.status = 1
            listener?.onPauseDownload(result)
            return
        }
        val id = DownloadTaskStore.getDownloadId(context!!, url, path)
        Downloader.getInstance(context).pause(id)
    }

    fun resumeDownload(context: Context?, url: String, savePath: String?, listener: IDownloadListener?) {
        val path = DownloadTaskStore.getSavePath(context, savePath)
        val result = DownloadResult()
        // Both failure paths report status 3 with an error message; a successful resume reports
        // nothing from here.
        result.status = 3
        if (path.isEmpty()) {
            result.errorMsg = "无法获取存储路径"
            listener?.onResumeDownload(result)
            return
        }
        val id = DownloadTaskStore.getDownloadId(context!!, url, path)
        if (
            !Downloader.getInstance(context).canResume(id)
        ) {
            result.errorMsg = "无可恢复的下载任务"
            listener?.onResumeDownload(result)
            return
        }
        Downloader.getInstance(context).resume(id)
    }

    // 删除该下载任务
    fun deleteDownload(context: Context?, url: String, savePath: String?, listener: IDownloadListener?) {
        val result = DownloadResult()
        result.status = 6
        val path = DownloadTaskStore.getSavePath(context, savePath)
        if (path.isEmpty()) {
            result.errorMsg = "文件路径未找到！"
            listener?.onDeleteDownload(result)
            return
        }
        val id = DownloadTaskStore.getDownloadId(context!!, url, path)
        // After the cancel, the downloader status is read back: -3 is reported as status 5, 0
        // keeps status 6 with a "task deleted" message, and any other status sends no callback
        // from here.
        Downloader.getInstance(context).cancel(id)
        if (
            Downloader.getInstance(context).getStatus(id) == -3
        ) {
            result.status = 5
            listener?.onDeleteDownload(result)
        } else if (
            Downloader.getInstance(context).getStatus(id) == 0
        ) {
            result.errorMsg = "任务已删除"
            listener?.onDeleteDownload(result)
        }
    }

    /**
     * Returns null when the path cannot be resolved or no info exists for the resolved id.
     */
    fun queryDownloadInfo(context: Context?, url: String, savePath: String?): DownloadData? {
        val path = DownloadTaskStore.getSavePath(context, savePath)
        if (path.isEmpty()) {
            return null
        }
        val id = DownloadTaskStore.getDownloadId(context!!, url, path)
        val info = Downloader.getInstance(context).getDownloadInfo(id)
        info?.let {
            return DownloadTaskStore.toDownloadData(it)
        }
        return null
    }

    // 下载回调监听
    class DownloadProgressListener (private val result: DownloadResult, private val listener: IDownloadListener?) : AbsDownloadListener() {
        /**
         * Start, progress, success and failure all go to onStartDownload and are told apart by
         * status, while pause goes to onPauseDownload and cancel to onDeleteDownload.
         */
        override fun onStart(entity: DownloadInfo) {
            super.onStart(entity)
            result.status = 2
            result.currentUrl = entity.connectionUrl
            result.filePath = entity.savePath
            result.errorMsg = null
            listener?.onStartDownload(result)
        }

        override fun onProgress(entity: DownloadInfo) {
            super.onProgress(entity)
            result.progress = (1.0 * entity.curBytes / entity.totalBytes * 100).toFloat()
            listener?.onStartDownload(result)
        }

        override fun onPause(entity: DownloadInfo?) {
            super.onPause(entity)
            result.status = 4
            listener?.onPauseDownload(result)
        }

        override fun onCanceled(entity: DownloadInfo?) {
            super.onCanceled(entity)
            if (getDownloadingTaskCount() > 0) {
                setDownloadingTaskCount(getDownloadingTaskCount() - 1)
            }
            result.status = 5
            listener?.onDeleteDownload(result)
        }

        /**
         * Sets progress to 100 and sends status 0 to the game before the store gets result code 0
         * with the URL.
         */
        override fun onSuccessed(entity: DownloadInfo) {
            super.onSuccessed(entity)
            if (getDownloadingTaskCount() > 0) {
                setDownloadingTaskCount(getDownloadingTaskCount() - 1)
            }
            result.status = 0
            result.progress = 100f
            listener?.onStartDownload(result)

            DownloadTaskStore.reportDownloadResult(0, entity.connectionUrl)
        }

        /**
         * The store gets code 1 with the error first. The game then gets status 1 with progress 0,
         * or status 7 for error code 1006, carrying a message such as ErrorCode:1006--ErrorMsg:x.
         */
        override fun onFailed(entity: DownloadInfo, e: BaseException) {
            super.onFailed(entity, e)
            if (getDownloadingTaskCount() > 0) {
                setDownloadingTaskCount(getDownloadingTaskCount() - 1)
            }
            DownloadTaskStore.reportDownloadResult(1, entity.connectionUrl, e.errorCode, e.errorMessage)
            result.status = 1
            result.progress = 0f
            result.errorMsg = "ErrorCode:" + e.errorCode + "--ErrorMsg:" + e.errorMessage
            if (e.errorCode == 1006) {
                result.status = 7
                listener?.onStartDownload(result)
                return
            }
            listener?.onStartDownload(result)
        }
    }
}
