/*
 * Receives a single location fix. The first onLocationChanged call unregisters this listener from
 * the LocationManager before passing the location to the callback. Provider and status callbacks
 * do nothing.
 */
package com.melnodor.senseysbrowser

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle

internal class LocationFixListener(
    private val lm: LocationManager,
    private val onFixReceived: (Location) -> Unit
) : LocationListener {
    override fun onLocationChanged(location: Location) {
        try { lm.removeUpdates(this) } catch (_: Exception) {}
        onFixReceived.invoke(location)
    }
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
}
