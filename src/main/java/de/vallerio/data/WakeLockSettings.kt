/*
 * Wake-lock mode plus a battery-hint flag, defaulting to NEVER and false.
 */
package de.vallerio.data

data class WakeLockSettings(
    val mode: WakeLockMode = WakeLockMode.NEVER,
    val batteryHintShown: Boolean = false
)
