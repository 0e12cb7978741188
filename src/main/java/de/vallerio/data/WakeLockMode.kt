/*
 * Wake-lock options, each with its stored key and German display label.
 */
package de.vallerio.data

enum class WakeLockMode(val storageKey: String, val germanLabel: String) {
    NEVER("never", "Nie"),
    APP_FOREGROUND("foreground", "Immer wenn App im Vordergrund"),
    ACTIVE_TOUR("active_tour", "Nur bei aktiver Tour/GPS");

    companion object {
        /**
         * Null, "never" and any unrecognized key all yield NEVER.
         */
        fun fromKey(key: String?): WakeLockMode = when (key) {
            APP_FOREGROUND.storageKey -> APP_FOREGROUND
            ACTIVE_TOUR.storageKey -> ACTIVE_TOUR
            else -> NEVER
        }
    }
}
