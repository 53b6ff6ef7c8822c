// Stand-in for the downloader library's BaseException: why a task failed.
package com.ss.android.socialbase.downloader.exception

class BaseException(val errorCode: Int, val errorMessage: String) : Exception(errorMessage)
