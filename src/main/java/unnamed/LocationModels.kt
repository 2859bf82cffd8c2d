/*
 * Shared types of the location code: the options each request takes, the exception kinds that name
 * its failures, the outcomes of a settings check, and the position value that both location
 * sources produce. FusedLocationCallback and FallbackLocationListener adapt the fused provider and
 * the LocationManager to one LocationUpdateHandler. Each passes every location through
 * toLocationResult.
 */
package unnamed

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import androidx.core.location.LocationListenerCompat
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult

/**
 * timeout, maximumAge and interval are milliseconds: timeout feeds withTimeout, and maximumAge is
 * compared with System.currentTimeMillis() minus a location's time.
 */
data class LocationOptions(
    val timeout: Long,
    val maximumAge: Long,
    val enableHighAccuracy: Boolean,
    val interval: Long,
    val minUpdateInterval: Long? = null,
    val allowFallback: Boolean = false,
)

class InvalidInputException(message: String, cause: Throwable?) : Exception(message, cause)

class PlayServicesException(message: String, val resolvable: Boolean) : Exception(message)

class LocationSettingsException(message: String, cause: Throwable? = null) : Exception(message, cause)

class LocationAccessException(message: String) : Exception(message)

/**
 * Success when the settings are met, Resolving when a resolution was launched and its outcome
 * comes later, Error when they are not met and nothing was launched, ResolutionError when
 * launching threw.
 */
sealed class SettingsResult {
    data object Success : SettingsResult()

    data object Resolving : SettingsResult()

    data class Error(val error: Throwable) : SettingsResult()

    data class ResolutionError(val error: Throwable) : SettingsResult()
}

/**
 * Keeps the object that registered a watch, which is what its source needs to remove it again.
 */
sealed class LocationWatch {
    class Fused(val callback: LocationCallback) : LocationWatch()

    class Fallback(val listener: LocationListenerCompat) : LocationWatch()
}

data class LocationPosition(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Float,
    val altitude: Double,
    val altitudeAccuracy: Float?,
    val heading: Float?,
    val speed: Float?,
    val timestamp: Long,
)

/** Each value given replaces the location's own; null keeps the location's own where it has one. */
fun toLocationResult(
    location: Location,
    altitudeAccuracy: Float?,
    heading: Float?,
    speed: Float?,
) = LocationPosition(
    location.latitude,
    location.longitude,
    location.accuracy,
    location.altitude,
    altitudeAccuracy ?: location.verticalAccuracyMeters.takeIf { location.hasVerticalAccuracy() },
    heading ?: location.bearing.takeIf { location.hasBearing() },
    speed ?: location.speed.takeIf { location.hasSpeed() },
    location.time,
)

typealias LocationUpdateHandler = (LocationPosition) -> Unit

class FusedLocationCallback(
    private val handler: LocationUpdateHandler,
) : LocationCallback() {
    override fun onLocationResult(result: LocationResult) {
        // One handler call per location in the batch, in list order, with no overrides, so each
        // location's own optional values are used.
        result.locations.forEach { handler(toLocationResult(it, null, null, null)) }
    }
}

class FallbackLocationListener(
    private val handler: LocationUpdateHandler,
) : LocationListenerCompat {
    override fun onLocationChanged(location: Location) {
        handler(toLocationResult(location, null, null, null))
    }
}

/**
 * An enabled network provider is not enough: with no active network this gives false, and
 * FallbackLocator then uses GPS.
 */
fun hasNetworkLocation(
    locationManager: LocationManager,
    connectivityManager: ConnectivityManager,
): Boolean =
    locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && connectivityManager.activeNetwork != null

/** Nothing registers it yet, so its callbacks do nothing. */
class SensorRegistry(
    context: Context,
) : SensorEventListener {
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    var listenerCount = 0

    override fun onSensorChanged(event: SensorEvent) {}

    override fun onAccuracyChanged(
        sensor: Sensor,
        accuracy: Int,
    ) {}
}

/** Implemented by the host: starts a location settings resolution. */
fun interface ResolutionLauncher {
    /**
     * LocationClient passes the resolution of a ResolvableApiException here and reports any
     * exception this throws as ResolutionError.
     */
    fun launch(resolution: PendingIntent)
}

open class HostActivity : Activity()
