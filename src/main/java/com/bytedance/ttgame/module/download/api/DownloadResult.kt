package com.bytedance.ttgame.module.download.api

class DownloadResult {

    /**
     * Null until the start checks or a download callback assign one of these codes.
     */
    var status: Int? = null // {0:完成 ,1:失败,2:进行中 3:等待中 4:暂停/中断 5:已取消 6:删除 7:已存在}

    var progress: Float? = 0f   // 对应的进度

    var currentUrl: String? = ""    // 当前下载地址

    var filePath: String? = ""  // 当前下载路径

    var errorMsg: String? = ""  // （异常捕获时对应的错误信息）
}
