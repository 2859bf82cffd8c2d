/*
 * Gets one device location, either from the Google Play services fused provider through
 * LocationClient or from the platform LocationManager through FallbackLocator. Both turn a
 * listener API into a suspending call. Each registers a callback on the main looper, unregisters
 * it at the first location and resumes with that location. Each also unregisters it when the
 * coroutine is cancelled, which includes withTimeout running out after options.timeout
 * milliseconds. LocationClient.checkLocationSettings tests the device against the same request
 * that getCurrentLocation sends, and can pass a resolution to the host's ResolutionLauncher.
 */
package unnamed

import android.app.Activity
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Looper
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.resume

class LocationClient(
    locationManager: LocationManager,
    connectivityManager: ConnectivityManager,
    val fusedLocationClient: FusedLocationProviderClient,
    private val resolutionLauncher: ResolutionLauncher,
) {
    suspend fun checkLocationSettings(
        activity: Activity,
        options: LocationOptions,
        shouldTryResolve: Boolean,
    ): SettingsResult {
        // Built by the same request(options) as getCurrentLocation, so the check covers exactly
        // what a later location request asks for.
        val request = LocationSettingsRequest.Builder().addLocationRequest(request(options)).build()
        // Resumes with the Task itself whether it succeeded or failed, so the outcome is read from
        // it below rather than thrown here.
        val task =
            suspendCancellableCoroutine { continuation ->
                LocationServices.getSettingsClient(activity).checkLocationSettings(request)
                    .addOnCompleteListener { continuation.resume(it) }
            }
        val error = task.exception
        return when {
            task.isSuccessful -> SettingsResult.Success
            // A resolvable failure is launched only when the caller asks for it; Resolving then
            // means the answer arrives later, outside this call.
            error is ResolvableApiException && shouldTryResolve ->
                try {
                    resolutionLauncher.launch(error.resolution)
                    SettingsResult.Resolving
                } catch (e: Exception) {
                    SettingsResult.ResolutionError(e)
                }
            else -> SettingsResult.Error(LocationSettingsException("Location settings are not satisfied.", error))
        }
    }

    /** One fresh location; updates are removed after the first. */
    suspend fun getCurrentLocation(options: LocationOptions): Location =
        withTimeout(options.timeout) {
            suspendCancellableCoroutine { continuation ->
                val callback =
                    object : LocationCallback() {
                        override fun onLocationResult(result: LocationResult) {
                            // Removed before resuming, so a later result cannot resume the
                            // continuation a second time.
                            fusedLocationClient.removeLocationUpdates(this)
                            // The newest location of the batch: from a batch of three, the third.
                            continuation.resume(result.locations.last())
                        }
                    }
                // Runs on cancellation, timeout included, so the callback does not stay registered
                // after the caller has stopped waiting.
                continuation.invokeOnCancellation { fusedLocationClient.removeLocationUpdates(callback) }
                fusedLocationClient.requestLocationUpdates(request(options), callback, Looper.getMainLooper())
            }
        }

    /**
     * enableHighAccuracy picks high accuracy, otherwise balanced power; options.interval sets the
     * interval and maximumAge the accepted age of a delivered location.
     */
    private fun request(options: LocationOptions) =
        LocationRequest.Builder(options.interval)
            .setMaxUpdateAgeMillis(options.maximumAge)
            .setPriority(
                if (options.enableHighAccuracy) Priority.PRIORITY_HIGH_ACCURACY else Priority.PRIORITY_BALANCED_POWER_ACCURACY,
            ).build()
}

class FallbackLocator(
    val locationManager: LocationManager,
    val connectivityManager: ConnectivityManager,
) {
    /** The newest last-known location of the enabled providers that is no older than maximumAge. */
    fun getLastKnownLocation(options: LocationOptions): Location? =
        locationManager.getProviders(true)
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .filter { System.currentTimeMillis() - it.time <= options.maximumAge }
            .maxByOrNull { it.time }

    /** The last-known location, else the next one the LocationManager gives, within the timeout. */
    suspend fun getCurrentLocation(options: LocationOptions): Location =
        getLastKnownLocation(options) ?: withTimeout(options.timeout) {
            suspendCancellableCoroutine { continuation ->
                val listener =
                    object : LocationListenerCompat {
                        override fun onLocationChanged(location: Location) {
                            stop(this)
                            continuation.resume(location)
                        }
                    }
                continuation.invokeOnCancellation { stop(listener) }
                // GPS whenever high accuracy is asked for or hasNetworkLocation is false; for
                // example, enableHighAccuracy false with the network provider enabled and an
                // active network picks NETWORK_PROVIDER.
                val provider =
                    if (options.enableHighAccuracy || !hasNetworkLocation(locationManager, connectivityManager)) {
                        LocationManager.GPS_PROVIDER
                    } else {
                        LocationManager.NETWORK_PROVIDER
                    }
                val request = LocationRequestCompat.Builder(options.interval).build()
                LocationManagerCompat.requestLocationUpdates(locationManager, provider, request, listener, Looper.getMainLooper())
            }
        }

    fun stop(listener: LocationListenerCompat) {
        LocationManagerCompat.removeUpdates(locationManager, listener)
    }
}
