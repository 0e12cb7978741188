package de.vallerio.service

/** Ein wählbares Ein- oder Ausgabegerät mit lesbarem Namen. */
data class AudioDeviceItem(
    val id: Int,
    val displayName: String,
    val isInput: Boolean,
    val rawType: Int
)
