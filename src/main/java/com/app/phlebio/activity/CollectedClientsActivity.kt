/*
 * Lists the clients returned by the collected-clients service for the signed-in user. onCreate
 * installs the layout through the drawer base, then calls getClients. getClients posts the stored
 * user id and, on the UI thread, parses the JSON reply into clientsArrayList and sets a new
 * adapter over it. A reply whose status is not OK hides the list, shows the empty text and raises
 * an alert. onResume marks this screen's drawer entry as checked and sets the toolbar title.
 */
package com.app.phlebio.activity

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.app.phlebio.R
import com.app.phlebio.adapter.CollectedRecyclerViewAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Clients
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject

class CollectedClientsActivity : DrawerBaseActivity(){
    var mAdapter: CollectedRecyclerViewAdapter? = null
    /**
     * Emptied at the start of each getClients call and refilled from the reply, so one instance
     * serves every load.
     */
    val clientsArrayList = ArrayList<Clients>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_collected_clients)
        // setContentView must run first, because the drawer base sets navigationView and txtTitle
        // there and onResume reads them.
        getClients()
    }
    fun getClients() {
        // Cleared before the request, so a refused reply leaves it empty and a successful one
        // never appends to an earlier load.
        clientsArrayList.clear()
        // Sends the stored user id under the tech_id key; if none is stored, the empty default is
        // sent.
        val formBody: FormBody.Builder = WebServiceHandler.createBuilder(arrayOf("tech_id"), arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")))

        val wsh = WebServiceHandler(this@CollectedClientsActivity)
        wsh.setServiceListener(object : WebServiceListener {

            override fun onResponse(response: String) {
                Log.e("CollctedClients", response)

                // View changes go through runOnUiThread, so the callback may arrive on any thread.
                runOnUiThread(Runnable {
                    try {
                        val jobj = JSONObject(response)
                        // A missing key here or in any client entry throws. The catch prints it and
                        // shows the same alert as a refused list.
                        if (jobj.getString("status") == "OK") {

                            // Totals are read but not used
                            jobj.getInt("total_clients")
                            jobj.getInt("total_stops")
                            jobj.getInt("total_orders")
                            val clientsJsonArray = jobj.getJSONArray("Client_Details")
                            val size = clientsJsonArray.length()
                            // Each array entry becomes one Clients; e.g. a Client_Details of three
                            // objects yields three rows, and an empty array yields a visible but
                            // empty list with the no-orders text hidden.
                            for (i in 0 until size) {
                                val client = clientsJsonArray.getJSONObject(i)
                                val mClient = Clients()

                                mClient.clientId = client.getString("client_id")
                                mClient.clientName = client.getString("client_name")
                                mClient.clientPhone = client.getString("client_phone")
                                mClient.address = client.getString("address")
                                mClient.distance = client.getString("distance")
                                mClient.statusName = client.getString("statusname")
                                mClient.status = client.getString("status")
                                mClient.totalOrders = client.getInt("Total_Orders")
                                mClient.totalCollected = client.getInt("Total_collected")
                                clientsArrayList.add(mClient)
                            }
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
                            findViewById<View>(R.id.txtNoOrders).visibility = View.GONE
                            // A new layout manager and adapter are set on each success rather than
                            // refreshing mAdapter.
                            findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this@CollectedClientsActivity)
                            mAdapter = CollectedRecyclerViewAdapter(this@CollectedClientsActivity, clientsArrayList)
                            findViewById<RecyclerView>(R.id.recyclerView).adapter = mAdapter

                        } else {

                            // The list was already cleared, so this notify makes an adapter from
                            // an earlier load show no rows.
                            if (mAdapter != null)
                                mAdapter?.notifyDataSetChanged()
                            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.GONE
                            findViewById<View>(R.id.txtNoOrders).visibility = View.VISIBLE
                            MyApplication.errorAlert(this@CollectedClientsActivity, "Couldn't get clients", "Collected Clients")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@CollectedClientsActivity, "Couldn't get clients", "Collected Clients")
                    }
                })

            }
        })
        wsh.post(AppConstants.URL_GET_COLLECTED_CLIENTS, formBody, true)


    }

    /**
     * Checking this screen's drawer item makes the drawer base's isChecked guard ignore a tap on
     * it while it is shown.
     */
    override fun onResume() {
        super.onResume()
        val item: MenuItem = navigationView.menu.findItem(R.id.action_collected)
        item.isChecked = true
        txtTitle.text = "Collected Clients"
    }


}
