/*
 * Turns caller requests into location work on two paths: the fused provider of Google Play
 * Services and the platform LocationManager. A sensor registry counts the active watches. A
 * one-shot request checks the timeout, then Play Services availability, then the location
 * settings. When a settings resolution is pending, handleResult suspends on updateChannel until
 * onResolutionResult emits; because that flow keeps no replay, an emission made while nobody waits
 * is dropped. Watches are stored by id in listeners, and a removal that arrives before its watch
 * is stored is parked in pendingRemovals and completed by addListener.
 */
package unnamed

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.util.Log
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.first

/**
 * Composition root and orchestrator for location services.
 */
class LocationTracker(
    context: Context,
    resolutionLauncher: ResolutionLauncher,
) {
    /**
     * Platform location service taken from the Context; the fallback locator is built with the
     * same instance.
     */
    private val locationManager: LocationManager

    /**
     * Wraps the fused provider client and performs settings checks and resolution through the
     * ResolutionLauncher.
     */
    private val fusedClient: LocationClient

    /**
     * Serves locations from the LocationManager when the fused path is not used.
     */
    private val fallbackClient: FallbackLocator

    /**
     * Also serves as the lock guarding its listenerCount in removeListener.
     */
    private val sensorRegistry: SensorRegistry

    init {
        val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        val systemLocationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        locationManager = systemLocationManager
        fusedClient =
            LocationClient(
                systemLocationManager,
                connectivityManager,
                fusedLocationClient,
                resolutionLauncher,
            )
        fallbackClient =
            FallbackLocator(
                systemLocationManager,
                connectivityManager,
            )
        sensorRegistry = SensorRegistry(context)
    }

    /**
     * Delivers the outcome of a location settings resolution that is being awaited.
     */
    private val updateChannel =
        MutableSharedFlow<Result<Unit>>()

    /**
     * Active watches keyed by the caller's id; addListener overwrites any entry already stored
     * under the same id.
     */
    private val listeners =
        mutableMapOf<String, LocationWatch>()

    /**
     * Ids whose removal was requested while no watch was stored under them; addListener consumes
     * an entry when it stores that id.
     */
    private val pendingRemovals =
        mutableListOf<String>()

    suspend fun getCurrentLocation(
        activity: Activity, // Required to show the Google Play Services error dialog.
        request: LocationOptions,
        ignorePreflight: Boolean,
    ): Result<Unit> {
        // Zero counts as invalid too: a timeout of 0 fails here before Google Play Services is
        // consulted.
        if (request.timeout <= 0L) {
            return Result.failure(InvalidInputException("Timeout needs to be a positive value.", null))
        }

        val googleApiAvailability = GoogleApiAvailability.getInstance()
        val googlePreflight =
            googleApiAvailability.isGooglePlayServicesAvailable(
                activity,
            )
        // Check that Google Play Services can be used before asking for a location.
        val preflightErrorResult: Result<Unit> =
            when {
                googlePreflight == ConnectionResult.SUCCESS -> {
                    Result.success(Unit)
                }

                // A resolvable error is still a failure here; with fallback allowed no dialog is
                // shown, leaving the caller free to take the LocationManager path.
                googleApiAvailability.isUserResolvableError(googlePreflight) -> {
                    // Only prompt the user when there is no fallback to use instead
                    if (!request.allowFallback) {
                        // getErrorDialog may return null, in which case nothing is shown.
                        googleApiAvailability.getErrorDialog(
                            activity,
                            googlePreflight,
                            1,
                        )?.show()
                    }
                    // User Resolvable
                    Result.failure(PlayServicesException("Google Play Services error user resolvable.", true))
                }

                else -> {
                    // Not user resolvable
                    Result.failure(PlayServicesException("Google Play Services error.", false))
                }
            }

        // Any preflight failure ends the call here, so the settings check runs only when Play
        // Services reported SUCCESS.
        if (preflightErrorResult.isFailure) {
            return Result.failure(preflightErrorResult.exceptionOrNull() ?: NullPointerException())
        }

        // The timeout is dropped when the caller asks to ignore it.
        val gmsRequest = if (ignorePreflight) request.copy(timeout = 0L) else request

        // Check the location settings; resolution is only attempted when no fallback is allowed.
        val gmsResult =
            fusedClient.checkLocationSettings(
                activity,
                gmsRequest,
                !gmsRequest.allowFallback,
            )

        // Either returns right away or waits for the outcome of a pending resolution.
        return handleResult(gmsResult)
    }

    /**
     * Starts continuous updates under watchId: isTimeFlow false uses the fused provider client and
     * true uses the LocationManager, and both deliver on the main looper.
     */
    fun addListener(
        watchId: String,
        request: LocationOptions,
        isTimeFlow: Boolean,
        onLocationUpdate: LocationUpdateHandler,
    ) {
        val watch: LocationWatch =
            if (!isTimeFlow) {
                val callback =
                    FusedLocationCallback(
                        onLocationUpdate,
                    )

                // request.interval is the desired update interval and maximumAge bounds how old a
                // delivered location may be; high accuracy maps to PRIORITY_HIGH_ACCURACY,
                // otherwise balanced power.
                val locationRequestBuilder =
                    LocationRequest.Builder(request.interval)
                        .setMaxUpdateAgeMillis(request.maximumAge)
                        .setPriority(
                            if (request.enableHighAccuracy) {
                                Priority.PRIORITY_HIGH_ACCURACY
                            } else {
                                Priority.PRIORITY_BALANCED_POWER_ACCURACY
                            },
                        )
                // The minimum interval is set only when given; otherwise the builder's default
                // applies.
                request.minUpdateInterval?.let { locationRequestBuilder.setMinUpdateIntervalMillis(it) }

                fusedClient.fusedLocationClient.requestLocationUpdates(
                    locationRequestBuilder.build(),
                    callback,
                    Looper.getMainLooper(),
                )

                // The callback is kept so removeListener can pass the same instance to
                // removeLocationUpdates.
                LocationWatch.Fused(callback)
            } else {
                val listener =
                    FallbackLocationListener(
                        onLocationUpdate,
                    )

                // Deliver a known location right away, then request updates from the LocationManager.
                val lastLocation = fallbackClient.getLastKnownLocation(request)
                if (lastLocation != null) {
                    listener.onLocationChanged(lastLocation)
                }

                val locationRequestBuilder = LocationRequestCompat.Builder(request.interval)
                val networkAvailable =
                    hasNetworkLocation(
                        fallbackClient.locationManager,
                        fallbackClient.connectivityManager,
                    )
                // Quality follows accuracy and network together: high accuracy with network gives
                // HIGH_ACCURACY, neither gives LOW_POWER, and a mix, such as high accuracy without
                // network, gives BALANCED_POWER_ACCURACY.
                val quality =
                    if (request.enableHighAccuracy && networkAvailable) {
                        LocationRequestCompat.QUALITY_HIGH_ACCURACY
                    } else if (!request.enableHighAccuracy && !networkAvailable) {
                        LocationRequestCompat.QUALITY_LOW_POWER
                    } else {
                        LocationRequestCompat.QUALITY_BALANCED_POWER_ACCURACY
                    }
                locationRequestBuilder.setQuality(quality)
                request.minUpdateInterval?.let { locationRequestBuilder.setMinUpdateIntervalMillis(it) }

                val fallbackLocationManager = fallbackClient.locationManager
                // The LocationManager's "fused" provider is chosen only on API level S (31) or
                // later and when network location is available; otherwise updates come from "gps".
                LocationManagerCompat.requestLocationUpdates(
                    fallbackLocationManager,
                    if (hasNetworkLocation(fallbackLocationManager, fallbackClient.connectivityManager) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ) {
                        "fused"
                    } else {
                        "gps"
                    },
                    locationRequestBuilder.build(),
                    listener,
                    Looper.getMainLooper(),
                )

                // The listener is kept so removeListener can hand the same instance to
                // fallbackClient.stop.
                LocationWatch.Fallback(listener)
            }

        // The watch is stored only after updates were requested, so removeListener cannot find
        // this id before then; a removal queued for it meanwhile is carried out now.
        listeners[watchId] = watch
        // Passing false keeps removeListener from queueing the id again, since the watch is now
        // stored and will be found.
        if (pendingRemovals.remove(watchId)) removeListener(watchId, false)
    }

    /**
     * Runs the preflight with ignorePreflight set, then fetches one location and wraps it with
     * toLocationResult; any exception thrown along the way is logged and returned as a failure
     * instead of propagating.
     */
    suspend fun getLastKnownLocation(
        activity: HostActivity,
        request: LocationOptions,
    ): Result<Any?> =
        try {
            val preconditions = getCurrentLocation(activity, request, true)
            // A safe error is returned as is; any other failure leads to the fallback. For
            // example, missing Play Services with allowFallback true gives a
            // PlayServicesException, which is not safe, so the LocationManager path is used.
            if (isSafeError(preconditions, request)) {
                Result.failure(preconditions.exceptionOrNull() ?: NullPointerException())
            } else {
                // Use the LocationManager when the preconditions failed and a fallback is allowed.
                val location =
                    if (preconditions.isFailure && request.allowFallback) {
                        fallbackClient.getCurrentLocation(request)
                    } else {
                        // Only a successful preflight reaches this branch, because a failure
                        // without allowFallback is already a safe error.
                        fusedClient.getCurrentLocation(request)
                    }
                Result.success(toLocationResult(location, null, null, null))
            }
        } catch (e: Exception) {
            Log.d("IONGeolocationController", "Error fetching location: ${e.message}")

            Result.failure(e) // Return error if it fails
        }

    /**
     * Hands back the outcome of the location settings resolution that the ResolutionLauncher started.
     */
    suspend fun onResolutionResult(resolved: Boolean) =
        updateChannel.emit(
            if (resolved) Result.success(Unit) else Result.failure(LocationSettingsException("Location settings were not resolved.")),
        )

    /**
     * Converts a settings check outcome into a Result; only Resolving suspends, and it completes
     * with whatever onResolutionResult emits next.
     */
    suspend fun handleResult(value: SettingsResult): Result<Unit> =
        when (value) {
            SettingsResult.Success -> {
                Result.success(Unit)
            }

            SettingsResult.Resolving -> {
                // Wait for the outcome of the settings resolution.
                updateChannel.first()
            }

            is SettingsResult.Error -> {
                Result.failure(value.error)
            }

            is SettingsResult.ResolutionError -> {
                Result.failure(value.error)
            }
        }

    /**
     * Returns true when a stored watch was found and its updates were stopped. For an unknown id
     * it returns false and, when removeFromPendingRemovals is true, records the id so that a later
     * addListener under that id removes the watch at once.
     */
    fun removeListener(
        id: String,
        removeFromPendingRemovals: Boolean,
    ): Boolean {
        // The entry is removed first, so a second call with the same id finds nothing and returns
        // false.
        val data = listeners.remove(id)

        synchronized(sensorRegistry) {
            // The count drops only for a stored watch. It is clamped at zero, and the sensor
            // listener is unregistered once it reaches zero.
            if (data != null && --sensorRegistry.listenerCount <= 0) {
                sensorRegistry.listenerCount = 0
                sensorRegistry.sensorManager.unregisterListener(sensorRegistry)
            }
        }

        when (data) {
            is LocationWatch.Fused -> {
                fusedClient.fusedLocationClient.removeLocationUpdates(
                    data.callback,
                )
                return true
            }

            is LocationWatch.Fallback -> {
                fallbackClient.stop(
                    data.listener,
                )
                return true
            }

            else -> {
                if (removeFromPendingRemovals) {
                    pendingRemovals += id
                }
                return false
            }
        }
    }

    /**
     * True when a failed preflight must be reported to the caller instead of being replaced by the
     * LocationManager path: either fallback is not allowed, or the failure is a location access or
     * settings error, which ends the request even when fallback is allowed. A success is never a
     * safe error.
     */
    fun isSafeError(
        value: Result<Unit>,
        request: LocationOptions,
    ): Boolean =
        value.isFailure &&
            (
                !request.allowFallback ||
                    value.exceptionOrNull() is LocationAccessException ||
                    value.exceptionOrNull() is LocationSettingsException
            )
}
