// Stand-in for the game SDK framework's I18nUtils: the player's region, from the default locale.
package com.bytedance.ttgame.sdk.module.utils

import java.util.Locale

object I18nUtils {

    fun isAmerica(): Boolean {
        return Locale.getDefault().country == "US"
    }
}
