/*
 * Holds one download's key, file name, status code and byte counts.
 */
package com.bytedance.ttgame.module.download.api

data class DownloadData(
    val urlKey: String,
    val secondUrl: String,
    val downLoadStatus: Int, // download status
    val inputFileName: String,
    val downloadedSize: Long,
    val totalSize: Long
)
