/*
 * Turns a list of Order records into rows, each showing order fields and five tap targets: open
 * details, dial the patient, navigate to the address, change status and fetch a file. In the
 * status flow, showDialog calls setStatus to fill statusArrayList and newStatus from orderType. On
 * confirm, changeStatus posts newStatus with the notes; on success it removes the row and either
 * starts navigation or restarts at MainActivity. In the file flow, the row index is stored in
 * selectedPos, the permission helper held by OrdersActivity is asked for permission, and the
 * granted callback passes that index to getFile. Several paths cast mContext to Activity, so the
 * adapter needs an Activity context.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.app.phlebio.R
import com.app.phlebio.activity.MainActivity
import com.app.phlebio.activity.OrderDetailActivity
import com.app.phlebio.activity.OrdersActivity
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.helper.Utils
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import org.json.JSONException
import org.json.JSONObject

/**
 * The id argument is the row layout resource. The base adapter is built with no items of its own,
 * and rows are served from orderList through getCount. orderList holds the same list reference
 * passed in, and that is the list the status flow removes from.
 */
class OrderAdapter(context: Context, id: Int, list: ArrayList<Order>, orderType: String) : ArrayAdapter<Order>(context, id), PermissionHelper.PermissionCallback {
    var mContext: Context = context
    val resId = id
    val orderList = list
    /**
     * Rebuilt by setStatus on each dialog open. Entry 0 is a placeholder and entry 1, when
     * present, is the single next step. Its last entry is checked after a successful change to
     * decide whether to navigate.
     */
    var statusArrayList = ArrayList<String>()
    val orderType: String = orderType
    /**
     * Row index saved by the print tap and read later by onPermissionGranted, because the
     * permission callback carries only a request code.
     */
    var selectedPos = 0
    /**
     * Numeric status code sent by changeStatus. It stays 0 when orderType matches none of the
     * known lists.
     */
    var newStatus = 0

    /**
     * Reuses convertView when one is given and reads the ViewHolder from its tag; otherwise it
     * inflates resId and caches the child views. Listeners are reassigned on every bind so each
     * one captures the current position.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        val holder: ViewHolder?
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resId, parent, false)

            holder = ViewHolder()
            holder.txtAddress = convertView?.findViewById<TextView>(R.id.txtAddress)
            holder.txtOrderId = convertView?.findViewById<TextView>(R.id.txtOrderId)
            holder.txtClientName = convertView?.findViewById<TextView>(R.id.txtClientName)
            holder.txtPatientName = convertView?.findViewById<TextView>(R.id.txtPatientName)
            holder.txtServiceDate = convertView?.findViewById<TextView>(R.id.txtServiceDate)
            holder.txtDistance = convertView?.findViewById<TextView>(R.id.txtDistance)
            holder.txtStatus = convertView?.findViewById<TextView>(R.id.txtStatus)
            holder.imgView = convertView?.findViewById<RelativeLayout>(R.id.imgView)
            holder.imgPhone = convertView?.findViewById<RelativeLayout>(R.id.imgPhone)
            holder.imgMap = convertView?.findViewById<RelativeLayout>(R.id.imgMap)
            holder.imgStatus = convertView?.findViewById<RelativeLayout>(R.id.imgStatus)
            holder.imgPrint = convertView?.findViewById<ImageView>(R.id.imgPrint)

            convertView?.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // Each field is read from orderList by position. For example, an orderCode of A12 is shown
        // as #A12.
        holder.txtOrderId?.text = "#" + orderList.get(position).orderCode
        holder.txtStatus?.text = orderList.get(position).currentStatus
        holder.txtPatientName?.text = orderList.get(position).patientName
        holder.txtServiceDate?.text = orderList.get(position).serviceDate
        holder.txtAddress?.text = orderList.get(position).address
        holder.txtClientName?.text = orderList.get(position).clientName
        holder.txtDistance?.text = orderList.get(position).distance

        holder.imgView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Passes orderId and this adapter's orderType as extras, so the detail screen
                // receives the list type alongside the order.
                mContext.startActivity(Intent(mContext, OrderDetailActivity::class.java).putExtra("orderId", orderList.get(position).orderId).putExtra("orderType", orderType))
            }
        })

        holder.imgPhone?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call. If no dialer can handle the intent, the ActivityNotFoundException is
                // caught and a toast is shown.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + orderList.get(position).patientPhone)
                try {
                    mContext.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(mContext, "Something is not Right", Toast.LENGTH_SHORT).show()
                }
            }
        })

        holder.imgMap?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val loc = orderList.get(position).address
                // Addresses shorter than 5 characters, such as "NY", are treated as unusable.
                // Longer ones are appended as they are to a navigation URI, and the intent is
                // limited to one maps package.
                if (TextUtils.isEmpty(loc) || loc.length < 5) {
                    Toast.makeText(mContext, "Could not get destination location", Toast.LENGTH_SHORT).show()
                } else {
                    val uri = "google.navigation:q=" + loc
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                    intent.setPackage("com.google.android.apps.maps")
                    mContext.startActivity(intent)
                }
            }
        })

        holder.imgStatus?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                showDialog(position)
            }
        })

        holder.imgPrint?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The index is stored before requesting permission because onPermissionGranted
                // runs later and reads selectedPos. If the helper in OrdersActivity is null, the
                // tap does nothing.
                selectedPos = position
                if (OrdersActivity.permissionHelper != null) {
                    OrdersActivity.permissionHelper?.request(this@OrderAdapter)
                }
            }
        })

        return convertView as View
    }

    /**
     * setStatus runs first so the spinner adapter built below sees the choices for this orderType.
     * The dialog width is the screen width minus 80 pixels (a 1080-pixel screen gives 1000), the
     * height wraps its content, and the dialog is centered.
     */
    private fun showDialog(position: Int) {
        setStatus()
        val defaultDisplay = (mContext as Activity).windowManager.defaultDisplay
        val size = Point()
        defaultDisplay.getSize(size)
        val width = size.x - 80
        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_status)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = width
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val txtOrder = dialog.findViewById<TextView>(R.id.txtOrder)
        txtOrder.text = "Change the order status for #" + orderList.get(position).orderCode
        val etNotes = dialog.findViewById<EditText>(R.id.etNotes)
        val cancel = dialog.findViewById<Button>(R.id.btnCancel)
        val update = dialog.findViewById<Button>(R.id.btnUpdate)
        val spinner = dialog.findViewById<Spinner>(R.id.spinnerStatus)

