/*
 * Shows a list of orders for the client and patient named in the launching intent, fetched from a
 * web service, and lets the user filter them by patient name. `orderList` keeps every fetched
 * order, while `filteredOrderList` is the list the adapter actually displays. Each filter step
 * rebuilds the displayed list from `orderList`, notifies the adapter and swaps between the list
 * and a "no orders" message. `onCreate` reads the intent extras, binds the adapter, starts the
 * request and wires the search listeners. The response is parsed on the UI thread, and permission
 * results are forwarded to the shared helper.
 */
package com.app.phlebio.activity

import android.Manifest
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView

import com.app.phlebio.R
import com.app.phlebio.adapter.NewOrderAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import org.json.JSONException
import org.json.JSONObject

import okhttp3.FormBody

class NewOrdersActivity : AppCompatActivity() {
    lateinit var orderAdapter: NewOrderAdapter
    /**
     * Read from the intent in `onCreate` with a default of 1, then handed to the adapter.
     */
    var status:Int=0
    var orderList: ArrayList<Order> = ArrayList()
    /**
     * This same instance is passed to the adapter, so it is only ever cleared and refilled.
     * Assigning a new list would leave the adapter showing the old one.
     */
    var filteredOrderList: ArrayList<Order> = ArrayList()
    var clientId:String = "0"
    var patientId:String = "0"
    val REQUEST_WRITE_PERMISSION = 111
    companion object{
        /**
         * This field is shared by all instances; each onCreate replaces it and onDestroy drops it.
         */
        var permissionHelper: PermissionHelper? = null
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)
        findViewById<TextView>(R.id.txtClientName).text = intent.getStringExtra("name")
        permissionHelper = PermissionHelper(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_PERMISSION)
        // The `!!` throws if the intent lacks `clientId` or `patientId`, so both extras are
        // required to open this screen.
        clientId = intent.getStringExtra("clientId")!!
        patientId = intent.getStringExtra("patientId")!!
        status = intent.getIntExtra("status", 1)
        // The adapter keeps `filteredOrderList` by reference, so later changes show up once
        // `notifyDataSetChanged` is called.
        orderAdapter = NewOrderAdapter(this, R.layout.row_order, filteredOrderList, status)
        findViewById<ListView>(R.id.listOrders).adapter = orderAdapter
        // Tints the search icon, the query text and the hint white by reaching into the
        // SearchView's built-in child views.
        findViewById<SearchView>(R.id.imgSearch).findViewById<ImageView>(androidx.appcompat.R.id.search_button).setColorFilter(Color.WHITE)
        findViewById<SearchView>(R.id.imgSearch).findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setTextColor(resources.getColor(R.color.colorWhite))
        findViewById<SearchView>(R.id.imgSearch).findViewById<EditText>(androidx.appcompat.R.id.search_src_text).setHintTextColor(resources.getColor(R.color.colorWhite))
        setTitle()
        // The request is asynchronous, so the list starts empty and fills when the response
        // arrives.
        getOrders()
        setListeners()
    }

    private fun setListeners() {
        findViewById<ImageView>(R.id.imgBack).setOnClickListener { finish() }
        findViewById<SearchView>(R.id.imgSearch).setOnQueryTextListener(object : SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String): Boolean {
                // An empty submit leaves the current list as it is.
                if (!TextUtils.isEmpty(query)) {
                    filteredOrderList.clear()
                    val lowercaseQuery = query.toLowerCase()
                    // Case-insensitive substring match, e.g. the query "Ann" matches the patient
                    // name "Joanne". A null `patientName` throws here.
                    for (i in orderList.indices) {
                        if (orderList[i].patientName!!.toLowerCase().contains(lowercaseQuery)) {
                            filteredOrderList.add(orderList[i])
                        }
                    }
                    orderAdapter.notifyDataSetChanged()
                    if (filteredOrderList.size == 0) {
                        findViewById<ListView>(R.id.listOrders).visibility = View.GONE
                        findViewById<TextView>(R.id.txtNoOrders).visibility = View.VISIBLE
                    } else {
                        findViewById<ListView>(R.id.listOrders).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txtNoOrders).visibility = View.GONE
                    }
                }
                // Returning false lets the SearchView also run its default submit handling.
                return false
            }

            // Nothing is filtered while typing; filtering happens only on submit.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }

        })
        findViewById<SearchView>(R.id.imgSearch).setOnCloseListener(object : SearchView.OnCloseListener{
            override fun onClose(): Boolean {
                // Brings back the title that the search-click listener hides.
                findViewById<TextView>(R.id.txtTitle).visibility = View.VISIBLE
                filteredOrderList.clear()
                // Closing the search restores the full unfiltered list.
                filteredOrderList.addAll(orderList)
                orderAdapter.notifyDataSetChanged()
                if (filteredOrderList.size == 0) {
                    findViewById<ListView>(R.id.listOrders).visibility = View.GONE
                    findViewById<TextView>(R.id.txtNoOrders).visibility = View.VISIBLE
                } else {
                    findViewById<ListView>(R.id.listOrders).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.txtNoOrders).visibility = View.GONE
                }
                return false
            }

        })
        findViewById<SearchView>(R.id.imgSearch).setOnSearchClickListener { findViewById<TextView>(R.id.txtTitle).visibility = View.GONE }
    }

    private fun getOrders() {
        // Falls back to the given default when no user id has been stored.
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        // The key and value arrays are paired by index, so their order must match.
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(
                arrayOf("tech_id", "client_id", "patient_id"),
                arrayOf(userId, clientId, patientId))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                // Logs only the response length, not its body.
                Log.e("Orders", "response: " + response.length + " chars")
                // Parsing runs on the UI thread because it mutates the adapter's list and the
                // views.
                runOnUiThread(Runnable {
                    try {
                        val jsonObject = JSONObject(response)
                        // Compares the status with "OK" ignoring case; any other status shows the
                        // "no records" alert.
                        if (jsonObject.getString("status").equals("OK", true)) {
                            val orderArr = jsonObject.getJSONArray("Order_Details")
                            // Each array element becomes one `Order`. A missing or mistyped key
                            // throws `JSONException` and jumps to the catch block. When that
                            // happens, orders already added stay in `orderList` but are not copied
                            // to the displayed list, because the copy comes after the loop.
                            for (i in 0 until orderArr.length()) {
                                val orderData = orderArr.getJSONObject(i)
                                val order = Order()
                                // `order_id` is read as an int and stored as text, e.g. 42 becomes
                                // "42". `status` is handled the same way below.
                                order.orderId = orderData.getInt("order_id").toString()
                                order.orderCode = orderData.getString("order_code")
                                order.labTest = orderData.getString("labtestcode")
                                order.patientId = orderData.getString("patient_id")
                                order.patientName = orderData.getString("patient_name")
                                order.serviceDate = orderData.getString("service_date")
                                order.currentStatus = orderData.getString("statusname")
                                order.room = orderData.getString("room")
                                order.warningstatus = orderData.getInt("warningstatus")
                                // The address is always set to empty here, not taken from the
                                // response.
                                order.address = ""
                                order.drawtimepicture = orderData.getInt("drawtimepicture")
                                order.drawTime = orderData.getString("drawtime")
                                order.status = orderData.getInt("status").toString()
                                orderList.add(order)
                            }
                            // Appends rather than replaces, so the displayed list mirrors
                            // `orderList` only if it was empty before this call.
                            filteredOrderList.addAll(orderList)
                            orderAdapter.notifyDataSetChanged()
                            // Only the empty case changes visibility here; the non-empty case
                            // leaves the views as they are.
                            if (filteredOrderList.size == 0) {
                                findViewById<ListView>(R.id.listOrders).visibility = View.GONE
                                findViewById<TextView>(R.id.txtNoOrders).visibility = View.VISIBLE
                            }
                            setTitle()
                        } else {
                            MyApplication.errorAlert(this@NewOrdersActivity, "Sorry, You don't have any records Now", "Orders")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@NewOrdersActivity, "Sorry, You don't have any records Now", "Orders")
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_PATIENT_ORDERS, builder, true)
    }

    /**
     * Sets the fixed title text; it is called both in `onCreate` and after a successful load.
     */
    fun setTitle() {
        findViewById<TextView>(R.id.txtTitle).text = "Orders"
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the shared helper so it no longer references this activity once it is destroyed.
        permissionHelper = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards the result only when a helper is set, so a result arriving after `onDestroy` is
        // ignored.
        permissionHelper?.let { permissionHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults) }
    }
}
