// Stand-in for the downloader library's monitor listener: the downloader sends it each monitor event.
package com.ss.android.socialbase.downloader.depend

import org.json.JSONObject

interface IDownloadMonitorListener {
    fun monitorEvent(event: String, data: JSONObject)
}
