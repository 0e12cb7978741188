/*
 * Gson type token that keeps the generic Map<String, TourPlaybackDefaults> type for
 * deserialization.
 */
package de.vallerio.data

import com.google.gson.reflect.TypeToken

internal class DefaultsMapType : TypeToken<Map<String, TourPlaybackDefaults>>()
