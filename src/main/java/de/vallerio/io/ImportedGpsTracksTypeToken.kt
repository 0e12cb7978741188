/*
 * Gson TypeToken for a map of String keys to lists of GpsTrackPoint.
 */
package de.vallerio.io

import com.google.gson.reflect.TypeToken

import de.vallerio.data.GpsTrackPoint

class ImportedGpsTracksTypeToken : TypeToken<Map<String, List<GpsTrackPoint>>>()
