/*
 * Lists the patients of one client for the logged-in technician and opens a patient's orders when
 * a row is tapped. On creation it reads the client ID from the launching intent and fetches
 * rejection reasons. Only after those parse does it fetch the patient list, so both reason lists
 * are filled before the adapter receives them. Each patient row of the response becomes a Patient
 * in patientList, and the adapter is set once every row has parsed. Permission results are passed
 * on to the shared PermissionHelper.
 */
package com.app.phlebio.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.AdapterView

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.adapter.PatientAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Patient
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import kotlinx.android.synthetic.main.activity_patients.*

import org.json.JSONException
import org.json.JSONObject

class PatientsActivity : AppCompatActivity() {
    /**
     * Filled from the "clientID" intent extra in onCreate and sent as client_id when fetching
     * patients.
     */
    var clientID = ""
    /**
     * Row positions in listPatients match indexes here, because the adapter is built from this
     * same list; the click listener depends on that.
     */
    var patientList = ArrayList<Patient>()
    /**
     * Parallel to reasonIDList: entry i of both lists comes from the same JSON object, so they
     * stay the same length and order.
     */
    var reasonList = ArrayList<String>()
    var reasonIDList = ArrayList<String>()

    /**
     * Request code given to PermissionHelper; results carrying it come back through
     * onRequestPermissionsResult.
     */
    val REQUEST_WRITE_PERMISSION = 111

    /**
     * Shared across instances, replaced on every onCreate and dropped on onDestroy, so it holds the
     * helper of the most recently created screen.
     */
    companion object {
        var permissionHelper: PermissionHelper? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_patients)

        permissionHelper = PermissionHelper(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_WRITE_PERMISSION
        )

        // The !! throws if the activity is started without a "clientID" extra.
        clientID = intent.getStringExtra("clientID")!!

        // Starts the load chain: reasons first, then patients from inside the reasons callback.
        getReasons()

        // position indexes patientList directly; status must be numeric text, since toInt() throws
        // on anything else.
        listPatients.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id ->
                startActivity(
                    Intent(this@PatientsActivity, NewOrdersActivity::class.java)
                        .putExtra("name", patientList[position].patientName)
                        .putExtra("clientId", patientList[position].clientID)
                        .putExtra("patientId", patientList[position].patientID)
                        .putExtra("status", patientList[position].status.toInt())
                )
            }

        imgBack.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Posts the reason request; on an OK status it fills the two reason lists and then calls
     * getPatients, otherwise it shows an alert and no patient list is loaded.
     */
    private fun getReasons() {
        val params =
            WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("user"))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Reasons", response)
                // Parsing, list updates and alerts run on the UI thread whatever thread delivers
                // the response.
                runOnUiThread {
                    try {
                        val rootObject = JSONObject(response)
                        // A missing "status" key throws JSONException, which ends in the same
                        // alert as a non-OK status.
                        if (rootObject.getString("status") == "OK") {
                            val reasonArray = rootObject.getJSONArray("reasonlist")
                            for (i in 0 until reasonArray.length()) {
                                val reasonObject = reasonArray.getJSONObject(i)
                                // The numeric id is stored as text, e.g. id 3 becomes "3".
                                reasonIDList.add(reasonObject.getInt("id").toString())
                                reasonList.add(reasonObject.getString("reason"))
                            }
                            getPatients()
                        } else {
                            MyApplication.errorAlert(
                                this@PatientsActivity,
                                "Couldn't get reasons", "Reasons"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@PatientsActivity, "Couldn't get reasons", "Reasons")
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_REJECT_REASONS, params, true)
    }

    /**
     * Posts the technician's ID and this client's ID, fills the header counts, builds one Patient
     * per entry of "Order_Details" and then sets the adapter.
     */
    internal fun getPatients() {
        // Falls back to an empty tech_id when no user ID is stored.
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val params =
            WebServiceHandler.createBuilder(arrayOf("tech_id", "client_id"), arrayOf(techId, clientID))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                // Logs only the response length, not its content.
                Log.e("Patients", "response: " + response.length + " chars")
                runOnUiThread {
                    try {
                        val rootObject = JSONObject(response)
                        if (rootObject.getString("status") == "OK") {
                            textName.text = rootObject.getString("client_name")
                            txtTotal.text = rootObject.getInt("total_patients").toString()
                            txtCollected.text = rootObject.getInt("total_collectedpatient").toString()
                            val ordersArray = rootObject.getJSONArray("Order_Details")
                            for (i in 0 until ordersArray.length()) {
                                val patientObject = ordersArray.getJSONObject(i)
                                val patient = Patient()
                                // Takes the order code from the first order only; an empty
                                // "orderlist" throws JSONException and the alert is shown instead
                                // of the list.
                                patient.orderCode =
                                    patientObject.getJSONArray("orderlist").getJSONObject(0).getString("ordercode")

                                // Joins test names with commas, e.g. "CBC" and "Lipid" give
                                // "CBC,Lipid," before trimming.
                                var labTest = ""
                                for (j in 0 until patientObject.getJSONArray("labtest").length()) {
                                    labTest += patientObject.getJSONArray("labtest").getJSONObject(j)
                                        .getString("labtestname") + ","
                                }
                                // Drop the trailing separator, if any tests were listed
                                if (labTest.isNotEmpty()) {
                                    labTest = labTest.substring(0, labTest.length - 1)
                                }
                                patient.labTestCode = labTest

                                // The whole order list is kept as JSON text on the patient.
                                patient.ordersArray = patientObject.getJSONArray("orderlist").toString()
                                patient.orderID = patientObject.getInt("order_id")
                                patient.clientID = patientObject.getString("client_id")
                                patient.patientID = patientObject.getString("patient_id")
                                patient.patientName = patientObject.getString("patient_name")
                                patient.patientDob = patientObject.getString("patient_dob")
                                patient.totalOrders = patientObject.getString("total_orders")
                                patient.room = patientObject.getString("room")
                                patient.drawTimePicture = patientObject.getInt("drawtimepicture")
                                patient.drawTime = patientObject.getString("drawtime")
                                patient.warningStatus = patientObject.getInt("warningstatus")
                                patient.urgency = patientObject.getString("Urgency")
                                patient.status = patientObject.getString("status")
                                patient.statusName = patientObject.getString("status_name")

                                // Patients are appended in response order, which is the order the
                                // adapter shows them.
                                patientList.add(patient)
                            }
                            // Built only after every row parses; any missing key skips the adapter
                            // entirely and shows the alert.
                            listPatients.adapter = PatientAdapter(
                                this@PatientsActivity, R.layout.row_patient,
                                patientList, reasonIDList, reasonList
                            )
                        } else {
                            // The server's "message" is used when present, else the default text.
                            val message = rootObject.optString("message", "Couldn't get patient list")
                            MyApplication.errorAlert(
                                this@PatientsActivity,
                                message, "Patient List"
                            )
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@PatientsActivity, "Couldn't get patient list", "Patient List")
                    }
                }
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_PATIENTS, params, true)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Once cleared, onRequestPermissionsResult forwards nothing to the helper.
        permissionHelper = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper is shared and cleared in onDestroy, so it may be null here.
        if (permissionHelper != null) {
            permissionHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }


}
