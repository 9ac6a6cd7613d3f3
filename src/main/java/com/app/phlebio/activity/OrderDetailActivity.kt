/*
 * Shows one order's details to the signed-in user and lets them mark it collected or rejected, or
 * fetch its print file. onCreate reads orderId and status from the intent, decides which action
 * buttons show, and starts a chain: getReasons posts for the reason list and, only on an OK reply,
 * calls getOrderDetails. getOrderDetails fills the shared order object, barsList, the text views
 * and the progress notes list. The collect and reject buttons open showDialog, whose update button
 * checks the form and hands it to changeStatus, and an OK reply there finishes the activity. The
 * print button goes through the shared permissionHelper; a grant leads to getFile, which asks the
 * server for a link and passes it to Utils.downloadFile.
 */
package com.app.phlebio.activity

import android.Manifest
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.ActivityNotFoundException
import android.content.Context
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.adapter.OrderPrintBarsAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.NestedListView
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.helper.Utils
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import java.util.ArrayList
import java.util.Calendar

import okhttp3.FormBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements PermissionHelper.PermissionCallback so the helper built in onCreate can report the
 * storage permission outcome back here. Of these callbacks, only onPermissionGranted leads on to a
 * download.
 */
class OrderDetailActivity : AppCompatActivity(), PermissionHelper.PermissionCallback {
    /**
     * Picker state holding the last picked or the current date and time. mMonth is kept 1-based,
     * so it is shifted down by one when handed to DatePickerDialog and up by one when read back
     * from it.
     */
    private var mYear = 0
    private var mMonth = 0
    private var mDay = 0
    private var mHour = 0
    private var mMinute = 0
    private var c: Calendar? = null
    /**
     * Set by changeStatus only to choose the endpoint: 1 for a reject and 4 otherwise. It is not
     * one of the posted form fields.
     */
    var newStatus = 0
    /**
     * Whether a date and a time were picked in the open dialog; showDialog clears both.
     */
    private var isDateSelected = false
    private var isTimeSelected = false

    /**
     * The status extra from the intent. It decides which action buttons show and whether a collect
     * must also carry draw locality, date and time.
     */
    var status = 0
    var order = Order()
    /**
     * Required intent extra; every request in this activity except getReasons posts it as
     * order_id.
     */
    var orderId = ""
    var statusArrayList = ArrayList<String>()
    /**
     * Filled by getOrderDetails from Order_Details.status and posted back as the status field by
     * changeStatus. Until the details load it holds an empty string.
     */
    var currentStatus = ""
    /**
     * Context handed to the date and time picker dialogs; it is the activity itself.
     */
    private var ctx: Context = this@OrderDetailActivity

    /**
     * Parallel lists filled by getReasons, where index i of reasonIDList holds the id for
     * reasonList[i].
     */
    var reasonList = ArrayList<String>()
    var reasonIDList = ArrayList<String>()

