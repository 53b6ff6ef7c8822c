// Stand-in for the game SDK framework's AppLogContext: the device id that the log service assigned,
// "" until the host sets one.
package com.bytedance.ttgame.framework.module.applog

class AppLogContext private constructor() {

    @Volatile
    var serverDeviceId: String = ""

    companion object {
        private val instance = AppLogContext()

        fun getInstance(): AppLogContext {
            return instance
        }
    }
}
