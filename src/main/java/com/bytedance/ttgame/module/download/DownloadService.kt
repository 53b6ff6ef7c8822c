/*
 * Sets up download monitoring and the Downloader, then forwards each download command to
 * DownloadController. initDownloadMonitor gives DownloadMonitor a config object whose getters are
 * read on demand, and it initializes Downloader with that monitor and a fixed settings JSON.
 * startDownload stores the context, file path and callback. Pause, resume, delete and query are
 * called only with a URL, so they reuse the values stored by the most recent startDownload. The
 * shared task limit is an AtomicInteger that can be changed at any time.
 */
package com.bytedance.ttgame.module.download

import android.content.Context

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.applog.AppLogContext
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder

import gsdk.main.AppUtils
import optional.download.DownloadController
import gsdk.optional.download.DownloadMonitor
import gsdk.optional.download.IDownloadMonitorConfig

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONObject

class DownloadService : IDownloadService {

    /**
     * Null until startDownload runs; each later start overwrites it, as it does the path and
     * callback below.
     */
    private var mContext: Context? = null

    private var mFilePath: String? = null
    private var mCallback: IDownloadListener? = null
    /**
     * On first access it is seeded from DownloadController.downloadMaxTaskCount(). The same object
     * is handed to startDownload, so a later set is seen by anything that holds it.
     */
    private val mMaxTaskCount: AtomicInteger by lazy { AtomicInteger(DownloadController.downloadMaxTaskCount()) }

    // download monitor
    private val AMERICA_DOMAIN = "telemetry-us.example"     // 美国域名
    private val SINGAPORE_DOMAIN = "telemetry-sg.example" // 新加坡域名

    /**
     * This is the only place Downloader.init is called. The getters below capture app and
     * sdkConfig and answer only when the monitor asks for them.
     */
    override fun initDownloadMonitor(app: Context?, sdkConfig: SdkConfig?) {
        DownloadMonitor.getInstance().setMonitorConfig(object : IDownloadMonitorConfig {
            override fun getAppVersionCode(): Long {
                return AppUtils.getAppVersionCode(app)
            }

            override fun getDeviceId(): String {
                return AppLogContext.getInstance().serverDeviceId  // did
            }

            override fun getAppId(): String {
                // A null sdkConfig yields an empty app id; the package name below follows the same
                // rule.
                return if (sdkConfig != null) sdkConfig.appId else ""
            }

            override fun getSdkTag(): String {
                return "GSDK"
            }

            override fun getContext(): Context? {
                return app
            }

            override fun getPackageName(): String {
                return if (sdkConfig != null) sdkConfig.packageName else ""
            }

            override fun isI18n(): Boolean {
                return isI18nFlavor()
            }

            // report domains by region, only for the i18n flavor
            override fun getMonitorDomains(): Array<String>? {
                // Returns one domain only. American users get the US host and every other i18n
                // region gets Singapore; a null return means there are no region domains.
                return if (isI18nFlavor()) {
                    if (I18nUtils.isAmerica()) {
                        arrayOf(AMERICA_DOMAIN)
                    } else {
                        arrayOf(SINGAPORE_DOMAIN)
                    }
                } else {
                    null
                }
            }
        })
        Downloader.init(
            DownloaderBuilder(app)
                .downloadMonitorListener(DownloadMonitor.getInstance())
                .downloadSetting(object : IDownloadSettings {
                    // Every call returns the same lazily built JSON object, so edits to it are
                    // seen by later reads.
                    override fun get(): JSONObject {
                        return mDownloadSetting
                    }
                })
        )
    }

    // download service setting

    private val mDownloadSetting: JSONObject by lazy {
        JSONObject().apply {
            put("setting_tag", "GSDK")
            put("monitor_download_connect", 1)  // 1:开启上报
            put("monitor_download_io", 1)
        }
    }

    /**
     * Only the latest config's context and path are kept, even while earlier URLs are still
     * downloading.
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?) {
        mContext = configInfo.context
        mFilePath = configInfo.filePath
        mCallback = callback
        DownloadController.startDownload(mContext, mMaxTaskCount, configInfo, callback)
    }

    override fun pauseDownload(url: String) {
        // Uses the path and callback from the last start, not from this URL's own start. Before
        // any start, null context and path are passed.
        DownloadController.pauseDownload(mContext, url, mFilePath, mCallback)
    }

    override fun resumeDownload(url: String) {
        DownloadController.resumeDownload(mContext, url, mFilePath, mCallback)
    }

    override fun deleteDownload(url: String) {
        DownloadController.deleteDownload(mContext, url, mFilePath, mCallback)
    }

    override fun queryDownloadInfo(url: String): DownloadData? {
        return DownloadController.queryDownloadInfo(mContext, url, mFilePath)
    }

    /**
     * There is no range check, so 0 or a negative value is stored too. The result is always true.
     */
    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        mMaxTaskCount.set(maxTaskCount)
        return true
    }

    override fun getDownlodingTaskCountMax(): Int {
        return mMaxTaskCount.get()
    }
}
