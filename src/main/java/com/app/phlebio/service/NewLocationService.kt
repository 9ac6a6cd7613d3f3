/*
 * Runs in the foreground for the shift and turns each GPS fix into a track_location post. onCreate
 * asks the LocationManager for GPS updates on the main looper. onStartCommand promotes the service
 * with an ongoing notification. Each fix updates the shared mCurrentLocation in the companion
 * object, goes once to the registered first-fix listener, and is posted with the saved user id.
 * onDestroy stops the updates and removes the notification.
 */
package com.app.phlebio.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.helper.SharedPreferenceUtility

/**
 * Foreground service that runs through the shift: it listens to GPS fixes, keeps the latest in
 * mCurrentLocation, tells the registered listener about the first one, and posts every fix with
 * the technician's id to track_location. MainActivity knows it as LocationService.
 */
class NewLocationService : Service(), LocationListener {

    /**
     * Companion fields are process-wide, so screens read them without a binding to the service.
     */
    companion object {
        private const val CHANNEL_ID = "location_channel"
        private const val NOTIFICATION_ID = 1001
        // GPS fixes at most every 10 seconds, whatever the distance moved.
        private const val MIN_TIME_MS = 10000L
        private const val MIN_DISTANCE_M = 0f

        /**
         * The latest fix, null until the first one arrives. It is kept after the service stops.
         */
        var mCurrentLocation: Location? = null
        /**
         * True from onCreate until onDestroy.
         */
        var isRunning: Boolean = false

        /**
         * Set by the screen that starts the service; cleared once it has been told the first fix.
         */
        private var firstLocationListener: OnFirstLocationFoundListener? = null

        /**
         * Replaces any listener set before that has not yet been told.
         */
        fun setLocationFound(listener: OnFirstLocationFoundListener) {
            firstLocationListener = listener
        }
    }

    lateinit var locationManager: LocationManager
    lateinit var webServiceHandler: WebServiceHandler

    override fun onCreate() {
        super.onCreate()
        isRunning = true

        // The handler's progress dialog is never shown: a service has no window for it.
        webServiceHandler = WebServiceHandler(this)
        // Responses are only logged; a failed post is not retried.
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("TrackLocation", response)
            }
        })

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Fixes arrive on the main thread, which created this service.
        try {
            // With a distance of 0, every fix up to the 10-second limit is delivered, even when
            // standing still. If the permission is missing, the service stays in the foreground
            // but receives no fixes.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this)
        } catch (e: SecurityException) {
            Log.e("NewLocationService", "Location permission missing: " + e.message)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every startForegroundService must be answered by startForeground.
        startForeground(NOTIFICATION_ID, buildNotification())
        // START_STICKY has the system recreate a killed service and call this again with a null
        // intent, which is not read.
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        // Channels exist from API 26 on; creating one that already exists again leaves it as it
        // was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Location", NotificationManager.IMPORTANCE_LOW)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_location_on_black_24dp)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Sharing your location during the shift")
            .setOngoing(true)
            .build()
    }

    override fun onLocationChanged(location: Location) {
        mCurrentLocation = location

        // The first fix goes to the listener once, e.g. so the home screen fills its address.
        val listener = firstLocationListener
        if (listener != null) {
            // The field is cleared before the call, so a listener that registers again from inside
            // the callback stays registered for the next fix.
            firstLocationListener = null
            listener.onFirstLocationFound(location)
        }

        // Every fix is posted, the first one included.
        postLocation(location)
    }

    private fun postLocation(location: Location) {
        // If no user id is saved, the post goes out with an empty tech_id.
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val builder = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "latitude", "longitude"),
            arrayOf(techId, location.latitude.toString(), location.longitude.toString()))
        webServiceHandler.post(AppConstants.URL_UPDATE_LOCATION, builder, false)
    }

    override fun onDestroy() {
        // Stops fix delivery before the flag drops, so no fix arrives after isRunning is false.
        locationManager.removeUpdates(this)
        isRunning = false
        // true also removes the ongoing notification.
        stopForeground(true)
        super.onDestroy()
    }

    /**
     * Started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
