/*
 * Shows one field order's details, fetched from the server by order id, and lets the technician
 * move that order to its next status. onCreate reads orderId and orderType from the intent, and
 * setStatus derives from orderType the one status code and spinner label on offer. getOrderDetails
 * posts the id, fills order and the screen on the UI thread, and the status dialog sends newStatus
 * with trimmed notes through changeStatus. On an "OK" reply the alert's button starts navigation
 * to order.address when the offered label is "Order In Route", or otherwise returns to
 * MainActivity in a cleared task. The dialog title and the navigation step read order, so they see
 * only what the details response has stored by then.
 */
package com.app.phlebio.activity

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.customviews.NestedListView
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import kotlinx.android.synthetic.main.activity_order_details.*

import org.json.JSONException
import org.json.JSONObject

class OrderDetailActivityBk : AppCompatActivity() {
    /**
     * Status code that changeStatus posts, set once by setStatus; it stays 0 when orderType
     * matches none of the constants.
     */
    var newStatus: Int =0
    /**
     * Filled field by field in getOrderDetails; until that response arrives it is a default Order,
     * so a dialog opened early shows the default orderCode.
     */
    var order = Order()
    var orderId = ""
    var orderType  = ""
    /**
     * Holds the "Select Status" placeholder at index 0 plus at most one label; setStatus appends,
     * and the spinner adapter wraps this same list.
     */
    var statusArrayList : ArrayList<String> = ArrayList()
    var currentStatus = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)

        // The !! throws if either extra is missing, so the launching code must always put both as
        // strings.
        orderId = intent.getStringExtra("orderId")!!
        orderType = intent.getStringExtra("orderType")!!
        setStatus()
        // Returns at once; the details arrive later through the listener set inside, so the views
        // are blank until then.
        getOrderDetails()

        btnStatus.setOnClickListener { showDialog() }
        imgBack.setOnClickListener { finish() }
    }

    /**
     * Picks the next status from orderType, e.g. IN_ROUTE_ORDERS gives newStatus 4 and the list
     * ["Select Status", "Order On Location"]. If nothing matches, only the placeholder exists, so
     * the update button always fails the spinner check. Being called once from onCreate keeps the
     * list from growing.
     */
    private fun setStatus() {
        statusArrayList.add("Select Status")
        if (orderType == AppConstants.NEW_ORDERS) {
            newStatus=2;
            statusArrayList.add("Confirm/Accepted")
        } else if (orderType == AppConstants.ACCEPTED_ORDERS) {
            newStatus=3;
            statusArrayList.add("Order In Progress")
        } else if (orderType == AppConstants.PROGRESS_ORDERS) {
            newStatus=3;
            statusArrayList.add("Order In Route")
        } else if (orderType == AppConstants.IN_ROUTE_ORDERS) {
            newStatus=4;
            statusArrayList.add("Order On Location")
        } else if (orderType == AppConstants.ARRIVED_ORDERS) {
            newStatus=5;
            statusArrayList.add("Order Performed")
        } else if (orderType == AppConstants.PERFORMED_ORDERS) {
            newStatus=6;
            statusArrayList.add("Order Delivered")
        } else if (orderType == AppConstants.DELIVERED_ORDERS) {
            newStatus=6;
            statusArrayList.add("Order Completed")
        }
    }

    /**
     * Builds a new dialog on every click of btnStatus, sized to the screen width minus 80 pixels,
     * e.g. 1080 becomes 1000, centred and as tall as its content.
     */
    private fun showDialog() {
        val wm =  windowManager
        val d = wm.defaultDisplay

        val point = Point()
        d.getSize(point)
        val x = point.x
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lWindowParams = WindowManager.LayoutParams()
        // Copies the window's current attributes first so only width, height and gravity change
        // when they are written back.
        lWindowParams.copyFrom(dialog.window!!.attributes)
        lWindowParams.width = x - 80 // Windows width
        lWindowParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        lWindowParams.gravity = Gravity.CENTER
        dialog.window!!.attributes = lWindowParams

        dialog.findViewById<TextView>(R.id.txtOrder).text = "Change the order status for #" + order.orderCode
        val etNotes = dialog.findViewById<EditText>(R.id.etNotes)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)
        val spStatus = dialog.findViewById<Spinner>(R.id.spinnerStatus)

        val adapter =  ArrayAdapter(this, android.R.layout.simple_spinner_item, statusArrayList)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spStatus.adapter = adapter

        btnCancel.setOnClickListener{dialog.dismiss()}
        // Checks the spinner before the notes; notes are trimmed, so spaces alone count as empty.
        // Either failure leaves the dialog open with a toast.
        btnUpdate.setOnClickListener {
            val notes = etNotes.text.toString()
            val reNotes = notes.trim()
            // Index 0 is the placeholder, so it counts as no status chosen.
            if (spStatus.selectedItemPosition < 1) {
                Toast.makeText(this@OrderDetailActivityBk, "Select status first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(reNotes)) {
                Toast.makeText(this@OrderDetailActivityBk, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog is handed on so it closes only when the server answers, not when the
            // request is sent.
            changeStatus(dialog,reNotes)
        }
        dialog.show()
    }

    /**
     * Posts tech_id from preferences (empty when none stored), orderId, newStatus and the notes;
     * the spinner choice itself is not sent, only newStatus. The dialog is dismissed first on any
     * reply, then the status must equal "OK" exactly, with case, unlike the details call.
     */
    private fun changeStatus(dialog: Dialog, notes: String) {
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val postParams = WebServiceHandler.createBuilder(arrayOf("tech_id", "order_id", "status", "statusnotes"),
                arrayOf(userId, orderId, newStatus.toString(), notes))
        val serviceHandler = WebServiceHandler(this@OrderDetailActivityBk)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", response)
                runOnUiThread {
                    dialog.dismiss()
                    try {
                        val rootObject = JSONObject(response)
                        val status = rootObject.getString("status")
                        if (status == "OK") {
                            MyApplication.singleActionWarningAlert(
                                this@OrderDetailActivityBk,
                                "Order Status Changed Successfully",
                                "Order Status",
                                "Ok",
                                R.drawable.ic_circle_success,
                                R.color.fancyColorSuccess,
                                object :FancyAlertDialog.FancyAlertDialogListener{
                                    override fun OnClick() {
                                        val address = order.address
                                        // The last list entry is the label setStatus chose, so
                                        // only PROGRESS_ORDERS reaches navigation.
                                        if (statusArrayList[statusArrayList.size - 1] == "Order In Route") {
                                            // An address shorter than five characters, or empty,
                                            // shows a toast and leaves this screen open.
                                            if (!TextUtils.isEmpty(address) && address.length >= 5) {
                                                // The google.navigation scheme with setPackage hands
                                                // the address to Google Maps for turn-by-turn
                                                // directions; this screen then finishes.
                                                val gmmIntentUri = Uri.parse("google.navigation:q=$address")
                                                val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                                                mapIntent.setPackage("com.google.android.apps.maps")
                                                startActivity(mapIntent)
                                                finish()
                                            } else {
                                                Toast.makeText(
                                                    this@OrderDetailActivityBk, "Could not get destination location", Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        } else {
                                            val intent =Intent(this@OrderDetailActivityBk, MainActivity::class.java)
                                            // These flags start MainActivity as the root of a
                                            // fresh task, so Back cannot return to this order.
                                            intent.addFlags(
                                                Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                        or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                                        or Intent.FLAG_ACTIVITY_NEW_TASK
                                            )
                                            startActivity(intent)
                                            finish()
                                        }
                                    }
                                })
                        } else {
                            // Any status other than "OK" ends here; a reply that is not JSON or
                            // lacks "status" reaches the catch below with the same alert.
                            MyApplication.errorAlert(this@OrderDetailActivityBk, "Couldn't change order status", "Order Status")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivityBk, "Couldn't change order status", "Order Status")
                    }
                }
            }
        })
        serviceHandler.post(AppConstants.URL_CHANGE_STATUS, postParams, true)
    }

    /**
     * Posts tech_id and order_id, accepts "OK" in any case, and fills in this order: Order_Details
     * into order plus setData, then Patient_details, Other_Information and Progress_Notes into
     * views. A missing section or key stops the run at that point.
     */
    private fun getOrderDetails() {
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val postParams = WebServiceHandler.createBuilder(arrayOf("tech_id", "order_id"),
                arrayOf(userId, orderId))
        val serviceHandler = WebServiceHandler(this@OrderDetailActivityBk)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("OrderDetail", "response: " + response.length + " chars")
                runOnUiThread {
                    try {
                        val rootObject = JSONObject(response)
                        val status = rootObject.getString("status")
                        if (status.equals("OK", ignoreCase = true)) {
                            // getString throws JSONException when a key is missing. That skips all
                            // later filling, including setData and every patient, other and
                            // progress field, and shows the alert.
                            val jsonOrderDetail = rootObject.getJSONObject("Order_Details")
                            order.orderId = jsonOrderDetail.getString("Order_id")
                            order.orderCode = jsonOrderDetail.getString("Order_code")
                            order.serviceDate = jsonOrderDetail.getString("Service_Date")
                            order.patientName = jsonOrderDetail.getString("Patient_name")
                            order.patientPhone = jsonOrderDetail.getString("Patient_Phone")
                            order.clientName = jsonOrderDetail.getString("Client_name")
                            order.address = jsonOrderDetail.getString("Address")
                            order.currentStatus = jsonOrderDetail.getString("current_status")
                            order.distance = jsonOrderDetail.getString("distance")
                            // This is kept apart from order.currentStatus: the order's status as
                            // the server numbers it.
                            currentStatus = jsonOrderDetail.getString("status")
                            setData()

                            val patientDetails = rootObject.getJSONObject("Patient_details")
                            // Each patient field is shown as its label alone when the server sends
                            // an empty value or null.
                            txtDOB.text = setNotNullText("Date of Birth: ", patientDetails.getString("Patient_dob"))
                            txtSSN.text = setNotNullText("SSN: ", patientDetails.getString("SSN"))
                            txtPrimeInsu.text = setNotNullText("Primary Insurance: ", patientDetails.getString("Primary_Insurance_name"))
                            txtPrimeInsuNumber.text = setNotNullText("Primary Insurance No.: ", patientDetails.getString("Primary_Insurance_id"))
                            txtSecInsu.text = setNotNullText("Secondary Insurance: ", patientDetails.getString("Secondary_Insurance_name"))
                            txtSecInsuNumber.text = setNotNullText("Secondary Insurance No.: ", patientDetails.getString("Secondary_Insurance_id"))
                            txtGender.text = setNotNullText("Gender: ", patientDetails.getString("Patient_Gender"))
                            txtFacility.text = setNotNullText("Facility: ", patientDetails.getString("Facility_Name"))


                            val otherInformation = rootObject.getJSONObject("Other_Information")
                            txtServices.text = setNotNullText("Services: ", otherInformation.getString("Service_name"))
                            txtDxCode.text = setNotNullText("Dx Code: ", otherInformation.getString("Dx_Code"))
                            txtTestTube.text = setNotNullText("Test Tube: ", otherInformation.getString("Test_Tube"))
                            txtServiceDate1.text = setNotNullText("Service Date: ", otherInformation.getString("Service_Date"))
                            txtFasting.text = setNotNullText("Fasting: ", otherInformation.getString("Fasting"))
                            // Notes is the only key read with optString, so a missing Notes shows
                            // "Notes: " instead of throwing and skipping the remaining fields.
                            txtNotes.text = setNotNullText("Notes: ", otherInformation.optString("Notes", ""))
                            txtLaboratory.text = setNotNullText("Laboratory: ", otherInformation.getString("Laboratory"))
                            txtLabTest.text = setNotNullText("Lab_Test: ", otherInformation.getString("Lab_Test"))
                            txtLabWarning.text = setNotNullText("Warning: ", otherInformation.getString("Warning"))
                            txtUrgency.text = setNotNullText("Urgency: ", otherInformation.getString("Urgency"))
                            txtCCInfo.text = setNotNullText("Results_CC_Info: ", otherInformation.getString("Results_CC_Information"))

                            val progressNotesObject = rootObject.getJSONObject("Progress_Notes")
                            setProgressNotes(progressNotesObject)
                        } else {
                            MyApplication.errorAlert(this@OrderDetailActivityBk, "Sorry, You don't have any records Now", "Orders")
                        }
                    } catch (e: JSONException) {
                        // Fields not yet filled are left as they were.
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivityBk, "Sorry, You don't have any records Now", "Orders")
                    }
                }
            }
        })
        serviceHandler.post(AppConstants.URL_GET_ORDER_DETAILS, postParams, true)
    }

    /**
     * Returns the prefix alone when value is empty or the text "null", which getString yields for
     * a JSON null; e.g. ("Gender: ", "null") gives "Gender: " and ("Gender: ", "F") gives "Gender:
     * F".
     */
    internal fun setNotNullText(prefix: String, value: String): String {
        return if (!TextUtils.isEmpty(value) && !value.equals("null")) {
            prefix + value
        } else prefix
    }

    /**
     * Walks the keys in the order keys() returns and keeps only notes with a real message. An
     * entry that is not an object, or lacks "date", throws and is skipped alone, since the catch
     * sits inside the loop. The title is the key's text before the first underscore, e.g.
     * "Arrived_2" becomes "Arrived".
     */
    internal fun setProgressNotes(rootProgressObject: JSONObject) {
        val keysItr: Iterator<String> = rootProgressObject.keys()
        val list: ArrayList<String> = ArrayList<String>()
        while (keysItr.hasNext()) {
            val key: String = keysItr.next()
            try {
                val note = rootProgressObject.getJSONObject(key)
                if (note.has("message") && !TextUtils.isEmpty(note.getString("message")) && !note.getString("message").equals("null")) {
                    // Entry format: title::message::date
                    list.add(key.split("_").get(0) + "::" + note.getString("message") + "::" + note.getString("date"))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        // The base adapter inflates row_progress_notes and writes the whole packed string into
        // txtCaption; getView then splits it on "::" and overwrites caption, message and date.
        val adapter: ArrayAdapter<String> = object : ArrayAdapter<String>(this@OrderDetailActivityBk, R.layout.row_progress_notes, R.id.txtCaption, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = super.getView(position, convertView, parent)
                val title = list.get(position).split("::")[0]
                val message = list.get(position).split("::")[1]
                val date = list.get(position).split("::")[2]
                val txtTitle: TextView  = view.findViewById<TextView>(R.id.txtCaption)
                val txtMessage: TextView = view.findViewById<TextView>(R.id.txtMessage)
                val txtDate: TextView = view.findViewById<TextView>(R.id.txtDate)
                txtTitle.text = title
                txtMessage.text = message
                txtDate.text = date
                return view
            }
        }
        // The list is looked up here rather than through the synthetic view properties, and its
        // adapter is replaced on each call.
        val nlProgressNotes: NestedListView = findViewById<NestedListView>(R.id.listProgressNotes)
        nlProgressNotes.setAdapter(adapter)
    }

    /**
     * Copies the header fields from order into the views, so it must run after order has been
     * filled from Order_Details.
     */
    internal fun setData() {
        txtOrderId.text = "#" + order.orderCode
        txtPatientName.text = order.patientName
        txtServiceDate.text = order.serviceDate
        txtAddress.text = order.address
        txtClientName.text = order.clientName
        txtPhone.text = order.patientPhone

        // ACTION_DIAL opens the dialer with the shown number, trimmed, without placing the call;
        // with no app to handle it, a toast appears. Each setData call sets a new listener in
        // place of the old one.
        txtPhone.setOnClickListener{
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data = Uri.parse("tel:" + txtPhone.text.toString().trim())
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@OrderDetailActivityBk, "Something is not Right", Toast.LENGTH_SHORT).show()
            }
        }


    }
}
