/*
 * Gson type token for the same Map<String, List<GpsTrackPoint>> shape as the other GPS track
 * tokens.
 */
package de.vallerio.data

import com.google.gson.reflect.TypeToken

internal class SaveGpsTrackMapType : TypeToken<Map<String, List<GpsTrackPoint>>>()
