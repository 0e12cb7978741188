/*
 * Wraps the view model's fused location client so one current-location request can be awaited from
 * a coroutine.
 */
package de.vallerio.viewmodel

import android.location.Location

import com.google.android.gms.tasks.CancellationTokenSource

import kotlinx.coroutines.tasks.await

/**
 * Returns null when the client gives no fix; cancelling through cts cancels the request.
 */
private suspend fun WaypointViewModel.fetchCurrentLocation(
    priority: Int,
    cts: CancellationTokenSource,
): Location? = fusedLocationClient.getCurrentLocation(priority, cts.token).await()
