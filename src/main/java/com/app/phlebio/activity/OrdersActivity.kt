/*
 * Shows one technician's orders for a single status, which is chosen by the "orderType" intent
 * extra. onCreate posts the stored user id and that status to the orders endpoint. The response is
 * parsed on the UI thread into orderList, then copied into filteredOrderList, the list the adapter
 * was built with, and the title shows the count. The search view rebuilds filteredOrderList from
 * orderList by patient name on submit and restores all of it on close. The list handed to the
 * adapter is only ever cleared and refilled, never reassigned, and each change is followed by
 * notifyDataSetChanged.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView

import com.app.phlebio.R
import com.app.phlebio.adapter.OrderAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import kotlinx.android.synthetic.main.activity_orders.*

import org.json.JSONException
import org.json.JSONObject

import okhttp3.FormBody

class OrdersActivity : AppCompatActivity() {
    companion object {
        /**
         * This is held in the companion object, so it is shared by all instances, replaced on each
         * onCreate and dropped on onDestroy.
         */
        var permissionHelper: PermissionHelper? = null
    }

    lateinit var orderAdapter: OrderAdapter
    /**
     * Every order parsed from the response, appended in getOrders; its size is the count shown in
     * the title, whatever the current filter.
     */
    var orderList = ArrayList<Order>()
    /**
     * The subset currently displayed; it is either all of orderList or the patient-name matches of
     * the last submitted query.
     */
    var filteredOrderList = ArrayList<Order>()
    /**
     * Replaced in onCreate by the intent extra; the !! there throws if the extra is absent.
     */
    var orderType = "0"
    val REQUEST_WRITE_PERMISSION = 111

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_orders)

        //Storage permission helper
        permissionHelper = PermissionHelper(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_PERMISSION)

        //Initialise globals
        orderType = intent.getStringExtra("orderType")!!
        // Runs after orderType is read, because the adapter receives it; filteredOrderList is
        // still empty at this point.
        orderAdapter = OrderAdapter(this, R.layout.row_order, filteredOrderList, orderType)
        listOrders.adapter = orderAdapter

        //Customising searchview
        imgSearch.findViewById<ImageView>(R.id.search_button).setColorFilter(Color.WHITE)
        val searchEditText = imgSearch.findViewById<EditText>(R.id.search_src_text)
        searchEditText.setTextColor(resources.getColor(R.color.colorWhite))
        searchEditText.setHintTextColor(resources.getColor(R.color.colorWhite))

        // Runs before any data arrives, so the title first shows a zero count, e.g. "New
        // Orders(0)", until the response calls setTitle again.
        setTitle()
        getOrders()
        setListeners()
    }

    private fun setListeners() {
        imgBack.setOnClickListener {
            finish()
        }

        imgSearch.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                // An empty query changes nothing, so the previous filter stays on screen.
                if (!TextUtils.isEmpty(query)) {
                    filteredOrderList.clear()
                    val lowercaseQuery = query.toLowerCase()
                    for (i in orderList.indices) {
                        // Both sides are lowercased, so the query "ann" matches the name "Joanne
                        // Smith". Orders built in getOrders get patientName from getString, so the
                        // !! holds for them.
                        if (orderList[i].patientName!!.toLowerCase().contains(lowercaseQuery)) {
                            filteredOrderList.add(orderList[i])
                        }
                    }

                    orderAdapter.notifyDataSetChanged()

                    if (filteredOrderList.size == 0) {
                        listOrders.visibility = View.GONE
                        txtNoOrders.visibility = View.VISIBLE
                    } else {
                        listOrders.visibility = View.VISIBLE
                        txtNoOrders.visibility = View.GONE
                    }
                }
                // Returning false tells SearchView the query was not fully handled, so its default
                // submit action also runs.
                return false;
            }

            // Filtering happens only on submit, not while typing.
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
        })

        // Closing the search restores the full order list and brings the title back, since opening
        // the search hid it.
        imgSearch.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                txtTitle.visibility = View.VISIBLE
                filteredOrderList.clear()
                filteredOrderList.addAll(orderList)
                orderAdapter.notifyDataSetChanged()

                if (filteredOrderList.size == 0) {
                    listOrders.visibility = View.GONE
                    txtNoOrders.visibility = View.VISIBLE
                } else {
                    listOrders.visibility = View.VISIBLE
                    txtNoOrders.visibility = View.GONE
                }
                return false
            }
        })

        // Hides the title while the search field is expanded to make room for it.
        imgSearch.setOnSearchClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                txtTitle.visibility = View.GONE
            }
        })
    }

    private fun getOrders() {
        // Falls back to an empty id when no user id is stored.
        var tech_id = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "");

        // Field names and values are paired by position: tech_id gets the stored id and status
        // gets orderType.
        val builder: FormBody.Builder = WebServiceHandler.createBuilder(arrayOf("tech_id", "status"), arrayOf(tech_id, orderType))

        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Orders", "response: " + response.length + " chars")
                // All view and list changes happen inside this Runnable, on the UI thread.
                runOnUiThread(Runnable {
                    try {
                        val jsonObject = JSONObject(response)
                        // The status check ignores case, so "ok" also passes; any other status
                        // shows the alert and leaves the list untouched.
                        if (jsonObject.getString("status").equals("OK", true)) {
                            val orderDetails = jsonObject.getJSONArray("Order_Details")
                            for (i in 0 until orderDetails.length()) {
                                val orderJsonObject = orderDetails.getJSONObject(i)

                                val order = Order()
                                order.orderId = orderJsonObject.getString("Order_id")
                                order.orderCode = orderJsonObject.getString("Order_code")
                                order.serviceDate = orderJsonObject.getString("Service_Date")
                                order.patientName = orderJsonObject.getString("Patient_name")
                                order.patientPhone = orderJsonObject.getString("Patient_phone")
                                order.clientName = orderJsonObject.getString("Client_name")
                                order.address = orderJsonObject.getString("Address")
                                // Only current_status is optional and falls back to "N/A". A
                                // missing required field throws JSONException. Orders parsed
                                // before it stay in orderList, but the filtered list and title are
                                // not updated; the catch shows the alert.
                                order.currentStatus = orderJsonObject.optString("current_status", "N/A")
                                order.distance = orderJsonObject.getString("distance")
                                // The numeric status is read as an int and stored as text; a
                                // non-numeric value throws JSONException and ends up in the catch
                                // below.
                                order.status = orderJsonObject.getInt("status").toString()

                                orderList.add(order)
                            }
                            // The displayed list is filled only after the whole loop succeeds, so
                            // a parse failure partway through leaves the screen empty.
                            filteredOrderList.addAll(orderList)
                            orderAdapter.notifyDataSetChanged()

                            //No orders
                            if (filteredOrderList.size == 0) {
                                listOrders.visibility = View.GONE
                                txtNoOrders.visibility = View.VISIBLE
                            }
                            setTitle()
                        } else {
                            MyApplication.errorAlert(this@OrdersActivity, "Sorry, You don't have any records Now", "Orders")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrdersActivity, "Sorry, You don't have any records Now", "Orders")
                    }
                })
            }
        })
        // The listener is attached before the post, so it is in place for the response.
        webServiceHandler.post(AppConstants.URL_GET_ORDERS, builder, true)
    }

    /**
     * Maps orderType to a label plus the size of orderList. An unmatched type leaves the title as
     * it was.
     */
    fun setTitle() {
        if (orderType == AppConstants.NEW_ORDERS) {
            txtTitle.text = "New Orders(" + orderList.size + ")"
        } else if (orderType == AppConstants.ACCEPTED_ORDERS) {
            txtTitle.text = "Accepted(" + orderList.size + ")"
        } else if (orderType == AppConstants.PROGRESS_ORDERS) {
            txtTitle.text = "In Progress(" + orderList.size + ")"
        } else if (orderType == AppConstants.IN_ROUTE_ORDERS) {
            txtTitle.text = "In Route(" + orderList.size + ")"
        } else if (orderType == AppConstants.ARRIVED_ORDERS) {
            txtTitle.text = "Arrived(" + orderList.size + ")"
        } else if (orderType == AppConstants.PERFORMED_ORDERS) {
            txtTitle.text = "Performed(" + orderList.size + ")"
        } else if (orderType == AppConstants.DELIVERED_ORDERS) {
            txtTitle.text = "Delivered(" + orderList.size + ")"
        } else if (orderType == AppConstants.COMPLETED_ORDERS) {
            txtTitle.text = "Completed(" + orderList.size + ")"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Because the helper lives in the companion object, destroying any instance clears it for
        // all instances.
        permissionHelper = null
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results are forwarded only while a helper exists; after onDestroy they reach only the
        // superclass.
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
