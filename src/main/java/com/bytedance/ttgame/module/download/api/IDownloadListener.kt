/*
 * Callbacks a game gets for one download; in the tests onStartDownload also reports its end, with
 * status 0 on success.
 */
package com.bytedance.ttgame.module.download.api

/**
 * Implemented by the game and handed to startDownload. Each callback is given the DownloadResult
 * of that download.
 */
interface IDownloadListener {

    fun onStartDownload(result: DownloadResult)

    fun onPauseDownload(result: DownloadResult)

    fun onResumeDownload(result: DownloadResult)

    fun onDeleteDownload(result: DownloadResult)
}
