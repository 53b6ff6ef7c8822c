// Stand-in for the game SDK framework's SdkConfig: the game's settings that the module reads.
package com.bytedance.ttgame.core

class SdkConfig(val appId: String, val packageName: String)
