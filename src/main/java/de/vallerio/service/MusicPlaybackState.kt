package de.vallerio.service

/**
 * Zustandsklasse für das eingebaute Musik-Abspiel-UI.
 *
 * @param isPlaying        Ob gerade Musik abgespielt wird.
 * @param hasContent       Ob überhaupt ein Inhalt geladen ist (Radiostream oder Playlist).
 * @param currentTitle     Titel des aktuell abgespielten Titels.
 * @param sourceLabel      Anzeigename des Senders / der Playlist.
 * @param isStream         True bei Internetradio.
 * @param positionMs       Wiedergabeposition in ms (nur Playlist).
 * @param durationMs       Gesamtdauer in ms (nur Playlist).
 * @param playlistIndex    Aktueller Titel-Index bei Playlist (0-basiert; -1 = kein Index).
 * @param playlistTotal    Gesamtzahl der Titel bei Playlist.
 * @param nextTitle        Titel des nächsten Titels (Vorschau; leer wenn kein weiterer).
 * @param supportsSkip     Ob Springen (nächster Titel) möglich ist.
 */
data class MusicPlaybackState(
    val isPlaying: Boolean = false,
    val hasContent: Boolean = false,
    val currentTitle: String = "",
    val sourceLabel: String = "",
    val isStream: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val playlistIndex: Int = -1,
    val playlistTotal: Int = 0,
    val nextTitle: String = "",
    val supportsSkip: Boolean = false
)
