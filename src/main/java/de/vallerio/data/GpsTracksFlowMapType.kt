/*
 * Gson type token for Map<String, List<GpsTrackPoint>>, which GpsTracksFlowCollector uses to
 * decode stored GPS tracks.
 */
package de.vallerio.data

import com.google.gson.reflect.TypeToken

internal class GpsTracksFlowMapType : TypeToken<Map<String, List<GpsTrackPoint>>>()
