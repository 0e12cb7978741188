/*
 * Holds the chosen audio input and output device ids; null means none chosen.
 */
package de.vallerio.data

data class AudioRoutingSettings(
    val selectedInputDeviceId: Int? = null,
    val selectedOutputDeviceId: Int? = null,
)
