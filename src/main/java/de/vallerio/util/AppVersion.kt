/*
 * Reads the installed package's version name and code from the package manager, picking the long
 * code or the older int code by Android release.
 */
package de.vallerio.util

import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build

object AppVersion {
    /** Version name and code of the installed package, read from the package manager. */
    fun get(context: Context): AppVersionInfo {
        val info: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists only from Android P on; older releases get the int code widened
        // to Long.
        val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
        return AppVersionInfo(info.versionName ?: "", code)
    }
}
