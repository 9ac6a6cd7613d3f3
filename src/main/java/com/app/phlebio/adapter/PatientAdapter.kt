/*
 * Binds a list of Patient records into list rows and drives two flows from each row: a status
 * dialog for collecting or rejecting orders, and a storage-permission request that leads to a file
 * request. getView fills a cached ViewHolder and wires the row buttons. showDialog and
 * showSingleRejectDialog build dialogs from layout_status, validate input and hand off to
 * changeStatus, which picks one of three form payloads and posts to the collect or reject URL
 * through WebServiceHandler. Adapter fields such as status, isDateSelected, isTimeSelected and
 * selectedPos are shared across these calls, so each is set before the step that reads it.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.app.phlebio.R
import com.app.phlebio.activity.OrderSubjectsActivity
import com.app.phlebio.activity.PatientsActivity
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Order
import com.app.phlebio.model.Patient
import com.app.phlebio.service.WebServiceHandler

import java.util.Calendar

import org.json.JSONArray

/**
 * Rows come from patientList, not from the ArrayAdapter's own item store. getCount is overridden
 * to match, so the row count and contents follow patientList alone.
 */
class PatientAdapter(context: Context, id: Int, list: ArrayList<Patient>, reasonsIds: ArrayList<String>, reasons: ArrayList<String>) : ArrayAdapter<Order>(context, id),
    PermissionHelper.PermissionCallback {

    var mContext: Context = context
    val resId: Int = id
    val patientList: ArrayList<Patient> = list
    /**
     * reasonIDList and reasonList are read as parallel lists: the reason spinner shows reasonList,
     * and the id sent is the reasonIDList entry at the same index.
     */
    var reasonIDList: ArrayList<String> = reasonsIds
    var reasonList: ArrayList<String> = reasons

    /**
     * Holds the row index captured when Print is tapped, because onPermissionGranted reads it
     * later in a separate callback.
     */
    var selectedPos: Int = 0
    /**
     * Set by changeStatus to 4 for collect or 1 for reject, and used there to choose the endpoint.
     */
    var newStatus: Int = 0
    var statusArrayList = ArrayList<String>()

    /**
     * Reuses a recycled row when given one; otherwise it inflates resId and caches its views in a
     * ViewHolder stored as the view tag. Every row field and click listener is reassigned on each
     * call, so a recycled view takes on the new position's data.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var holder: ViewHolder
        var convertView_ = convertView

        if (convertView_ == null) {
            convertView_ = LayoutInflater.from(context).inflate(resId, parent, false)
            holder = ViewHolder()
            holder.txtName1 = convertView_?.findViewById<TextView>(R.id.txtName1)
            holder.txtUrgency = convertView_?.findViewById<TextView>(R.id.txtUrgency)
            holder.txtDate = convertView_?.findViewById<TextView>(R.id.txtDate)
            holder.txtRoom = convertView_?.findViewById<TextView>(R.id.txtRoom)
            holder.txtStatus = convertView_?.findViewById<TextView>(R.id.textStatus)
            holder.imgTimeDraw = convertView_?.findViewById<ImageView>(R.id.imgTimeDraw)
            holder.txtCurrency = convertView_?.findViewById<TextView>(R.id.txtCurrency)
            holder.txtTotalOrders = convertView_?.findViewById<TextView>(R.id.txtTotalOrders)
            holder.imgWarning = convertView_?.findViewById<ImageView>(R.id.imgWarning)
            holder.txtTime = convertView_?.findViewById<TextView>(R.id.txtTime)
            holder.layoutPrint = convertView_?.findViewById<LinearLayout>(R.id.layoutPrint)
            holder.layoutCollect = convertView_?.findViewById<LinearLayout>(R.id.layoutCollect)
            holder.layoutMessage = convertView_?.findViewById<LinearLayout>(R.id.layoutMessage)
            holder.layoutReject = convertView_?.findViewById<LinearLayout>(R.id.layoutReject)


            convertView_?.tag = holder
        } else {
            // The cast assumes every convertView passed here was produced by this method and so
            // carries a ViewHolder tag.
            holder = convertView_.tag as ViewHolder
        }

        holder.txtName1?.text = patientList[position].patientName
        holder.txtDate?.text = patientList[position].patientDob
        holder.txtUrgency?.text = patientList[position].urgency
        holder.txtRoom?.text = "Room " + patientList[position].room
        holder.txtStatus?.text = patientList[position].statusName

        // Status is a string code; only "0" to "4" set a background, and any other value keeps the
        // view's current background.
        var status = patientList[position].status

        when (status) {
            "0" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_assigned)
            "1" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_accepted)
            "2" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_enroute)
            "3" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_arrived)
            "4" -> holder.txtStatus?.setBackgroundResource(R.drawable.shape_less_round_color_collected)
        }
        holder.txtCurrency?.text = patientList[position].labTestCode
        holder.txtTotalOrders?.text = patientList[position].totalOrders.toString() + " Total Orders"
        // A drawTimePicture of 1 shows the clock icon and the draw time; any other value hides the
        // icon and clears the text, so recycled rows don't show an earlier row's time.
        if (patientList[position].drawTimePicture == 1) {
            holder.imgTimeDraw?.visibility = View.VISIBLE
            holder.txtTime?.text = patientList[position].drawTime
        } else {
            holder.imgTimeDraw?.visibility = View.GONE
            holder.txtTime?.text = ""
        }

        if (patientList[position].warningStatus == 1) {
            holder.imgWarning?.visibility = View.VISIBLE
        } else {
            holder.imgWarning?.visibility = View.GONE
        }

        // Action buttons by status: "4" hides both Collect and Reject, "3" shows both, and every
        // other code shows only Reject.
        if (status == "4") {
            holder.layoutCollect?.visibility = View.GONE
            holder.layoutReject?.visibility = View.GONE
        } else if (status == "3") {
            holder.layoutCollect?.visibility = View.VISIBLE
            holder.layoutReject?.visibility = View.VISIBLE
        } else {
            holder.layoutCollect?.visibility = View.GONE
            holder.layoutReject?.visibility = View.VISIBLE
        }

        // The lambda captures position, so tapping Message opens OrderSubjectsActivity with this
        // row's order id (as a string) and order code.
        holder.layoutMessage?.setOnClickListener {
            mContext.startActivity(Intent(mContext, OrderSubjectsActivity::class.java).putExtra("orderId", patientList[position].orderID.toString())
                .putExtra("orderCode", patientList[position].orderCode))
        }
        // Print stores the row first, then asks the shared PatientsActivity helper for permission
        // with this adapter as callback. If the helper is null, the tap does nothing.
        holder.layoutPrint?.setOnClickListener {
            selectedPos = position

            if (PatientsActivity.permissionHelper != null) {
                PatientsActivity.permissionHelper?.request(this)
            }
        }

        // Both Collect and Reject open the same status dialog; the type string selects which
        // sections show and which checks run.
        holder.layoutCollect?.setOnClickListener {
            showDialog("collect", position)
        }

        holder.layoutReject?.setOnClickListener {
            showDialog("reject", position)
        }

        return convertView_ as View
    }

    /**
     * Copied from the chosen patient's status in showDialog and read again in the Update handler
     * and in changeStatus. showSingleRejectDialog doesn't set it, so it keeps the value from the
     * dialog that opened it.
     */
    var status: Int = 0
    /**
     * Reset to false each time showDialog opens and set to true by the date and time picker
     * callbacks; collecting on status 3 requires both.
     */
    var isDateSelected: Boolean = false
    var isTimeSelected: Boolean = false

    /**
     * Builds a dialog from layout_status sized to the screen width minus 80 pixels; for example, a
     * 1080-pixel-wide display gives a 1000-pixel dialog. For "collect" it lists the patient's
     * orders as checkboxes and shows the draw date and time fields. For "reject" it shows the
     * reason section instead. Update validates the input, then calls changeStatus.
     */
    private fun showDialog(type: String, position: Int) {

        // toInt throws NumberFormatException if the status text isn't numeric.
        status = patientList[position].status.toInt()
        isDateSelected = false
        isTimeSelected = false
        // The cast requires the adapter to have been created with an Activity context; the dialog,
        // the window size and the toasts all depend on it.
        val activity = mContext as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()

        display.getSize(size)

        var width = size.x

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)

        width -= 80

        lp.width = width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp


        val txtOrder = dialog.findViewById<TextView>(R.id.txtOrder)
        txtOrder.text = "Change the order status for #" + patientList[position].orderCode

        val etNotes = dialog.findViewById<EditText>(R.id.etNotes)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)

        val spinnerLocality = dialog.findViewById<Spinner>(R.id.spinnerLocality)

        val spinnerReason = dialog.findViewById<Spinner>(R.id.spinnerReason)

        val etOther = dialog.findViewById<EditText>(R.id.etOther)

        val layoutDraw = dialog.findViewById<LinearLayout>(R.id.layoutDraw)

        val layoutRejectReason = dialog.findViewById<LinearLayout>(R.id.layoutRejectReason)

        val etDrawDate = dialog.findViewById<EditText>(R.id.etDrawDate)

        val etDrawTime = dialog.findViewById<EditText>(R.id.etDrawTime)

        val txtTitle = dialog.findViewById<TextView>(R.id.txtTitle)

        val scrollOrderIds = dialog.findViewById<ScrollView>(R.id.scrollOrderIds)

        val layoutIds = dialog.findViewById<LinearLayout>(R.id.layoutIds)

        if (type == "collect") {
            scrollOrderIds.visibility = View.VISIBLE
            layoutIds.visibility = View.VISIBLE

            // Checkboxes are added to this dialog's own layoutIds, so each opening starts with a
            // fresh list built from the patient's ordersArray.
            setCheckableIds(layoutIds, position)
            txtTitle.text = patientList[position].patientName
        }


        val spinnerStatus = dialog.findViewById<Spinner>(R.id.spinnerStatus)
        val txtStatus = dialog.findViewById<TextView>(R.id.txtStatus)
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE


        // The reason spinner is filled on both paths, even when its section is hidden, because the
        // Update handler always reads a reason id from it.
        val spinnerArrayAdapter = ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, reasonList)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.adapter = spinnerArrayAdapter

        btnCancel.setOnClickListener(CancelDialogListener(dialog))

        etDrawDate.setOnClickListener {
            show_Datepicker(etDrawDate)
        }
        etDrawTime.setOnClickListener {
            show_Timepicker(etDrawTime)
        }

        if (type != "reject") {
            layoutRejectReason.visibility = View.GONE
            layoutDraw.visibility = View.VISIBLE
        } else {
            layoutRejectReason.visibility = View.VISIBLE
            layoutDraw.visibility = View.GONE
        }
        spinnerLocality.onItemSelectedListener = LocalityItemSelectedListener(etOther)

        btnUpdate.setOnClickListener(View.OnClickListener {
            val checkNotes = etNotes.text.toString().trim { it <= ' ' }
            val other = etOther.text.toString()
            var drawLocality = ""
            var ids = ""
            // Extra checks apply only when collecting on status 3, in this order: at least one
            // order checked, locality not at position 0, text in etOther when locality is at
            // position 5, and both date and time picked. Any failure shows a toast and leaves the
            // dialog open.
            if (status == 3 && type != "reject") {

                ids = getCheckedIds(layoutIds)

                if (TextUtils.isEmpty(ids)) {
                    Toast.makeText(activity, "Please select atleast one order id", Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }

                drawLocality = spinnerLocality.selectedItem.toString()

                if (spinnerLocality.selectedItemPosition == 0) {
                    Toast.makeText(activity, "Select draw locality first", Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }
                if (spinnerLocality.selectedItemPosition == 5 && TextUtils.isEmpty(other)) {
                    Toast.makeText(activity, "Please fill other field", Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }

                if (!isDateSelected || !isTimeSelected) {
                    Toast.makeText(activity, "Please select date and time", Toast.LENGTH_SHORT).show()
                    return@OnClickListener
                }
            }
            // Notes are required on every path. The trim removes every char <= ' ', so notes made
            // only of spaces or control characters are rejected.
            if (TextUtils.isEmpty(checkNotes)) {
                Toast.makeText(activity, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }

            // Needs reasonIDList to hold an entry at the reason spinner's selected index.
            val reasonId = reasonIDList[spinnerReason.selectedItemPosition]
            changeStatus(dialog, checkNotes, other, drawLocality, etDrawDate, etDrawTime, type, position, activity, reasonId, ids)

        }
        )

        dialog.show()
    }

    /**
     * Opened when an order checkbox in the collect dialog is unchecked. It builds a reject-only
     * dialog for that single order and passes the order's id as ids, plus layoutIds for the
     * listeners. The same 80-pixel width reduction applies.
     */
    private fun showSingleRejectDialog(orderCode: String, orderId: Int, position: Int, layoutIds: LinearLayout) {

        val activity = mContext as Activity
        val display = activity.windowManager.defaultDisplay
        val size = Point()

        display.getSize(size)

        var width = size.x

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)

        width -= 80

        lp.width = width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val txtOrder = dialog.findViewById<TextView>(R.id.txtOrder)

        txtOrder.text = "Change the order status for #" + orderCode


        val etNotes = dialog.findViewById<EditText>(R.id.etNotes)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        val btnUpdate = dialog.findViewById<Button>(R.id.btnUpdate)

        val spinnerReason = dialog.findViewById<Spinner>(R.id.spinnerReason)

        val etOther = dialog.findViewById<EditText>(R.id.etOther)

        val layoutDraw = dialog.findViewById<LinearLayout>(R.id.layoutDraw)

        val layoutRejectReason = dialog.findViewById<LinearLayout>(R.id.layoutRejectReason)

        val etDrawDate = dialog.findViewById<EditText>(R.id.etDrawDate)

        val etDrawTime = dialog.findViewById<EditText>(R.id.etDrawTime)


        val spinnerStatus = dialog.findViewById<Spinner>(R.id.spinnerStatus)
        val txtStatus = dialog.findViewById<TextView>(R.id.txtStatus)
        txtStatus.visibility = View.GONE
        spinnerStatus.visibility = View.GONE


        val spinnerArrayAdapter = ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, reasonList)
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerReason.adapter = spinnerArrayAdapter

        // The cancel listener receives layoutIds along with the dialog.
        btnCancel.setOnClickListener(RejectCancelListener(dialog, layoutIds))


        layoutRejectReason.visibility = View.VISIBLE
        layoutDraw.visibility = View.GONE


        btnUpdate.setOnClickListener(View.OnClickListener {
            val checkNotes = etNotes.text.toString().trim { it <= ' ' }
            val other = etOther.text.toString()

            if (TextUtils.isEmpty(checkNotes)) {
                Toast.makeText(activity, "Write any notes first", Toast.LENGTH_SHORT).show()
                return@OnClickListener
            }

            // Same parallel-list lookup as in showDialog.
            val reasonId = reasonIDList[spinnerReason.selectedItemPosition]

            // The type is fixed to "reject", so changeStatus skips the draw-time payload and posts
            // to the reject URL whatever status holds.
            changeStatus(dialog, checkNotes, other, "", etDrawDate, etDrawTime, "reject", position, activity, reasonId, orderId.toString(), layoutIds)

        }
        )

        dialog.show()
    }

    /**
     * Joins the tags of checked boxes with commas. Tags 12 and 15 checked give "12,15", and
     * nothing checked gives "". Every child of layoutIds must be a CheckBox, or the cast throws.
     */
    private fun getCheckedIds(layoutIds: LinearLayout): String {
        val totalChild = layoutIds.childCount
        var ids = ""
        var i = 0
        while (i < totalChild) {

            val chkOrder = layoutIds.getChildAt(i) as CheckBox

            if (chkOrder.isChecked) {
                ids += chkOrder.tag.toString() + ","
            }

            i++
        }
        if (ids.endsWith(",")) {
            ids = ids.substring(0, ids.length - 1) // removes last ","
        }
        return ids
    }

    /**
     * Parses ordersArray as a JSON array of objects with "ordercode", "labtestcode" and "orderid".
     * Text that isn't a JSON array, or a missing key, throws JSONException. Each order starts
     * checked.
     */
    private fun setCheckableIds(layoutIds: LinearLayout, position: Int) {
        var ordersArray = patientList[position].ordersArray

        val jsonArray = JSONArray(ordersArray)
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)

            val chkOrder = CheckBox(mContext)
            chkOrder.text = jsonObject.getString("ordercode") + " " + jsonObject.getString("labtestcode")
            // The tag is an Int; getCheckedIds reads it through toString, and the uncheck handler
            // casts it back to Int.
            chkOrder.tag = jsonObject.getInt("orderid")
            chkOrder.isChecked = true

            layoutIds.addView(chkOrder)

            // Only unchecking reacts, by opening the single-order reject dialog; re-checking a box
            // only changes its state.
            chkOrder.setOnCheckedChangeListener { buttonView, isChecked ->

                if (!isChecked) {
                    val orderId = buttonView.tag as Int

                    val orderCode = jsonObject.getString("ordercode")

                    showSingleRejectDialog(orderCode, orderId, position, layoutIds)
                }
            }
        }
    }

    /**
     * The last picked values stay on the adapter. The time picker opens at mHour:mMinute, so it
     * starts at 00:00 and later reopens at the last chosen time.
     */
    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0
    private var mHour: Int = 0
    private var mMinute: Int = 0

    /**
     * Opens at today's date and writes the chosen date as year-month-day, with month and day
     * zero-padded.
     */
    private fun show_Datepicker(etDrawDate: EditText) {

        val c = Calendar.getInstance()
        val startYear = c.get(Calendar.YEAR)
        val startMonth = c.get(Calendar.MONTH)
        val startDay = c.get(Calendar.DAY_OF_MONTH)

        val datePickerDialog = DatePickerDialog(mContext, DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->

            isDateSelected = true
            // DatePicker months are zero-based, so a picked month index of 8 is stored as 9 and
            // written as "09".
            mMonth = monthOfYear + 1
            mYear = year
            mDay = dayOfMonth
            etDrawDate.setText(
                ""
                        + mYear
                        + "-"
                        + (if (mMonth.toString().length == 1) "0$mMonth" else mMonth)
                        + "-"
                        + if (mDay.toString().length == 1) "0$mDay" else mDay
            )
        }, startYear, startMonth, startDay)
        datePickerDialog.show()

    }

    /**
     * Writes a 24-hour time padded to two digits; for example, hour 7 and minute 5 become "07:05".
     */
    private fun show_Timepicker(etDrawTime: EditText) {
        val timePickerDialog = TimePickerDialog(mContext, TimePickerDialog.OnTimeSetListener { timePicker, hourOfDay, minute ->

            isTimeSelected = true
            mHour = hourOfDay
            mMinute = minute

            etDrawTime.setText(
                ""
                        + (if (mHour.toString().length == 1) "0$mHour" else mHour)
                        + ":"
                        + if (mMinute.toString().length == 1) "0$mMinute" else mMinute
            )

        }, mHour, mMinute, true)
        timePickerDialog.show()
    }

    /**
     * Assembles the form fields, then posts them. Reject sets newStatus to 1 and uses the reject
     * URL; any other type sets 4 and uses the collect URL. The base fields are tech, client,
     * patient, reason and notes, and a non-empty ids adds "orderids". When status is 3 and type
     * isn't "reject", that payload is replaced by one carrying the current status, locality, other
     * text, the draw date-time and ids, without a reason.
     */
    private fun changeStatus(dialog: Dialog, notes: String, other: String, drawLocality: String, etDrawDate: EditText, etDrawTime: EditText, type: String, position: Int, activity: Activity, reasonId: String, ids: String, layoutIds: LinearLayout? = null) {

        newStatus = 4

        if (type == "reject") {
            newStatus = 1
        }

        // The tech id comes from shared preferences, with "" as the default.
        val techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")

        var keyValue = arrayOf<String>("tech_id", "client_id", "patient_id", "reason", "statusnotes")
        var contentValue = arrayOf<String>(techId, patientList[position].clientID.toString(), patientList[position].patientID, reasonId, notes)

        var builder = WebServiceHandler.createBuilder(keyValue, contentValue)

        if (!TextUtils.isEmpty(ids)) {
            keyValue = arrayOf<String>("tech_id", "client_id", "patient_id", "reason", "statusnotes", "orderids")
            contentValue = arrayOf<String>(techId, patientList[position].clientID.toString(), patientList[position].patientID, reasonId, notes, ids)

            builder = WebServiceHandler.createBuilder(keyValue, contentValue)
        }


        if (status == 3 && type != "reject") {

            // Joins the date text and the time text with one space, in the formats the two pickers
            // write.
            val dateTime = etDrawDate.text.toString() + " " + etDrawTime.text.toString()

            keyValue = arrayOf<String>("tech_id", "client_id", "patient_id", "status", "statusnotes", "draw_locality", "other_data", "drawdate", "orderids")
            contentValue = arrayOf<String>(techId, patientList[position].clientID.toString(), patientList[position].patientID, patientList[position].status, notes, drawLocality, other, dateTime, ids)

            builder = WebServiceHandler.createBuilder(keyValue, contentValue)
        }


        // The listener gets the adapter, dialog, type, ids, layoutIds and position. layoutIds is
        // null unless the call came from showSingleRejectDialog.
        var webServiceHandler = WebServiceHandler(activity)
        webServiceHandler.setServiceListener(StatusUpdateListener(this, activity, dialog, type, ids, layoutIds, position))

        if (newStatus == 4) {
            webServiceHandler.post(AppConstants.URL_COLLECT_PATIENT_ORDERS, builder, true)
        } else {
            webServiceHandler.post(AppConstants.URL_REJECT_PATIENT_ORDERS, builder, true)
        }

    }

    /**
     * The row count follows patientList, matching the indexing in getView.
     */
    override fun getCount(): Int {
        return patientList.size
    }

    /**
     * Caches a row's views so getView doesn't repeat findViewById on recycled rows. Each field is
     * nullable because the lookup may find nothing in the layout.
     */
    class ViewHolder {

        internal var txtName1: TextView? = null
        internal var txtDate: TextView? = null
        internal var txtUrgency: TextView? = null
        internal var txtRoom: TextView? = null
        internal var txtStatus: TextView? = null
        internal var txtCurrency: TextView? = null
        internal var txtTime: TextView? = null
        internal var txtTotalOrders: TextView? = null
        internal var imgTimeDraw: ImageView? = null
        internal var imgWarning: ImageView? = null
        internal var layoutPrint: LinearLayout? = null
        internal var layoutMessage: LinearLayout? = null
        internal var layoutCollect: LinearLayout? = null
        internal var layoutReject: LinearLayout? = null
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }

    /**
     * Both denial paths show the same alert, which also needs an Activity context.
     */
    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    /**
     * Uses selectedPos, saved by the Print tap, to pick the patient whose ids are sent.
     */
    override fun onPermissionGranted(requestCode: Int) {

        var techId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        var clientId = patientList[selectedPos].clientID.toString()
        var patientId = patientList[selectedPos].patientID

        getFile(techId, clientId, patientId)
    }

    /**
     * Posts the tech, client and patient ids to the ZPL file URL; the reply goes to
     * ZplFileListener, which receives this adapter.
     */
    private fun getFile(techId: String, clientId: String, patientId: String) {
        val keyValue = arrayOf("tech_id", "client_id", "patient_id")
        val contentValue = arrayOf(techId, clientId, patientId)

        var builder = WebServiceHandler.createBuilder(keyValue, contentValue)

        var webServiceHandler = WebServiceHandler(mContext)
        webServiceHandler.setServiceListener(ZplFileListener(this))
        webServiceHandler.post(AppConstants.URL_GET_PATIENT_ZPL_FILE, builder, true)
    }

}
