/*
 * Declares a download service keyed by URL: setup from a context and SdkConfig, start from a
 * DownloadConfig with an optional listener, pause, resume, delete, query, and a settable
 * concurrent-task limit.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.IService

interface IDownloadService : IService {

    fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?)

    fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener? = null)

    fun pauseDownload(url: String)

    fun resumeDownload(url: String)

    fun deleteDownload(url: String)

    fun queryDownloadInfo(url: String): DownloadData?

    fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean

    fun getDownlodingTaskCountMax(): Int
}
