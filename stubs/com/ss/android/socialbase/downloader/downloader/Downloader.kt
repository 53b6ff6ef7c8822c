// Stand-in for the downloader library's Downloader: holds the tasks, one id to each url and save
// path, and acts on them by id. An id with no task has status 0.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import com.ss.android.socialbase.downloader.model.DownloadInfo
import java.util.concurrent.ConcurrentHashMap

class Downloader private constructor() {

    private val tasks = ConcurrentHashMap<Int, DownloadTask>()

    @Synchronized
    internal fun register(task: DownloadTask, url: String, name: String, savePath: String) {
        val id = getDownloadInfo(url, savePath)?.id ?: (tasks.size + 1)
        task.info = DownloadInfo(id, url, name, savePath)
        tasks[id] = task
    }

    fun getDownloadInfo(url: String, savePath: String?): DownloadInfo? {
        return tasks.values.map { it.info }.firstOrNull { it.url == url && it.savePath == savePath }
    }

    fun getDownloadInfo(id: Int): DownloadInfo? {
        return tasks[id]?.info
    }

    fun getStatus(id: Int): Int {
        return tasks[id]?.info?.status ?: 0
    }

    fun pause(id: Int) {
        tasks[id]?.pause()
    }

    fun canResume(id: Int): Boolean {
        return tasks[id]?.canResume() ?: false
    }

    fun resume(id: Int) {
        tasks[id]?.resume()
    }

    fun cancel(id: Int) {
        tasks[id]?.cancel()
    }

    // This stand-in recommends no size for a download, so there is no limit to lift.
    fun forceDownloadIngoreRecommendSize(id: Int) {
    }

    companion object {
        private val instance = Downloader()

        @Volatile
        internal var config: DownloaderBuilder? = null

        fun init(builder: DownloaderBuilder) {
            config = builder
        }

        fun getInstance(context: Context?): Downloader {
            return instance
        }

        fun with(context: Context?): DownloadTask {
            return DownloadTask()
        }
    }
}