        // The spinner uses statusArrayList itself, so it offers the placeholder plus at most one
        // step. Selecting index 1 means accepting newStatus.
        val dataAdapter: ArrayAdapter<String> = ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item, statusArrayList)
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = dataAdapter

        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dialog.dismiss()
            }
        })

        update.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Notes are trimmed so input made only of whitespace counts as empty and is
                // rejected below.
                val notes = etNotes.text.toString()
                val finalNotes = notes.trim()

                // Index 0 is the placeholder, so it counts as no status chosen.
                if (spinner.selectedItemPosition < 1) {
                    Toast.makeText(mContext, "Select status first", Toast.LENGTH_SHORT).show()
                } else if (TextUtils.isEmpty(finalNotes)) {
                    Toast.makeText(mContext, "Write any notes first", Toast.LENGTH_SHORT).show()
                } else {
                    // The dialog stays open here and is dismissed only when the server reply
                    // arrives.
                    changeStatus(dialog, finalNotes, position)
                }
            }
        })

        dialog.show()
    }

    // Offers the next status step for the current order list type
    private fun setStatus() {
        // Clearing the list and zeroing newStatus first keeps a previous dialog's choices from
        // carrying over. An unrecognised orderType leaves only the placeholder and newStatus 0, so
        // Update always stops at "Select status first".
        statusArrayList.clear()
        newStatus = 0

        statusArrayList.add("Select Status")
        // orderType is compared by content with equals. The step label added in each branch is
        // also what changeStatus checks after success, so "Order In Route" must match the string
        // tested there.
        if (orderType.equals(AppConstants.NEW_ORDERS)) {
            newStatus = 2
            statusArrayList.add("Confirm/Accepted")
        } else if (orderType.equals(AppConstants.ACCEPTED_ORDERS)) {
            newStatus = 3
            statusArrayList.add("Order In Progress")
        } else if (orderType.equals(AppConstants.PROGRESS_ORDERS)) {
            newStatus = 3
            statusArrayList.add("Order In Route")
        } else if (orderType.equals(AppConstants.IN_ROUTE_ORDERS)) {
            newStatus = 4
            statusArrayList.add("Order On Location")
        } else if (orderType.equals(AppConstants.ARRIVED_ORDERS)) {
            newStatus = 5
            statusArrayList.add("Order Performed")
        } else if (orderType.equals(AppConstants.PERFORMED_ORDERS)) {
            newStatus = 6
            statusArrayList.add("Order Delivered")
        } else if (orderType.equals(AppConstants.DELIVERED_ORDERS)) {
            newStatus = 6
            statusArrayList.add("Order Completed")
        }
    }

    private fun changeStatus(dialog: Dialog, notes: String, position: Int) {
        val tech_id = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        // Keys and values are parallel arrays and must stay in the same order. The status sent is
        // the step that setStatus offered.
        val formBuilder = WebServiceHandler.createBuilder(arrayOf("tech_id", "order_id", "status", "statusnotes"),
                arrayOf(tech_id, orderList.get(position).orderId, newStatus.toString(), notes))
        // The listener is set before post so the reply has a handler. All dialog and alert work in
        // the reply is moved onto the UI thread with runOnUiThread.
        val webService = WebServiceHandler(mContext)
        webService.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Change Status", response)
                (mContext as Activity).runOnUiThread(Runnable {
                    // The dialog is dismissed on any reply, success or failure, before the body is
                    // parsed.
                    dialog.dismiss()
                    try {
                        // Only a JSON body whose status equals "OK" counts as success. Any other
                        // status shows the error alert, and a missing key or non-JSON text raises
                        // JSONException, which leads to the same alert.
                        val jsonObject = JSONObject(response)
                        if (jsonObject.getString("status").equals("OK")) {
                            MyApplication.singleActionWarningAlert(mContext as Activity, "Order Status Changed Successfully", "Order Status", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, object : FancyAlertDialog.FancyAlertDialogListener {
                                override fun OnClick() {

                                    // The address is read before removeAt, because after removal
                                    // the same index points at a different order or past the end
                                    // of the list.
                                    val loc = orderList.get(position).address

                                    orderList.removeAt(position)
                                    // Removing the order from the list and notifying the adapter
                                    // updates the visible rows, since getCount reads
                                    // orderList.size.
                                    this@OrderAdapter.notifyDataSetChanged()

                                    // The last spinner entry tells which step was just applied.
                                    // Only the in-route step opens navigation, using the same
                                    // length rule as the map button. Every other step restarts
                                    // MainActivity and finishes the current screen.
                                    if (statusArrayList.get(statusArrayList.size - 1).equals("Order In Route")) {

                                        if (TextUtils.isEmpty(loc) || loc.length < 5) {
                                            Toast.makeText(mContext, "Could not get destination location", Toast.LENGTH_SHORT).show()
                                        } else {
                                            val uri = "google.navigation:q=" + loc
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                                            intent.setPackage("com.google.android.apps.maps")
                                            mContext.startActivity(intent)
                                        }
                                    } else {
                                        val intent = Intent(mContext, MainActivity::class.java)
                                        // NEW_TASK combined with CLEAR_TASK clears the existing
                                        // task, so Back does not return to this list.
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                        mContext.startActivity(intent)
                                        (mContext as Activity).finish()
                                    }
                                }
                            })
                        } else {
                            MyApplication.errorAlert(mContext as Activity, "Couldn't change order status", "Order Status")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(mContext as Activity, "Couldn't change order status", "Order Status")
                    }
                })
            }
        })
        // Sends tech_id, order_id, status and statusnotes as form fields to URL_CHANGE_STATUS.
        webService.post(AppConstants.URL_CHANGE_STATUS, formBuilder, true)
    }


    /**
     * Counts orderList rather than the base adapter's own empty storage, so all rows come from
     * orderList.
     */
    override fun getCount(): Int {
        return orderList.size
    }

    /**
     * Holds the cached child views of one row and is stored in the row's tag. A field stays null
     * when the layout lacks that id, and the binding code skips it through safe calls.
     */
    class ViewHolder {
        internal var txtOrderId: TextView? = null
        internal var txtStatus: TextView? = null
        internal var txtPatientName: TextView? = null
        internal var txtServiceDate: TextView? = null
        internal var txtAddress: TextView? = null
        internal var txtClientName: TextView? = null
        internal var txtDistance: TextView? = null
        internal var imgView: RelativeLayout? = null
        internal var imgPhone: RelativeLayout? = null
        internal var imgMap: RelativeLayout? = null
        internal var imgPrint: ImageView? = null
        internal var imgStatus: RelativeLayout? = null
    }

    override fun onPermissionGranted(requestCode: Int) {
        // Fetches the file for the row stored in selectedPos. The requestCode is not used.
        getFile(orderList.get(selectedPos).orderId)
    }

    /**
     * Denial by the system and denial by the user show the same alert.
     */
    override fun onPermissionDeniedBySystem(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    /**
     * Partial grants need no action; only onPermissionGranted starts getFile.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>?, requestCode: Int) {
    }

    override fun onPermissionDenied(requestCode: Int) {
        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    /**
     * Posts the order id to URL_GET_FILE. On an "OK" reply it passes the returned link and this
     * Activity to Utils.downloadFile; any other reply shows an error alert.
     */
    private fun getFile(orderId: String) {
        val formBuilder = WebServiceHandler.createBuilder(arrayOf("order_id"), arrayOf(orderId))
        val webService = WebServiceHandler(mContext)
        webService.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("ZPLFILE", response)

                (mContext as Activity).runOnUiThread(Runnable {
                    // The response must be JSON with a "status" field. When status is "OK", a
                    // "link" field is also expected; without either, the alert is shown.
                    try {
                        val jsonObject: JSONObject = JSONObject(response)
                        if (jsonObject.getString("status").equals("OK")) {
                            Utils.downloadFile(jsonObject.getString("link"), mContext as Activity, false)
                        } else {
                            MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                    }
                })
            }
        })
        webService.post(AppConstants.URL_GET_FILE, formBuilder, true)
    }
}
