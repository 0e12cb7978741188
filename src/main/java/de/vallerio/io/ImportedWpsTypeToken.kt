/*
 * Gson TypeToken for List<Waypoint>, the same shape as WaypointListTypeToken.
 */
package de.vallerio.io

import com.google.gson.reflect.TypeToken

import de.vallerio.data.Waypoint

class ImportedWpsTypeToken : TypeToken<List<Waypoint>>()
