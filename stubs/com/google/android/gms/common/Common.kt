// Stand-in for Google Play services' availability check (an app that no machine here has): it answers
// from the device, where the app is the package com.google.android.gms.
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
    const val SERVICE_DISABLED = 3
}

class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int =
        try {
            val info = context.packageManager.getApplicationInfo("com.google.android.gms", 0)
            if (info.enabled) ConnectionResult.SUCCESS else ConnectionResult.SERVICE_DISABLED
        } catch (e: PackageManager.NameNotFoundException) {
            ConnectionResult.SERVICE_MISSING
        }

    fun isUserResolvableError(errorCode: Int): Boolean =
        errorCode == ConnectionResult.SERVICE_MISSING || errorCode == ConnectionResult.SERVICE_DISABLED

    /** A plain dialog that says what is wrong; only the real one uses the request code. */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? {
        if (!isUserResolvableError(errorCode)) return null
        val state = if (errorCode == ConnectionResult.SERVICE_MISSING) "missing" else "disabled"
        return AlertDialog.Builder(activity).setMessage("Google Play services is $state.").create()
    }

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic
        fun getInstance(): GoogleApiAvailability = instance
    }
}
