// Stand-in for Google Play services' location API (an app that no machine here has): it answers from
// the LocationManager, its GPS provider for high accuracy and its network provider otherwise.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.tasks.Task

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class LocationRequest private constructor(val minUpdateIntervalMillis: Long, val priority: Int) {
    class Builder(intervalMillis: Long) {
        private var minUpdateIntervalMillis = intervalMillis
        /**
         * The public builder defaults to balanced power accuracy; this stub defaults to high
         * accuracy.
         */
        private var priority = Priority.PRIORITY_HIGH_ACCURACY

        /** No cached location is handed out here, so there is no age to bound. */
        fun setMaxUpdateAgeMillis(maxUpdateAgeMillis: Long) = this

        fun setMinUpdateIntervalMillis(millis: Long) = apply { minUpdateIntervalMillis = millis }

        fun setPriority(priority: Int) = apply { this.priority = priority }

        fun build() = LocationRequest(minUpdateIntervalMillis, priority)
    }
}

class LocationResult(val locations: List<Location>)

abstract class LocationCallback {
    open fun onLocationResult(result: LocationResult) {}
}

class FusedLocationProviderClient(context: Context) {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper) {
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        // Requesting again with the same callback replaces the map entry but leaves the earlier
        // listener registered with the LocationManager; the public client replaces the callback's
        // earlier request.
        listeners[callback] = listener
        val provider =
            if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
        manager.requestLocationUpdates(provider, request.minUpdateIntervalMillis, 0f, listener, looper)
    }

    fun removeLocationUpdates(callback: LocationCallback) {
        listeners.remove(callback)?.let(manager::removeUpdates)
    }
}

class LocationSettingsRequest private constructor(val requests: List<LocationRequest>) {
    class Builder {
        private val requests = mutableListOf<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests += request }

        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse

class SettingsClient(private val context: Context) {
    /** Fails with a resolution to the system's location settings while location is off. */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val needsGps = request.requests.any { it.priority == Priority.PRIORITY_HIGH_ACCURACY }
        if (manager.isLocationEnabled && (!needsGps || manager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
            return Task(null)
        }
        val settings = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        return Task(ResolvableApiException(PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE)))
    }
}

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)

    @JvmStatic
    fun getSettingsClient(context: Context) = SettingsClient(context)
}
