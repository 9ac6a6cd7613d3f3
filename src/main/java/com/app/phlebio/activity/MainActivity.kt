/*
 * Shows a technician's dashboard: the stored name, phone and avatar, order counts per status
 * loaded from the server on each resume, and a street address looked up from coordinates. On
 * creation it asks for fine location permission. Once that is granted it takes a shared partial
 * wake lock, starts the location service and registers for the first fix, which starts the address
 * lookup. The refresh row repeats the lookup from the service's latest location or the coordinates
 * kept in the companion. Each order card opens the order list for one status, and logging out
 * clears preferences, stops the service, releases the lock and returns to the splash screen in a
 * fresh task.
 */
package com.app.phlebio.activity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.service.NewLocationService as LocationService
import com.app.phlebio.service.OnFirstLocationFoundListener
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import org.json.JSONException
import org.json.JSONObject

class MainActivity : DrawerBaseActivity(), PermissionHelper.PermissionCallback,
    OnFirstLocationFoundListener {

    /**
     * These fields belong to the class, not to an instance, so they are shared by every
     * MainActivity and outlive activity recreation while the process lives. That lets logout from
     * any instance stop the service and release the lock that an earlier instance started.
     */
    companion object{
        /**
         * Starts at 0.0, which the refresh handler reads as no known position, so refreshing
         * before any fix shows the location alert.
         */
        var lastLat = 0.0
        var lastLong = 0.0
        var serviceIntent: Intent? = null
        /**
         * Taken with the location service, one for every instance, and released by logging out.
         */
        var wakeLock: PowerManager.WakeLock? = null
    }

    /**
     * Passed to PermissionHelper and checked again in onPermissionGranted so that only this
     * request starts location tracking.
     */
    val REQUEST_ACCESS_LOCATION = 1002
    /**
     * Set in onCreate and used to route permission results back to the helper.
     */
    var permissionHelper: PermissionHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // First and last name are joined with one space, and missing preferences default to empty,
        // so an unknown user shows just a space.
        findViewById<TextView>(R.id.txtName).text =
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_FIRST_NAME, "") + " " +
                    SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAST_NAME, "")
        findViewById<TextView>(R.id.txtPhone).text =
            SharedPreferenceUtility.getInstance().get(AppConstants.PREF_PHONE, "")

        // Both the placeholder and the error image are the default avatar, so a missing or failed
        // image still shows a picture. An empty path is passed as null, which Picasso answers
        // with the placeholder.
        Picasso.with(this).load(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_IMAGE, "").ifEmpty { null })
            .placeholder(R.drawable.avtar)
            .error(R.drawable.avtar).into(findViewById<CircleImageView>(R.id.imgUser))

        // The helper reports back through the PermissionCallback methods of this activity once
        // onRequestPermissionsResult forwards the system result to it.
        permissionHelper = PermissionHelper(
            this,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            REQUEST_ACCESS_LOCATION
        )
        permissionHelper?.request(this)

        // Runs after setContentView because every listener looks up its view in the inflated
        // layout.
        setListeners()
    }

    /**
     * Posts the stored user id as tech_id and, on an OK status, writes eight counts from the
     * totalorders object into the card labels, so a total_new_orders of 3 shows "New Orders(3)".
     * Any other status shows an error alert.
     */
    private fun getDashboardData() {
        // A missing user id defaults to an empty string, and the request is sent with it anyway.
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")

        // Names and values are paired by position, so the two arrays must stay the same length and
        // order.
        val parameters = WebServiceHandler.createBuilder(
            arrayOf("tech_id"),
            arrayOf(userId)
        )
        val webServiceHandler = WebServiceHandler(this)

        webServiceHandler.setServiceListener(object : WebServiceListener {

            override fun onResponse(response: String) {

                Log.e("DASHBOARD", response)
                // All parsing and label updates run on the UI thread because they touch views.
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status") == "OK") {

                            // Each getInt throws JSONException if its key is missing or not
                            // numeric. Because labels are set one at a time, a failure partway
                            // leaves the earlier labels updated and the later ones showing their
                            // old text.
                            val jsonObj = jsonObject.getJSONObject("totalorders")
                            val totalNewOrders = jsonObj.getInt("total_new_orders")
                            findViewById<TextView>(R.id.txtNewOrders).text =
                                "New Orders(" + totalNewOrders + ")"
                            val totalAcceptedOrder =
                                jsonObj.getInt("total_accepted_order")
                            findViewById<TextView>(R.id.txtOrdersAccepted).text =
                                "Orders Accepted(" + totalAcceptedOrder + ")"
                            val totalProgressOrders =
                                jsonObj.getInt("total_progress_orders")
                            findViewById<TextView>(R.id.txtOrdersInProgress).text =
                                "Orders in Progress(" + totalProgressOrders + ")"
                            val totalInRouteOrder =
                                jsonObj.getInt("total_inroutorder")
                            findViewById<TextView>(R.id.txtOrdersInRoute).text =
                                "Orders in Route(" + totalInRouteOrder + ")"
                            val totalArrivedOrder =
                                jsonObj.getInt("total_arrived_order")
                            findViewById<TextView>(R.id.txtOrdersOnLocation).text =
                                "Orders on Location(" + totalArrivedOrder + ")"
                            val totalPerformedOrders =
                                jsonObj.getInt("total_Performed")
                            findViewById<TextView>(R.id.txtOrdersPerformed).text =
                                "Orders Performed(" + totalPerformedOrders + ")"
                            val totalDeliveredOrder =
                                jsonObj.getInt("total_deliveredorder")
                            findViewById<TextView>(R.id.txtOrdersDelivered).text =
                                "Orders Delivered(" + totalDeliveredOrder + ")"
                            val totalCompletedOrders =
                                jsonObj.getInt("total_completed")
                            findViewById<TextView>(R.id.txtOrdersCompleted).text =
                                "Orders Completed(" + totalCompletedOrders + ")"
                        }
                        else{
                            MyApplication.errorAlert(this@MainActivity,
                                "Couldn't get dashboard data", "Dashboard")
                        }

                    } catch (e: JSONException) {
                        // A malformed response is only logged, and the cards keep whatever they
                        // showed before.
                        e.printStackTrace()
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_DASHBOARD, parameters, true)

    }

    private fun setListeners() {
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            showLogoutDialog()
        }

        findViewById<LinearLayout>(R.id.layoutRefresh).setOnClickListener {
            // The service's latest location is kept in the companion and looked up; without one,
            // the kept position. A latitude of exactly 0.0 counts as no position.
            if (LocationService.mCurrentLocation != null && LocationService.mCurrentLocation?.latitude != 0.0) {
                // Both coordinates are copied into the companion so a later refresh still has a
                // position if the service's location is cleared.
                MainActivity.lastLat = LocationService.mCurrentLocation!!.latitude
                MainActivity.lastLong = LocationService.mCurrentLocation!!.longitude
            }
            // Only the latitude is tested, so a stored position with latitude 0.0 is treated as
            // missing even when the longitude is set.
            if (lastLat != 0.0)
                getAddress(MainActivity.lastLat, MainActivity.lastLong)
            else
                MyApplication.errorAlert(
                    this,
                    "Location is not updating, please determine GPS is on and restart app",
                    "Location Issue"
                )

        }

        // Every card follows the same pattern: it opens OrdersActivity with an "orderType" extra
        // holding the status constant for that card.
        findViewById<CardView>(R.id.cardNewOrders).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.NEW_ORDERS)
            )
        }

        findViewById<CardView>(R.id.cardOrdersAccepted).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.ACCEPTED_ORDERS)
            )
        }
        findViewById<CardView>(R.id.cardOrdersInProgress).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.PROGRESS_ORDERS)
            )
        }
        findViewById<CardView>(R.id.cardOrdersInRoute).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.IN_ROUTE_ORDERS)
            )
        }
        findViewById<CardView>(R.id.cardOrdersArrived).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.ARRIVED_ORDERS)
            )
        }
        findViewById<CardView>(R.id.cardOrdersPerformed).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.PERFORMED_ORDERS)
            )
        }
        findViewById<CardView>(R.id.cardOrdersDelivered).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.DELIVERED_ORDERS)
            )
        }
        findViewById<CardView>(R.id.cardOrdersCompleted).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    OrdersActivity::class.java
                ).putExtra("orderType", AppConstants.COMPLETED_ORDERS)
            )
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The helper gets the result only after the base class has handled it, and only once
        // onCreate has built the helper.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionHelper != null)
            permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Other request codes are ignored, so only the location request starts tracking.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (requestCode == REQUEST_ACCESS_LOCATION) {

            val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
            // A partial wake lock keeps the CPU running while the screen is off, so location
            // updates can continue. It is not reference counted, so taking it again when the
            // activity is recreated still holds it once.
            wakeLock = wakeLock ?: pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:wakelock")
                .apply { setReferenceCounted(false) }
            // Because the lock is not reference counted, calling acquire again on a later grant
            // does not stack holds.
            wakeLock?.acquire()
            // Kept in the companion so logout can stop the service even from a different activity
            // instance.
            serviceIntent = Intent(this, LocationService::class.java)
            // From API 26 a service started this way must be run as a foreground service, so the
            // newer call is used there and the older call on earlier versions.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }

            // Registering after the start call lets the service call onFirstLocationFound on this
            // activity when its first fix arrives.
            LocationService.setLocationFound(this)
        }

    }

    /**
     * A denial by the user and a denial by the system both show the same alert.
     */
    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(
            this,
            "Please allow Location Permission from Settings",
            "Location Pe"
        )
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(
            this,
            "Please allow Location Permission from Settings",
            "Location Pe"
        )
    }

    /**
     * Individual grants need no action, because tracking starts only from the combined grant in
     * onPermissionGranted.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>, requestCode: Int) {

    }

    private fun showLogoutDialog() {
        alertDialog(this, "Are you sure to log out from app?", "Log Out")
    }

    /**
     * Yes clears all preferences, stops the location service if one was started, releases the wake
     * lock and opens the splash screen. No only closes the dialog.
     */
    private fun alertDialog(activity: Activity, msg: String, titile: String) {
        val altDialog = AlertDialog.Builder(activity)
        altDialog.setMessage(msg)
        altDialog.setTitle(titile)
        altDialog.setPositiveButton("Yes"
        ) { dialog, which ->
            dialog.dismiss()
            SharedPreferenceUtility.getInstance().clearSharedPreferences()
            serviceIntent?.let { stopService(it) }
            // A lock that is not reference counted is fully released by this single call, however
            // many times it was acquired.
            wakeLock?.release()

            // NEW_TASK together with CLEAR_TASK empties the back stack, so Back from the splash
            // screen cannot return to the dashboard.
            startActivity(Intent(this, SplashActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        altDialog.setNegativeButton("No"
        ) { dialog, which -> dialog.dismiss() }

        altDialog.create().show()
    }

    /**
     * The location service calls this through the listener registered in onPermissionGranted, so
     * the address fills in without a tap on refresh.
     */
    override fun onFirstLocationFound(location: Location) {
        getAddress(location.latitude, location.longitude)
    }


    /**
     * Sends a GET request with "latitude,longitude" added to the reverse-geocoding URL, so 12.5
     * and 77.25 become "12.5,77.25". It shows the formatted_address of the first result. A missing
     * results key, an empty array or a first result without that field leaves the address text
     * unchanged.
     */
    private fun getAddress(latitude : Double, longitude : Double){

        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Address", response)
                runOnUiThread {

                    try {

                        val jsonObject = JSONObject(response)
                        if (jsonObject.has("results")) {

                            val aResults = jsonObject.getJSONArray("results")
                            // The length check keeps getJSONObject(0) from throwing on an empty
                            // result list.
                            if (aResults != null && aResults.length() > 0) {
                                val firstResult = aResults.getJSONObject(0)
                                if (firstResult.has("formatted_address")) {
                                    val formattedAddress = firstResult.getString("formatted_address")
                                    findViewById<TextView>(R.id.txtAddress).text = formattedAddress
                                }
                            }
                        }

                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
            }
        })

        webServiceHandler.get(
            AppConstants.URL_REVERSE_GEO_ADDRESS+
                    "$latitude,$longitude&key=YOUR_API_KEY&sensor=true"
        )
    }

    override fun onResume() {
        super.onResume()
        // Runs on the first start and on every return to the foreground, so counts changed in
        // OrdersActivity show up when the user comes back.
        getDashboardData()
    }
}
