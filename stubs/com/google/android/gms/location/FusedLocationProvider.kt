// Stand-in for Google's fused location provider API (com.google.android.gms.location from
// play-services-location, a client of the Google Play services app, which no host here has).
// Only the members the app calls; each hands on to android.location.LocationManager
// (getCurrentLocation needs API 30). Tasks come from the real play-services-tasks.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

/**
 * Forwards each fused-location call to the platform LocationManager. A request uses a single
 * provider: GPS for high accuracy, otherwise the network provider when it is enabled. Unlike the
 * fused provider, fixes from different sources are never blended. Every task except
 * getCurrentLocation's comes back already completed.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext ?: context)
}

class LocationRequest private constructor(
    val priority: Int,
    val intervalMillis: Long,
    val minUpdateIntervalMillis: Long,
    val minUpdateDistanceMeters: Float
) {
    class Builder(private val priority: Int, private val intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        private var minUpdateDistanceMeters = 0f

        fun setMinUpdateIntervalMillis(millis: Long): Builder = apply { minUpdateIntervalMillis = millis }
        fun setMinUpdateDistanceMeters(meters: Float): Builder = apply { minUpdateDistanceMeters = meters }
        fun build(): LocationRequest =
            LocationRequest(priority, intervalMillis, minUpdateIntervalMillis, minUpdateDistanceMeters)
    }
}

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class LocationResult private constructor(val locations: List<Location>) {
    val lastLocation: Location? get() = locations.lastOrNull()

    companion object {
        @JvmStatic
        fun create(locations: List<Location>): LocationResult = LocationResult(locations)
    }
}

class FusedLocationProviderClient internal constructor(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** High accuracy uses GPS; lower accuracy uses the network provider when it is on. */
    private fun providerFor(priority: Int): String =
        if (priority != Priority.PRIORITY_HIGH_ACCURACY &&
            locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        ) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        // Only the minimum update interval and distance reach the platform. The request's interval
        // is dropped, whereas the fused provider uses it as the desired update rate.
        locationManager.requestLocationUpdates(
            providerFor(request.priority),
            request.minUpdateIntervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper
        )
        synchronized(listeners) { listeners[callback] = listener }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        synchronized(listeners) { listeners.remove(callback) }?.let { locationManager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    fun getCurrentLocation(priority: Int, cancellationToken: CancellationToken?): Task<Location> {
        val source = cancellationToken?.let { TaskCompletionSource<Location>(it) } ?: TaskCompletionSource()
        val signal = CancellationSignal()
        cancellationToken?.onCanceledRequested { signal.cancel() }
        locationManager.getCurrentLocation(providerFor(priority), signal, context.mainExecutor) {
            source.trySetResult(it)
        }
        return source.task
    }

    /** The newest last known fix of GPS and network, or null. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(
            listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { locationManager.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }
        )
}
