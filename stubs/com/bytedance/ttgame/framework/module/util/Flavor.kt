// Stand-in for the game SDK framework's build flavor flag: the international build when the system
// property gsdk.i18n is true.
package com.bytedance.ttgame.framework.module.util

fun isI18nFlavor(): Boolean {
    return System.getProperty("gsdk.i18n").toBoolean()
}
