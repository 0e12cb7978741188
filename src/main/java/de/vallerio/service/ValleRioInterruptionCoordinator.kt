package de.vallerio.service

import android.util.Log

/**
 * Zentrale Koordination für Wegpunkt-Audio-Pause/Resume bei Systemunterbrechungen.
 *
 * Quellen melden sich über [register] mit Callbacks an; bei Unterbrechungsstart werden
 * alle gerade spielenden Quellen pausiert und bei Unterbrechungsende genau diese
 * wieder fortgesetzt.
 */
object ValleRioInterruptionCoordinator {

    enum class Source { GPS, MANUAL }

    /**
     * Callbacks einer registrierten Quelle. `isCurrentlyPlaying` wird bei Unterbrechungsstart
     * abgefragt, damit nur tatsächlich aktive Quellen pausiert werden.
     */
    private data class Registration(
        val isCurrentlyPlaying: () -> Boolean,
        val pause: () -> Unit,
        val resume: () -> Unit,
    )

    private val registrations = mutableMapOf<Source, Registration>()

    private var interruptionActive = false

    /** Quellen, die beim aktuellen Unterbrechungsstart tatsächlich pausiert wurden. */
    private val pausedDuringInterruption = mutableSetOf<Source>()

    /**
     * Registriert eine Wegpunkt-Audio-Quelle. Erneutes Registrieren derselben Quelle
     * überschreibt den vorherigen Eintrag.
     */
    @Synchronized
    fun register(
        source: Source,
        isCurrentlyPlaying: () -> Boolean,
        pause: () -> Unit,
        resume: () -> Unit,
    ) {
        // Replacing an entry keeps any paused mark for the source, so its resume goes to the new
        // callbacks.
        registrations[source] = Registration(isCurrentlyPlaying, pause, resume)
        Log.d(TAG, "Quelle registriert: $source (aktive: ${registrations.keys})")
        // Bereits während einer laufenden Unterbrechung registriert – direkt pausieren,
        // damit das Audio nicht für die Restdauer der Unterbrechung weiterspielt.
        if (interruptionActive && isCurrentlyPlaying()) {
            runCatching { pause() }.onFailure {
                Log.w(TAG, "Pause der frisch registrierten Quelle $source fehlgeschlagen", it)
            }
            pausedDuringInterruption += source
            Log.d(TAG, "Quelle $source bei laufender Unterbrechung sofort pausiert")
        }
    }

    /** Entfernt die Registrierung einer Quelle. */
    @Synchronized
    fun unregister(source: Source) {
        if (registrations.remove(source) != null) {
            Log.d(TAG, "Quelle deregistriert: $source (verbleibend: ${registrations.keys})")
        }
        // Dropping the source from the paused set means endInterruption will not resume it. Only a
        // new registration that register pauses again gets resumed.
        pausedDuringInterruption -= source
    }

    /**
     * Wird beim Systemunterbrechungsstart aufgerufen. Pausiert alle registrierten, aktuell
     * spielenden Wegpunkt-Audio-Quellen und merkt sich diese als pausiert.
     */
    @Synchronized
    fun beginInterruption() {
        // Interruptions do not nest. A second begin is ignored, and the first endInterruption
        // resumes everything.
        if (interruptionActive) {
            Log.d(TAG, "beginInterruption ignoriert – bereits aktiv")
            return
        }
        interruptionActive = true
        pausedDuringInterruption.clear()
        // A throwing isCurrentlyPlaying counts as not playing, and one failing source does not
        // stop the others from being paused.
        registrations.forEach { (source, registration) ->
            val wasPlaying = runCatching { registration.isCurrentlyPlaying() }
                .getOrDefault(false)
            if (wasPlaying) {
                runCatching { registration.pause() }.onFailure {
                    Log.w(TAG, "Pause für $source fehlgeschlagen", it)
                }
                // Marked even when pause() threw, so endInterruption still tries resume for it.
                pausedDuringInterruption += source
                Log.d(TAG, "Wegpunkt-Audio pausiert wegen Unterbrechung: $source")
            }
        }
        if (pausedDuringInterruption.isEmpty()) {
            Log.d(TAG, "Keine aktive Wegpunkt-Audio-Quelle – nichts zu pausieren")
        }
    }

    /** Wird beim Systemunterbrechungsende aufgerufen. Setzt genau die zuvor pausierten Quellen fort. */
    @Synchronized
    fun endInterruption() {
        if (!interruptionActive) {
            Log.d(TAG, "endInterruption ignoriert – nicht aktiv")
            return
        }
        interruptionActive = false
        // The set is copied and cleared, and interruptionActive is already false, before any
        // resume runs. Resume callbacks run under this lock, so a reentrant register or unregister
        // neither pauses again nor changes the set being iterated.
        val toResume = pausedDuringInterruption.toList()
        pausedDuringInterruption.clear()
        toResume.forEach { source ->
            val registration = registrations[source]
            if (registration == null) {
                Log.d(TAG, "Resume übersprungen: Quelle $source nicht mehr registriert")
                return@forEach
            }
            runCatching { registration.resume() }.onFailure {
                Log.w(TAG, "Resume für $source fehlgeschlagen", it)
            }
            Log.d(TAG, "Wegpunkt-Audio fortgesetzt nach Unterbrechung: $source")
        }
    }

    /** Ist gerade eine Unterbrechung aktiv? */
    @Synchronized
    fun isInterrupting(): Boolean = interruptionActive

    private const val TAG = "ValleRioInterrupt"
}
