/*
 * Pairs a version name and code; display gives e.g. "1.2 (12)".
 */
package de.vallerio.util

data class AppVersionInfo(val versionName: String, val versionCode: Long) {
    val display: String get() = "$versionName ($versionCode)"
}
