/*
 * Gson TypeToken that keeps List<Waypoint> at runtime despite generic type erasure.
 */
package de.vallerio.data

import com.google.gson.reflect.TypeToken

class WaypointListTypeToken : TypeToken<List<Waypoint>>()
