/*
 * Robolectric tests of LocationTracker that check its Result-returning location calls for success
 * or a given exception type, and check its watches and error classification. Before each test a
 * package named for Play services is installed in the shadow package manager, so Play services
 * count as present. Locations reach both sources as GPS fixes simulated on the shadow
 * LocationManager. The host's resolution launcher only records each PendingIntent in launched, so
 * tests count launches instead of starting them.
 */
package unnamed

import android.app.PendingIntent
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LocationTrackerTest {
    private val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    private val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val launched = mutableListOf<PendingIntent>()
    private val tracker = LocationTracker(activity) { launched += it }
    /**
     * High accuracy makes both sources use the GPS provider that fix() simulates; allowFallback
     * stays false unless a test copies it to true.
     */
    private val options = LocationOptions(timeout = 5_000, maximumAge = 60_000, enableHighAccuracy = true, interval = 1_000)

    @Before
    fun installPlayServices() {
        val gms = "com.google.android.gms"
        shadowOf(activity.packageManager).installPackage(
            PackageInfo().apply {
                packageName = gms
                applicationInfo = ApplicationInfo().apply { packageName = gms }
            },
        )
    }

    private fun removePlayServices() = shadowOf(activity.packageManager).removePackage("com.google.android.gms")

    /** Hands a GPS fix at [latitude] to the LocationManager's listeners. */
    private fun fix(latitude: Double) {
        // Stamped with the current time, so it stays within the 60 s maximumAge of options.
        val location = Location(LocationManager.GPS_PROVIDER).apply { this.latitude = latitude; time = System.currentTimeMillis() }
        shadowOf(locationManager).simulateLocation(location)
        // Both sources register on the main looper, so idling it runs their callbacks before fix
        // returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun preflightRejectsBadTimeoutAndMissingPlayServices() = runBlocking {
        // A zero timeout fails as InvalidInputException even with Play services installed.
        assertTrue(tracker.getCurrentLocation(activity, options.copy(timeout = 0), false).exceptionOrNull() is InvalidInputException)

        removePlayServices()
        // Without Play services, a call that allows the fallback fails with no dialog, while one
        // that does not gets a resolvable error and a shown dialog.
        assertTrue(tracker.getCurrentLocation(activity, options.copy(allowFallback = true), false).exceptionOrNull() is PlayServicesException)
        assertNull(ShadowDialog.getLatestDialog())
        val error = tracker.getCurrentLocation(activity, options, false).exceptionOrNull()
        assertTrue((error as PlayServicesException).resolvable)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun locationOffIsResolvedThroughTheHostOrFailsAtOnceWithAFallback() = runBlocking {
        shadowOf(locationManager).setLocationEnabled(false)
        // With location off, allowing the fallback fails at once with LocationSettingsException
        // and launches no resolution.
        val failed = tracker.getCurrentLocation(activity, options.copy(allowFallback = true), false)
        assertTrue(failed.exceptionOrNull() is LocationSettingsException)
        assertTrue(launched.isEmpty())

        for (resolved in listOf(true, false)) {
            // UNDISPATCHED runs the call up to its first suspension now, so it is already waiting
            // on the resolution when onResolutionResult answers it.
            val waiting = async(start = CoroutineStart.UNDISPATCHED) { tracker.getCurrentLocation(activity, options, false) }
            assertFalse(waiting.isCompleted)
            tracker.onResolutionResult(resolved)
            val error = waiting.await().exceptionOrNull()
            assertTrue(if (resolved) error == null else error is LocationSettingsException)
        }
        // Each call without the fallback launched one resolution.
        assertEquals(2, launched.size)
    }

    @Test
    fun lastKnownLocationComesFromPlayServicesOrTheFallback() = runBlocking {
        // Started undispatched so the request is registered before fix(10.0) is delivered.
        val fused = async(start = CoroutineStart.UNDISPATCHED) { tracker.getLastKnownLocation(activity, options) }
        fix(10.0)
        assertEquals(10.0, (fused.await().getOrThrow() as LocationPosition).latitude, 0.0)

        removePlayServices()
        assertTrue(tracker.getLastKnownLocation(activity, options).exceptionOrNull() is PlayServicesException)
        // The fallback answers from the last-known GPS fix, 10.0, which is still within
        // maximumAge.
        val fallback = tracker.getLastKnownLocation(activity, options.copy(allowFallback = true)).getOrThrow()
        assertEquals(10.0, (fallback as LocationPosition).latitude, 0.0)
    }

    @Test
    fun watchesReceiveLocationsUntilRemoved() {
        for (isTimeFlow in listOf(false, true)) {
            // Makes 1.0 the known location before the watch is added.
            fix(1.0)
            val received = mutableListOf<Double>()
            tracker.addListener("watch", options, isTimeFlow) { received += it.latitude }
            fix(2.0)
            assertTrue(tracker.removeListener("watch", false))
            // After removal, 3.0 reaches no handler.
            fix(3.0)
            // The LocationManager's watch gets the known location first.
            assertEquals(if (isTimeFlow) listOf(1.0, 2.0) else listOf(2.0), received)
        }
    }

    @Test
    fun aQueuedRemovalStopsTheWatchAddedLater() {
        // Removing an id that has no watch returns false; with true, the removal is kept and stops
        // the watch added later under that id, which then receives nothing and leaves nothing to
        // remove.
        assertFalse(tracker.removeListener("later", true))
        val received = mutableListOf<Double>()
        tracker.addListener("later", options, false) { received += it.latitude }
        fix(4.0)
        assertTrue(received.isEmpty())
        assertFalse(tracker.removeListener("later", false))
    }

    @Test
    fun safeErrorsAreAnyFailureWithoutFallbackAndOnlyAccessOrSettingsFailuresWithIt() {
        val fallback = options.copy(allowFallback = true)
        val playServices = Result.failure<Unit>(PlayServicesException("missing", true))
        assertFalse(tracker.isSafeError(Result.success(Unit), options))
        assertTrue(tracker.isSafeError(playServices, options))
        assertFalse(tracker.isSafeError(playServices, fallback))
        assertTrue(tracker.isSafeError(Result.failure(LocationAccessException("denied")), fallback))
        assertTrue(tracker.isSafeError(Result.failure(LocationSettingsException("off")), fallback))
    }
}
