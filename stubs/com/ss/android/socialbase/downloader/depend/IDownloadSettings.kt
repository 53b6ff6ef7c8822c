// Stand-in for the downloader library's IDownloadSettings: the settings that Downloader.init keeps.
package com.ss.android.socialbase.downloader.depend

import org.json.JSONObject

interface IDownloadSettings {
    fun get(): JSONObject
}
