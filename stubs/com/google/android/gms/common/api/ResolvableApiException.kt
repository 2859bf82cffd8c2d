// Stand-in for Google Play services: a failure that the user can resolve by starting its resolution.
package com.google.android.gms.common.api

import android.app.PendingIntent

class ResolvableApiException(val resolution: PendingIntent) : Exception("Resolution required.")
