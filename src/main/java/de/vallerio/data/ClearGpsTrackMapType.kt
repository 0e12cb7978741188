package de.vallerio.data

import com.google.gson.reflect.TypeToken

// ── Serialization types ───────────────────────────────────────────────────────

internal class ClearGpsTrackMapType : TypeToken<Map<String, List<GpsTrackPoint>>>()
