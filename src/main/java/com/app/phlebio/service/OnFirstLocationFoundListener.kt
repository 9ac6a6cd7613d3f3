/*
 * Callback with one method; the location service clears it before calling it, so each registration
 * fires once.
 */
package com.app.phlebio.service

import android.location.Location

/**
 * Told once, with the first fix NewLocationService receives after it was registered.
 */
interface OnFirstLocationFoundListener {
    fun onFirstLocationFound(location: Location)
}
