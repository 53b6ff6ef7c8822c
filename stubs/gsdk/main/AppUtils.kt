// Stand-in for the game SDK framework's AppUtils: the app's version code from the PackageManager.
package gsdk.main

import android.content.Context

object AppUtils {

    fun getAppVersionCode(context: Context?): Long {
        if (context == null) {
            return 0
        }
        return context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }
}
