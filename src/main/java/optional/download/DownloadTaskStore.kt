/*
 * Stateless helpers: they pick the folder a download is saved to, find the Downloader's task id
 * for a url and folder, copy a DownloadInfo into DownloadData, and send a download_result event
 * through the DownloadMonitor singleton.
 */
package optional.download

import android.content.Context
import com.bytedance.ttgame.module.download.api.DownloadData
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.model.DownloadInfo
import gsdk.optional.download.DownloadMonitor
import org.json.JSONObject

/**
 * Save paths, task ids and reports for DownloadController.
 */
object DownloadTaskStore {

    // The app's own folder for downloads, null where there is none.
    fun getDefaultSavePath(context: Context?): String? {
        return context?.getExternalFilesDir(null)?.absolutePath
    }

    // The given path when not empty, else the default path, else "".
    fun getSavePath(context: Context?, savePath: String?): String {
        // Example: null or "" with an app that has an external files folder gives that folder's
        // absolute path; with no context or no such folder the result is "".
        return if (!savePath.isNullOrEmpty()) savePath else getDefaultSavePath(context) ?: ""
    }

    // The id of the downloader's task for this url and save path, 0 when it holds none.
    fun getDownloadId(context: Context, url: String, path: String): Int {
        return Downloader.getInstance(context).getDownloadInfo(url, path)?.id ?: 0
    }

    fun toDownloadData(info: DownloadInfo): DownloadData {
        // Positional: url, connectionUrl, status, name, curBytes and totalBytes must stay in
        // DownloadData's constructor order.
        return DownloadData(info.url, info.connectionUrl, info.status, info.name, info.curBytes, info.totalBytes)
    }

    // 上报下载结果 {0:成功, 1:失败}
    fun reportDownloadResult(result: Int, url: String, errorCode: Int = 0, errorMessage: String? = "") {
        val data = JSONObject()
        data.put("url", url)
        data.put("result", result)
        data.put("error_code", errorCode)
        // In org.json a null value removes the key, so a null errorMessage leaves the event with
        // no error_msg.
        data.put("error_msg", errorMessage)
        DownloadMonitor.getInstance().monitorEvent("download_result", data)
    }
}
