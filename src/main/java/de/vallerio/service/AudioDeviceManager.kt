package de.vallerio.service

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.util.Log

/**
 * Zentrale Stelle für alle Operationen rund um Audio-Geräte:
 * - Geräteslisten in deutscher Sprache liefern
 * - Details zu einem bestimmten Gerät ermitteln
 * - Nur nutzbare Geräte für die App filtern
 *
 * Android stellt Audio-Geräte über AudioDeviceInfo.TYPE_* Konstanten bereit.
 * Dieser Manager übersetzt diese in lesbare deutsche Bezeichnungen.
 */
object AudioDeviceManager {

    private const val TAG = "AudioDeviceManager"

    /**
     * Liefert nutzbare Eingabegeräte (Mikrofone e.t.c.).
     */
    fun getInputDevices(context: Context): List<AudioDeviceItem> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The order follows AudioManager.getDevices; if no device passes the filter, the result is
        // an empty list.
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS)
            .filter { isUsefulInputDevice(it.type) }
            .map { deviceToItem(it, isInput = true) }
            .also { Log.d(TAG, "Eingabegeräte: ${it.size}") }
    }

    /**
     * Liefert Ausgabegeräte (Lautsprecher, Kopfhörer, Bluetooth usw.) für die Wiedergabe.
     */
    fun getOutputDevices(context: Context): List<AudioDeviceItem> {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
            .filter { isUsefulOutputDevice(it.type) }
            .map { deviceToItem(it, isInput = false) }
            .also { Log.d(TAG, "Ausgabegeräte: ${it.size}") }
    }

    /**
     * Searches all inputs without the usefulness filter, so an id left out of getInputDevices can
     * still resolve here. Returns null when no current device has that id, for example after it
     * was disconnected.
     */
    fun findInputDevice(context: Context, deviceId: Int): AudioDeviceInfo? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_INPUTS).firstOrNull { it.id == deviceId }
    }

    /**
     * Same as findInputDevice but for outputs; the result is unfiltered and is null for an unknown
     * id.
     */
    fun findOutputDevice(context: Context, deviceId: Int): AudioDeviceInfo? {
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        return am.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.id == deviceId }
    }

    private fun deviceToItem(info: AudioDeviceInfo, isInput: Boolean): AudioDeviceItem {
        val label = buildDisplayName(info)
        // id is AudioDeviceInfo.id, the value findInputDevice and findOutputDevice match on.
        return AudioDeviceItem(
            id = info.id,
            displayName = label,
            isInput = isInput,
            rawType = info.type
        )
    }

    /**
     * Baut die angezeigte Bezeichnung:
     *   "<Gerätetyp> – <Gerätename>"
     * z.B. "Lautsprecher – Built-in Speaker"
     *
     * Ein leerer oder mit dem Gerätetyp identischer Produktname wird nicht angezeigt.
     */
    private fun buildDisplayName(info: AudioDeviceInfo): String {
        val typeDe = germanTypeName(info.type)
        // Schlägt das Auslesen des Produktnamens fehl, wird nur der Gerätetyp angezeigt.
        val productName: String? = try {
            info.productName?.toString()?.trim()
        } catch (e: Exception) {
            null
        }
        // The product name is appended only when it is non-blank and differs from the German type
        // name. A TYPE_HDMI device whose product name is "HDMI" is shown as just "HDMI".
        return if (!productName.isNullOrBlank() && productName != typeDe) {
            "$typeDe – $productName"
        } else {
            typeDe
        }
    }

    /**
     * Übersetzt AudioDeviceInfo.TYPE_* Konstanten in deutsche Bezeichnungen.
     */
    fun germanTypeName(type: Int): String = when (type) {
        AudioDeviceInfo.TYPE_BUILTIN_MIC        -> "Internes Mikrofon"
        AudioDeviceInfo.TYPE_WIRED_HEADSET      -> "Kabelgebundenes Headset"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES   -> "Kabelgebundene Kopfhörer"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO      -> "Bluetooth (SCO/Telefon)"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP     -> "Bluetooth (A2DP/Stereo)"
        AudioDeviceInfo.TYPE_USB_HEADSET        -> "USB-Headset"
        AudioDeviceInfo.TYPE_USB_DEVICE         -> "USB-Gerät"
        AudioDeviceInfo.TYPE_USB_ACCESSORY      -> "USB-Zubehör"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER    -> "Lautsprecher"
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE   -> "Hörmuschel"
        AudioDeviceInfo.TYPE_HDMI_ARC           -> "HDMI ARC"
        AudioDeviceInfo.TYPE_HDMI               -> "HDMI"
        AudioDeviceInfo.TYPE_LINE_ANALOG        -> "Analoger Line-Ausgang"
        AudioDeviceInfo.TYPE_LINE_DIGITAL       -> "Digitaler Line-Ausgang"
        AudioDeviceInfo.TYPE_DOCK               -> "Dockingstation"
        AudioDeviceInfo.TYPE_IP                 -> "IP-Audio"
        AudioDeviceInfo.TYPE_BUS                -> "Bus-Audio"
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX      -> "Remote-Submix (intern)"
        AudioDeviceInfo.TYPE_TELEPHONY          -> "Telefon"
        AudioDeviceInfo.TYPE_FM                 -> "FM"
        AudioDeviceInfo.TYPE_FM_TUNER           -> "FM-Tuner"
        AudioDeviceInfo.TYPE_TV_TUNER           -> "TV-Tuner"
        AudioDeviceInfo.TYPE_UNKNOWN            -> "Unbekanntes Gerät"
        else                                    -> "Audiogerät (Typ $type)"
    }

    /**
     * Every type not listed here passes, including TYPE_UNKNOWN and any type this when does not
     * name.
     */
    private fun isUsefulInputDevice(type: Int): Boolean = when (type) {
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX,
        AudioDeviceInfo.TYPE_FM_TUNER,
        AudioDeviceInfo.TYPE_TV_TUNER,
        AudioDeviceInfo.TYPE_TELEPHONY   -> false
        else                                    -> true
    }

    /**
     * Unlike the input filter, this one also drops TYPE_FM.
     */
    private fun isUsefulOutputDevice(type: Int): Boolean = when (type) {
        AudioDeviceInfo.TYPE_REMOTE_SUBMIX,
        AudioDeviceInfo.TYPE_FM,
        AudioDeviceInfo.TYPE_FM_TUNER,
        AudioDeviceInfo.TYPE_TV_TUNER,
        AudioDeviceInfo.TYPE_TELEPHONY   -> false
        else                                    -> true
    }
}
