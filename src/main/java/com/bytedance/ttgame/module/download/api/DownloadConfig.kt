/*
 * Gathers the settings for one download through a chained Builder. The context and URL are
 * required by the Builder constructor; the file name, path, MD5 and mirror URL list are optional.
 * Any optional value left unset stays null. The private constructor means a DownloadConfig can
 * only be made by build(), which copies the builder's current values.
 */
package com.bytedance.ttgame.module.download.api

import android.content.Context

class DownloadConfig private constructor(builder: Builder) {
    var filePath: String? = null
    var fileName: String? = null
    var context: Context = builder.context

    var url: String = builder.url

    var md5Value: String? = null
    var urlList: Array<String>? = null

    init {
        this.filePath = builder.mFilePath
        this.fileName = builder.mFileName
        this.md5Value = builder.mMD5Value
        this.urlList = builder.mUrlList
    }

    /**
     * The private setters allow changes only through the chaining methods. Each method returns
     * this, so calls can be chained before build().
     */
    class Builder(val context: Context, val url: String) {
        var mFileName: String? = null
            private set
        var mFilePath: String? = null
            private set
        var mMD5Value: String? = null
            private set
        var mUrlList: Array<String>? = null
            private set

        fun setFileName(fileName: String): Builder {
            mFileName = fileName
            return this
        }

        fun setMD5(md5Value: String): Builder {
            mMD5Value = md5Value
            return this
        }

        fun setFilePath(filePath: String): Builder {
            mFilePath = filePath
            return this
        }

        fun setUrlList(urlList: Array<String>): Builder {
            mUrlList = urlList
            return this
        }

        /**
         * Each call makes a new config, so one builder can make several configs that differ.
         */
        fun build(): DownloadConfig {
            return DownloadConfig(this)
        }
    }
}
