/*
 * Receives location fixes and forwards latitude and longitude to MainActivity for its JavaScript
 * side, unregistering itself on the first fix.
 */
package com.zenvivia.app

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

/** Meldet sich nach dem ersten Standort-Fix wieder ab. */
class DeviceLocationListener(
    private val lm: LocationManager,
    private val activity: MainActivity,
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Removing the updates before delivering makes this a one-shot listener, so later fixes
        // are not forwarded.
        lm.removeUpdates(this)
        activity.deliverLocationToJavaScript(location.latitude, location.longitude)
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
