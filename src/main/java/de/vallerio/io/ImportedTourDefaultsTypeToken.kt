/*
 * Gson TypeToken for a map of String keys to TourPlaybackDefaults values.
 */
package de.vallerio.io

import com.google.gson.reflect.TypeToken

import de.vallerio.data.TourPlaybackDefaults

class ImportedTourDefaultsTypeToken : TypeToken<Map<String, TourPlaybackDefaults>>()