    /**
     * Lab tests parsed by getOrderDetails, one Order per test, and shown through
     * OrderPrintBarsAdapter.
     */
    var barsList = ArrayList<Order>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_details)
        // The helper asks for write storage under REQUEST_WRITE_PERMISSION. It is stored in the
        // companion so the print button and onRequestPermissionsResult can reach it.
        permissionHelper = PermissionHelper(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_WRITE_PERMISSION
        )
        // Seeds the pickers with the current date and time, so they open on now until the user
        // picks a value.
        mYear = Calendar.getInstance()[Calendar.YEAR]
        mMonth = Calendar.getInstance()[Calendar.MONTH] + 1
        mDay = Calendar.getInstance()[Calendar.DAY_OF_MONTH]
        mHour = Calendar.getInstance()[Calendar.HOUR_OF_DAY]
        mMinute = Calendar.getInstance()[Calendar.MINUTE]
        // The !! makes a missing orderId extra throw a NullPointerException inside onCreate.
        orderId = intent.getStringExtra("orderId")!!
        status = intent.getIntExtra("status", 0)
        // Starts the load chain. Order details are requested only after the reasons reply comes
        // back OK.
        getReasons()

        val btnStatus = findViewById<Button>(R.id.btnStatus)
        btnStatus.visibility = View.GONE
        // Status 4 hides both actions, status 3 shows both, and any other value shows only reject.
        if (status == 4) {
            val layoutCollect = findViewById<LinearLayout>(R.id.layoutCollect)
            layoutCollect.visibility = View.GONE
            val layoutReject = findViewById<LinearLayout>(R.id.layoutReject)
            layoutReject.visibility = View.GONE
        } else if (status == 3) {
            val layoutCollect = findViewById<LinearLayout>(R.id.layoutCollect)
            layoutCollect.visibility = View.VISIBLE
            val layoutReject = findViewById<LinearLayout>(R.id.layoutReject)
            layoutReject.visibility = View.VISIBLE
        } else {
            val layoutCollect = findViewById<LinearLayout>(R.id.layoutCollect)
            layoutCollect.visibility = View.GONE
            val layoutReject = findViewById<LinearLayout>(R.id.layoutReject)
            layoutReject.visibility = View.VISIBLE
        }
        val layoutCollectBtn = findViewById<LinearLayout>(R.id.layoutCollect)
        // Both listeners are set whatever the status. A GONE layout takes no clicks, so only the
        // visible actions can open the dialog.
        layoutCollectBtn.setOnClickListener { showDialog("collect") }
        val layoutRejectBtn = findViewById<LinearLayout>(R.id.layoutReject)
        layoutRejectBtn.setOnClickListener { showDialog("reject") }

        val imgBack = findViewById<ImageView>(R.id.imgBack)
        imgBack.setOnClickListener { finish() }

        val layoutPrintBtn = findViewById<LinearLayout>(R.id.layoutPrint)
        // Printing needs write storage first. The download itself starts in onPermissionGranted,
        // not here.
        layoutPrintBtn.setOnClickListener {
            if (permissionHelper != null) {
                permissionHelper?.request(this@OrderDetailActivity)
            }
        }
        val layoutmessageBtn = findViewById<LinearLayout>(R.id.layoutMessage)
        layoutmessageBtn.setOnClickListener {
            // order.orderCode is read at click time, so it carries whatever getOrderDetails has
            // filled by then.
            startActivity(Intent(this@OrderDetailActivity, OrderSubjectsActivity::class.java).putExtra("orderId", orderId).putExtra("orderCode", order.orderCode))
        }
    }

    /**
     * Posts a fixed user parameter to the reject reasons URL and fills the two reason lists. On an
     * OK status it goes on to getOrderDetails. A non-OK status or bad JSON shows an alert and ends
     * the chain, so the order details are never requested.
     */
    private fun getReasons() {
        val urlParameters = WebServiceHandler.createBuilder(
                arrayOf("user"),
                arrayOf("user")
        )
        val webServiceHandler = WebServiceHandler(this@OrderDetailActivity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Reasons", response)
                // Parsing happens inside runOnUiThread because getOrderDetails and the alerts go
                // on to touch views.
                runOnUiThread {
                    try {
                        val rootObject = JSONObject(response)
                        if (rootObject.getString("status") == "OK") {
                            val rootArray = rootObject.getJSONArray("reasonlist")
                            var i = 0
                            val len = rootArray.length()
                            while (i < len) {
                                val reasonObject = rootArray.getJSONObject(i)
                                // Ids are stored as text, so an id of 12 becomes "12" next to its
                                // reason string.
                                reasonIDList.add(reasonObject.getInt("id").toString() + "")
                                reasonList.add(reasonObject.getString("reason"))
                                i++
                            }
                            getOrderDetails()
                        } else MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                "Couldn't get reasons",
                                "Reasons"
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivity, "Couldn't get reasons", "Reasons")
                    }
                }
            }
        })
        webServiceHandler.post(
                AppConstants.URL_GET_REJECT_REASONS,
                urlParameters,
                true
        )
    }

    /**
     * Builds a fresh dialog on each open. type is either collect or reject; it sets the title,
     * decides whether the draw section shows and, through changeStatus, which endpoint is used.
     */
    private fun showDialog(type: String) {
        val windowService = getWindowManager()
        val display = windowService.getDefaultDisplay()
        val point = Point()
        display.getSize(point)
        var scrWidth = point.x
        val dialog = Dialog(this@OrderDetailActivity)
        isDateSelected = false
        isTimeSelected = false
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        dialog.getWindow()?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))


        // Set up the window layout parameters for new window.
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.getWindow()!!.getAttributes())
        // The dialog is made 80 pixels narrower than the display and centred, with its height
        // fitting its content. For example, a 1080-pixel-wide screen gives a 1000-pixel dialog.
        scrWidth -= 80
        layoutParams.width = scrWidth
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        dialog.getWindow()!!.setAttributes(layoutParams)

        val txtOrder = dialog.findViewById<TextView>(R.id.txtOrder)
        // Uses order.orderCode as loaded so far.
        txtOrder.text = "Change the order status for #" + order.orderCode

        val etNote = dialog.findViewById<EditText>(R.id.etNotes)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)
        val spinnerLocality = dialog.findViewById<Spinner>(R.id.spinnerLocality)
        val etOther = dialog.findViewById<EditText>(R.id.etOther)
        val layoutDraw = dialog.findViewById<LinearLayout>(R.id.layoutDraw)
        val etDrawDate = dialog.findViewById<EditText>(R.id.etDrawDate)
        val etDrawTime = dialog.findViewById<EditText>(R.id.etDrawTime)
        val txtStatusReason = dialog.findViewById<TextView>(R.id.txtStatusReason)
        if (type == "collect") txtStatusReason.text = "Collect Specimens"

        val spinnerStatus = dialog.findViewById<Spinner>(R.id.spinnerStatus)

        val txtStatus = dialog.findViewById<TextView>(R.id.txtStatus)
        // The status spinner and its label are always hidden; the new status comes from type
        // instead.
        txtStatus.visibility = View.GONE

        spinnerStatus.visibility = View.GONE

        btnCancel.setOnClickListener { dialog.dismiss() }
        etDrawDate.setOnClickListener { show_Datepicker(etDrawDate) }
        etDrawTime.setOnClickListener { show_Timepicker(etDrawTime) }
        // The draw date, time and locality inputs show only for collect.
        if (type != "reject") layoutDraw.visibility = View.VISIBLE else layoutDraw.visibility = View.GONE
        spinnerLocality.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Spinner position 5 reveals etOther. Any other position hides it and clears its
                // text, so otherNotes is empty unless position 5 is the current choice.
                if (position == 5) etOther.visibility = View.VISIBLE else {
                    etOther.visibility = View.GONE
                    etOther.text.clear()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        btnUpdate.setOnClickListener {
            // Notes are trimmed, so whitespace-only notes count as empty. The other field is sent
            // untrimmed.
            val reasonNotes = etNote.text.toString().trim()
            val otherNotes = etOther.text.toString()
            var drawLocality = ""
            // Extra checks apply only to a collect on a status 3 order, in this order: a locality
            // other than position 0, then text in the other field when position 5 is chosen, then
            // both a date and a time picked. The first failing check shows a toast and leaves the
            // dialog open.
            if (status == 3 && type != "reject") {
                drawLocality = spinnerLocality.selectedItem.toString()
                if (spinnerLocality.selectedItemPosition == 0) {
                    Toast.makeText(this@OrderDetailActivity, "Select draw locality first", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                } else if (spinnerLocality.selectedItemPosition == 5 && TextUtils.isEmpty(otherNotes)) {
                    Toast.makeText(this@OrderDetailActivity, "Please fill other field", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                } else if (!isDateSelected || !isTimeSelected) {
                    Toast.makeText(this@OrderDetailActivity, "Please select date and time", Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
            }
            // Notes are required for both actions. This check runs last, after any collect checks
            // have passed.
            if (TextUtils.isEmpty(reasonNotes)) {
                Toast.makeText(this@OrderDetailActivity, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The dialog is passed on so it is dismissed only once the server accepts the change.
            changeStatus(dialog, reasonNotes, otherNotes, drawLocality, etDrawDate, etDrawTime, type)
        }
        dialog.show()
    }

    /**
     * Posts the change, and on an OK status dismisses the dialog and finishes the activity.
     * Otherwise it shows the server's message, or an empty string when there is none, and the
     * dialog stays open.
     */
    private fun changeStatus(dialog: Dialog, notes: String, otherNotes: String, drawLocality: String, etDrawDate: EditText, etDrawTime: EditText, type: String) {
        newStatus = if (type == "reject") {
            1
        } else {
            4
        }
        val userId: String = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        // Base form: the stored user id, orderId, currentStatus and the notes. This is what a
        // reject sends.
        var urlParameters: FormBody.Builder = WebServiceHandler.createBuilder(
                arrayOf("tech_id", "order_id", "status", "statusnotes"),
                arrayOf(userId, orderId, currentStatus, notes)
        )
        // A collect on a status 3 order replaces the builder with one that also carries locality,
        // the other text and drawdate. drawdate is the date and time fields joined by a space, so
        // YYYY-03-07 and 09:05 give YYYY-03-07 09:05.
        if (status == 3 && type != "reject") {
            val drawDate = etDrawDate.text.toString() + " " + etDrawTime.text.toString()
            urlParameters = WebServiceHandler.createBuilder(
                    arrayOf(
                            "tech_id", "order_id", "status", "statusnotes",
                            "draw_locality", "other_data", "drawdate"
                    ),
                    arrayOf(
                            userId, orderId, currentStatus, notes,
                            drawLocality, otherNotes, drawDate
                    )
            )
        }
        val webServiceHandler = WebServiceHandler(this@OrderDetailActivity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", response)
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("status") == "OK") {
                            dialog.dismiss()
                            finish()
                        } else MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                json.optString("message"),
                                "Status"
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivity, "Couldn't change order status", "Status")
                    }
                }
            }
        })
        // newStatus picks the endpoint: 4 goes to the collected URL and 1 to the rejected URL.
        if (newStatus == 4) {
            webServiceHandler.post(
                    AppConstants.URL_CHANGE_STATUS_COLLECTED,
                    urlParameters,
                    true
            )
        } else {
            webServiceHandler.post(
                    AppConstants.URL_CHANGE_ORDER_STATUS_REJECTED,
                    urlParameters,
                    true
            )
        }
    }

    /**
     * Requests the full order for orderId with the stored user id. It fills the screen in a fixed
     * order: order header fields, lab test bars, setData, patient details, other information, then
     * progress notes.
     */
    fun getOrderDetails() {
        val userId: String = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val urlParameters = WebServiceHandler.createBuilder(
                arrayOf("tech_id", "order_id"),
                arrayOf(userId, orderId)
        )
        val webServiceHandler = WebServiceHandler(this@OrderDetailActivity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("OrderDetail", "response: " + response.length + " chars")
                runOnUiThread {
                    // getString throws when a key is missing; the catch then stops filling, so
                    // views after the missing key keep their layout text, and shows the alert.
                    try {
                        val json = JSONObject(response)
                        // Unlike the other replies in this activity, this status check ignores
                        // case, so ok or Ok also pass.
                        if (json.getString("status").equals("OK", ignoreCase = true)) {
                            val objOrderDetail = json.getJSONObject("Order_Details")
                            order.orderId = objOrderDetail.getString("Order_id")
                            order.orderCode = objOrderDetail.getString("Order_code")
                            order.serviceDate = objOrderDetail.getString("Service_Date")
                            order.patientName = objOrderDetail.getString("Patient_name")
                            order.patientPhone = objOrderDetail.getString("Patient_Phone")
                            order.clientName = objOrderDetail.getString("Client_name")
                            order.address = objOrderDetail.getString("Address")
                            order.currentStatus = objOrderDetail.getString("current_status")
                            order.distance = objOrderDetail.getString("distance")
                            // Kept in currentStatus as well as in order, since changeStatus posts
                            // it back.
                            currentStatus = objOrderDetail.getString("status")

                            // Each lab test becomes an Order whose clientName, zplURL and
                            // primeInsuranceId carry the test's name, file link and id. Entries
                            // are appended to barsList.
                            val labtestArray: JSONArray = json.getJSONArray("Lab_test")
                            var i = 0
                            val len = labtestArray.length()
                            while (i < len) {
                                val labtestObject = labtestArray.getJSONObject(i)
                                val orderBar = Order()
                                orderBar.clientName = labtestObject.getString("labtest_name")
                                orderBar.zplURL = labtestObject.getString("labtest_zplfilelink")
                                orderBar.orderId = orderId
                                orderBar.primeInsuranceId = labtestObject.getString("labtest_id")
                                barsList.add(orderBar)
                                i++
                            }
                            val lstPrintBars = findViewById<NestedListView>(R.id.listBars)
                            lstPrintBars.adapter = OrderPrintBarsAdapter(
                                    this@OrderDetailActivity,
                                    R.layout.row_print_bars,
                                    barsList
                            )
                            // Runs before the patient details are parsed, so the header is filled
                            // even if a later key is missing.
                            setData()

                            val objPatientDetail = json.getJSONObject("Patient_details")
                            val txtDOB = findViewById<TextView>(R.id.txtDOB)
                            txtDOB.text = setNotNullText("Date of Birth: ", objPatientDetail.getString("Patient_dob"))

                            val txtSSN = findViewById<TextView>(R.id.txtSSN)
                            txtSSN.text = setNotNullText("SSN: ", objPatientDetail.getString("SSN"))

                            val txtPrimeInsu = findViewById<TextView>(R.id.txtPrimeInsu)
                            txtPrimeInsu.text = setNotNullText("Primary Insurance: ", objPatientDetail.getString("Primary_Insurance_name"))

                            val txtPrimeInsuNumber = findViewById<TextView>(R.id.txtPrimeInsuNumber)
                            txtPrimeInsuNumber.text = setNotNullText("Primary Insurance No.: ", objPatientDetail.getString("Primary_Insurance_id"))

                            val txtSecInsu = findViewById<TextView>(R.id.txtSecInsu)
                            txtSecInsu.text = setNotNullText("Secondary Insurance: ", objPatientDetail.getString("Secondary_Insurance_name"))

                            val txtSecInsuNumber = findViewById<TextView>(R.id.txtSecInsuNumber)
                            txtSecInsuNumber.text = setNotNullText("Secondary Insurance No.: ", objPatientDetail.getString("Secondary_Insurance_id"))

                            val txtGender = findViewById<TextView>(R.id.txtGender)
                            txtGender.text = setNotNullText("Gender: ", objPatientDetail.getString("Patient_Gender"))

                            val txtFacility = findViewById<TextView>(R.id.txtFacility)
                            txtFacility.text = setNotNullText("Facility: ", objPatientDetail.getString("Facility_Name"))


                            val objOtherInformation = json.getJSONObject("Other_Information")
                            val txtServices = findViewById<TextView>(R.id.txtServices)
                            txtServices.text = setNotNullText("Services: ", objOtherInformation.getString("Service_name"))


                            val txtDxCode = findViewById<TextView>(R.id.txtDxCode)
                            txtDxCode.text = setNotNullText("Dx Code: ", objOtherInformation.getString("Dx_Code"))

                            val txtTestTube = findViewById<TextView>(R.id.txtTestTube)
                            txtTestTube.text = setNotNullText("Test Tube: ", objOtherInformation.getString("Test_Tube"))

                            val txtServiceDate1 = findViewById<TextView>(R.id.txtServiceDate1)
                            txtServiceDate1.text = setNotNullText("Service Date: ", objOtherInformation.getString("Service_Date"))

                            val txtFasting = findViewById<TextView>(R.id.txtFasting)
                            txtFasting.text = setNotNullText("Fasting: ", objOtherInformation.getString("Fasting"))

                            val txtNotes = findViewById<TextView>(R.id.txtNotes)
                            // optString with a default means a missing Notes key yields just the
                            // prefix instead of throwing.
                            txtNotes.text = setNotNullText("Notes: ", objOtherInformation.optString("Notes", ""))

                            val txtLaboratory = findViewById<TextView>(R.id.txtLaboratory)
                            txtLaboratory.text = setNotNullText("Laboratory: ", objOtherInformation.getString("Laboratory"))

                            val txtLabTest = findViewById<TextView>(R.id.txtLabTest)
                            txtLabTest.text = setNotNullText("Lab_Test: ", objOtherInformation.getString("Lab_Test"))

                            val txtLabWarning = findViewById<TextView>(R.id.txtLabWarning)
                            txtLabWarning.text = setNotNullText("Warning: ", objOtherInformation.getString("Warning"))

                            val txtUrgency = findViewById<TextView>(R.id.txtUrgency)
                            // With an empty prefix, the view shows the urgency value alone, or
                            // nothing when the value is empty or the text null.
                            txtUrgency.text = setNotNullText("", objOtherInformation.getString("Urgency"))

                            val txtCCInfo = findViewById<TextView>(R.id.txtCCInfo)
                            txtCCInfo.text = setNotNullText("Results_CC_Info: ", objOtherInformation.getString("Results_CC_Information"))

                            // A drawtimepicture of 0 hides the whole draw time row, and any other
                            // number shows the drawtime text. getInt throws if the value is not
                            // numeric, which lands in the catch.
                            if (objOtherInformation.getInt("drawtimepicture") == 0) {
                                val drawTimeLayout = findViewById<LinearLayout>(R.id.layoutDrawTime)
                                drawTimeLayout.visibility = View.GONE
                            } else {
                                val txtTime = findViewById<TextView>(R.id.txtTime)
                                txtTime.text = objOtherInformation.getString("drawtime")
                            }

//set Progress notes here


                            val objProgressNotes = json.getJSONObject("Progress_Notes")
                            // Progress notes are set last, so any earlier missing key leaves the
                            // notes list without an adapter.
                            setProgressNotes(objProgressNotes)

                        } else MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                "Sorry, You don't have any records Now",
                                "Orders"
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivity, "Sorry, You don't have any records Now", "Orders")
                    }
                }
            }
        })
        webServiceHandler.post(
                AppConstants.URL_GET_ORDER_DETAILS,
                urlParameters,
                true
        )
    }

    /**
     * Returns prefix plus value, or just the prefix when value is empty or the literal text null,
     * which JSONObject.getString gives for a JSON null. For example, ("SSN: ", "null") gives "SSN:
     * ".
     */
    fun setNotNullText(prefix: String, value: String): String {
        return if (!TextUtils.isEmpty(value) && value != "null") {
            prefix + value
        } else {
            prefix
        }
    }

    /**
     * Turns each entry of the Progress_Notes object into one list row, in the order keys() returns
     * them. An entry is kept only if it is an object with a non-empty message that is not the text
     * null. The row is the part of the key before the first underscore, the message and the date,
     * joined by ::, so key ab_2 with message m and date d gives ab::m::d. Entries that are not
     * objects, or that lack a date, throw and are skipped by the catch.
     */
    fun setProgressNotes(rootProgressObject: JSONObject) {
        val progressList: ArrayList<String> = ArrayList<String>()
        val keys: Iterator<*> = rootProgressObject.keys()
        while (keys.hasNext()) {
            val key = keys.next() as String
            try {
                val objProgressNote = rootProgressObject.getJSONObject(key)
                if (objProgressNote.has("message") && !TextUtils.isEmpty(objProgressNote.getString("message")) && objProgressNote.getString("message") != "null") {
                    progressList.add(key.split("_").get(0) + "::" + objProgressNote.getString("message") + "::" + objProgressNote.getString("date"))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }


        // ArrayAdapter first fills txtStatusReason with the whole string. getView then overwrites
        // the three views with the pieces split on ::, so the message and the date must not
        // themselves contain :: for the pieces to line up.
        val adapter = object : ArrayAdapter<String>(this@OrderDetailActivity, R.layout.row_progress_notes, R.id.txtStatusReason, progressList) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v: View = super.getView(position, convertView, parent)

                val name = progressList.get(position).split("::").get(0)
                val message = progressList.get(position).split("::").get(1)
                val date = progressList.get(position).split("::").get(2)

                val txtStatus = v.findViewById<TextView>(R.id.txtStatusReason)
                val txtMessage = v.findViewById<TextView>(R.id.txtMessage)
                val txtDate = v.findViewById<TextView>(R.id.txtDate)
                txtStatus.text = name
                txtMessage.text = message
                txtDate.text = date
                return v
            }
        }


        val lstProgressNotes = findViewById<NestedListView>(R.id.listProgressNotes)
        lstProgressNotes.adapter = adapter
    }

    /**
     * Copies the header fields from order into their views. It is called from getOrderDetails
     * after order is filled.
     */
    fun setData() {
        val txtOrderId = findViewById<TextView>(R.id.txtOrderId)
        txtOrderId.text = "#" + order.orderCode

        val txtPatientName = findViewById<TextView>(R.id.txtPatientName)
        txtPatientName.text = order.patientName

        val txtServiceDate = findViewById<TextView>(R.id.txtServiceDate)
        txtServiceDate.text = "DOS: " + order.serviceDate

        val txtAddress = findViewById<TextView>(R.id.txtAddress)
        txtAddress.text = order.address

        val txtClientName = findViewById<TextView>(R.id.txtClientName)
        txtClientName.text = order.clientName

        val txtPhone = findViewById<TextView>(R.id.txtPhone)
        txtPhone.text = order.patientPhone

        // This is the same view as txtPhone. Tapping it opens the dialer with the shown number,
        // and a device with no dialer gets a toast instead of a crash.
        val txtPhone1 = findViewById<TextView>(R.id.txtPhone)
        txtPhone1.setOnClickListener {
            val callIntent = Intent(Intent.ACTION_DIAL)
            callIntent.data = Uri.parse(
                    "tel:" + txtPhone.text.toString().trim())
            try {
                startActivity(callIntent)
            } catch (e: ActivityNotFoundException) {
                Toast.makeText(this@OrderDetailActivity, "Something is not Right", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Opens on the last picked date, or on today, and sets isDateSelected once a date is chosen.
     */
    private fun show_Datepicker(etDrawDate: EditText) {
        val datePickerDialog = DatePickerDialog(
                ctx,
                DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                    isDateSelected = true
                    mMonth = monthOfYear + 1
                    mYear = year
                    mDay = dayOfMonth
                    // Month and day are zero-padded by digit count, so monthOfYear 2 and day 7
                    // give mMonth 3 and the text YYYY-03-07.
                    val date = mYear.toString() + "-" + (if (mMonth.toString().length == 1) "0$mMonth" else mMonth.toString()) + "-" + "" + if (mDay.toString().length == 1) "0$mDay" else mDay
                    etDrawDate.setText(date)
                },
                mYear,
                mMonth - 1,
                mDay
        )
        datePickerDialog.show()
    }

    /**
     * A 24-hour picker that opens on the last picked or current time. It writes HH:mm, so 9 and 5
     * give 09:05, and sets isTimeSelected.
     */
    private fun show_Timepicker(etDrawTime: EditText) {
        val timePickerDialog = TimePickerDialog(ctx, { tp, hours, minutes ->
            isTimeSelected = true
            mHour = hours
            mMinute = minutes
            val time =
                    (if (mHour.toString().length == 1) "0$mHour" else mHour.toString()
                            ) + ":" + (if (mMinute.toString().length == 1) "0$mMinute" else mMinute.toString())
            etDrawTime.setText(time)
        }, mHour, mMinute, true)
        timePickerDialog.show()
    }

    /**
     * Reached through permissionHelper once write storage is granted, and starts the file request
     * for this order.
     */
    override fun onPermissionGranted(requestCode: Int) {
        getFile(orderId)
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {}
    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(
                this@OrderDetailActivity,
                "You need to allow Write Storage Permission",
                "Write Permission"
        )
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(
                this@OrderDetailActivity,
                "You need to allow Write Storage Permission",
                "Write Permission"
        )
    }

    /**
     * Forwards the result to the helper, which decides which of the callbacks above to call.
     */
    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<String>,
            grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionHelper != null) permissionHelper
                ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Posts order_id to the file URL and, on an OK status, passes the returned link to
     * Utils.downloadFile. Any other status or bad JSON shows an alert.
     */
    private fun getFile(orderId: String) {
        val map = WebServiceHandler.createBuilder(
                arrayOf("order_id"),
                arrayOf(orderId)
        )

        val webServiceHandler = WebServiceHandler(this@OrderDetailActivity)
        webServiceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("ZPLFILE", response)
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("status") == "OK") {
                            Utils.downloadFile(
                                    json.getString("link"),
                                    this@OrderDetailActivity,
                                    false
                            )
                        } else MyApplication.errorAlert(
                                this@OrderDetailActivity,
                                "Unable to get order file",
                                "ZPL File"
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(this@OrderDetailActivity, "Unable to get order file", "ZPL File")
                    }
                }
            }
        })
        webServiceHandler.post(
                AppConstants.URL_GET_FILE,
                map,
                true
        )
    }

    /**
     * Clears the shared helper so the companion no longer points at the helper built for this
     * activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        permissionHelper = null
    }

    companion object {
        /**
         * Held in the companion object, so it is shared by every instance; each onCreate replaces
         * it with a helper built for that activity, and onDestroy drops it.
         */
        var permissionHelper: PermissionHelper? = null
    }

    /**
     * An instance property set at construction, so it already holds 111 when onCreate passes it to
     * the helper.
     */
    val REQUEST_WRITE_PERMISSION = 111
}
