/*
 * Shows nearby supply hubs on a Google map. onCreate starts the MapView and loads the map
 * asynchronously. Once the map is ready, its UI settings are applied and the hub request is
 * posted, so `map` is always assigned before any response can use it. The response is parsed on
 * the UI thread into hubList, then setMarkers draws a green marker for the current location and a
 * red one per hub. The remaining lifecycle callbacks pass their events on to the MapView.
 */
package com.app.phlebio.activity

import android.os.Bundle
import android.util.Log

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.model.SupplyHub
import com.app.phlebio.service.NewLocationService
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions

import org.json.JSONException
import org.json.JSONObject

class SupplyMapActivity : DrawerBaseActivity() {
    /**
     * Filled only by the response handler in getNearbyHubs and read by setMarkers, where each
     * entry becomes one red marker.
     */
    var hubList: ArrayList<SupplyHub> = arrayListOf()

    /**
     * Set inside the getMapAsync callback; every later use depends on the hub request being sent
     * from that callback.
     */
    lateinit var map: GoogleMap
    var savedInstanceState: Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_supply_map)
        this.savedInstanceState = savedInstanceState

        initAndLoadMap(savedInstanceState)
    }

    private fun initAndLoadMap(savedInstanceState: Bundle?) {
        // The MapView is created with the saved state and resumed at once, so it is live before
        // getMapAsync is called.
        findViewById<MapView>(R.id.mapView).onCreate(savedInstanceState)
        findViewById<MapView>(R.id.mapView).onResume()

        //Getting Google Maps
        MapsInitializer.initialize(this)
        findViewById<MapView>(R.id.mapView).getMapAsync { googleMap ->
            map = googleMap
            if (map != null) {
                val settings = map.uiSettings
                settings.isMapToolbarEnabled = false
                settings.isZoomControlsEnabled = true
                settings.isMyLocationButtonEnabled = false
                settings.isZoomGesturesEnabled = true
                settings.isCompassEnabled = false

                // Turns on the my-location layer while its button stays hidden; this call requires
                // location permission to have been granted.
                map.isMyLocationEnabled = true
                // Hubs are requested only here, after the map exists, so markers always have a map
                // to go on.
                getNearbyHubs()
            }
        }
    }

    private fun getNearbyHubs() {
        val builder = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("user"))

        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Nearby", response)
                // Parsing and marker drawing are posted to the UI thread, because map calls must
                // run there.
                runOnUiThread {
                    try {
                        val jsonObject = JSONObject(response)
                        // Only a status of "OK" adds hubs, and any other status shows an alert. A
                        // missing key throws JSONException, which is caught below; hubs parsed
                        // before that point stay in hubList, but setMarkers is not called.
                        if (jsonObject.getString("status") == "OK") {
                            val jsonArray = jsonObject.getJSONArray("servicehubdetails")
                            for (i in 0 until jsonArray.length()) {
                                val jsonObject1 = jsonArray.getJSONObject(i)
                                val hub = SupplyHub()
                                hub.servicehubname = jsonObject1.getString("servicehubname")
                                hub.address = jsonObject1.getString("address")
                                hub.latitude = jsonObject1.getDouble("latitude")
                                hub.longitude = jsonObject1.getDouble("longitude")
                                hubList.add(hub)
                            }
                            setMarkers()
                        } else {
                            MyApplication.errorAlert(this@SupplyMapActivity, "Couldn't get nearby hubs", "Nearby Hubs")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@SupplyMapActivity, "Couldn't get nearby hubs", "Nearby Hubs")
                    }
                }
            }

        })

        handler.post(AppConstants.URL_GET_SUPPLY_HUBS, builder, true)
    }

    /**
     * Draws markers from the last known location and from hubList, and moves the camera to the
     * first hub.
     */
    fun setMarkers() {
        //Current Location
        if (NewLocationService.mCurrentLocation != null && NewLocationService.mCurrentLocation!!.latitude != 0.0) {
            val latitude = NewLocationService.mCurrentLocation!!.latitude
            val longitude = NewLocationService.mCurrentLocation!!.longitude
            map.addMarker(MarkerOptions().position(LatLng(latitude, longitude)).title("You are here").icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN))).showInfoWindow()
        }

        for (i in hubList.indices) {
            map.addMarker(MarkerOptions().position(LatLng(hubList[i].latitude, hubList[i].longitude)).title(hubList[i].servicehubname).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)))
            // The camera goes only to the first hub, at zoom 8; with an empty list the camera is
            // not moved.
            if (i == 0) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(hubList[0].latitude, hubList[0].longitude), 8f))
            }
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mapView).onResume()
        // Sets the shared drawer title and checks this screen's menu item each time the screen
        // returns to the foreground.
        txtTitle.text = "Supply Hubs Nearby"
        navigationView.menu.findItem(R.id.action_hubs).isChecked = true
    }

    // The map view follows the screen's lifecycle, as MapView requires.
    override fun onPause() {
        findViewById<MapView>(R.id.mapView).onPause()
        super.onPause()
    }

    override fun onDestroy() {
        findViewById<MapView>(R.id.mapView).onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<MapView>(R.id.mapView).onLowMemory()
    }
}
