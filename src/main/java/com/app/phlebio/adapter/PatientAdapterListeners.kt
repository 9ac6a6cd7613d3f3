/*
 * Dialog, spinner and network callbacks for the collect and reject flow. The dialog listeners only
 * change views. StatusUpdateListener and ZplFileListener parse the server's JSON on the UI thread
 * and treat a status of "OK" as success. StatusUpdateListener also keeps the open collect dialog
 * in step with a single-order reject, then reloads the patient list.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout

import com.app.phlebio.R
import com.app.phlebio.activity.PatientsActivity
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.helper.Utils
import com.app.phlebio.service.WebServiceListener

import org.json.JSONException
import org.json.JSONObject

/**
 * The listeners PatientAdapter hands to its dialogs and requests.
 */

/**
 * Cancel button of the collect and reject dialog: closes it without sending anything.
 */
class CancelDialogListener(val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}

/**
 * Draw locality spinner. Position 5 is the entry that needs free text; any other choice hides the
 * field and clears it, so stale text is not sent as other_data.
 */
class LocalityItemSelectedListener(val etOther: EditText) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // For example, position 2 hides and empties the field. Position 5 shows it again, empty if
        // another entry was chosen in between.
        if (position == 5) etOther.visibility = View.VISIBLE else {
            etOther.visibility = View.GONE
            etOther.text.clear()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

/**
 * Cancel button of the single-order reject. The reject opened because one order was unchecked in
 * the collect dialog; cancelling checks it again, so that order stays in the collect.
 */
class RejectCancelListener(val dialog: Dialog, val layoutIds: LinearLayout) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // Re-checks every unchecked box in the dialog, not only the one whose unchecking opened
        // the reject.
        for (i in 0 until layoutIds.childCount) {
            // Every child of layoutIds must be a CheckBox; any other view makes this cast throw.
            val chkOrder = layoutIds.getChildAt(i) as CheckBox
            // Checking again does not reopen the reject: the box's listener acts only on unchecking.
            if (!chkOrder.isChecked) {
                chkOrder.isChecked = true
            }
        }
    }
}

/**
 * Answer of a patient collect or reject. With layoutIds the request was a single-order reject from
 * the open collect dialog, and ids holds that one order id.
 */
class StatusUpdateListener(val adapter: PatientAdapter, val activity: Activity, val dialog: Dialog, val type: String, val ids: String, val layoutIds: LinearLayout?, position: Int) : WebServiceListener {
    /**
     * A body that is not JSON, or that lacks "status", is caught and printed. The dialog then
     * stays open and no alert is shown.
     */
    override fun onResponse(response: String) {
        Log.e("PatientStatus", response)
        // The JSON handling and the dialogs run on the UI thread, whichever thread delivered the
        // answer.
        activity.runOnUiThread {
            try {
                val jsonObject = JSONObject(response)
                if (jsonObject.getString("status") == "OK") {
                    // The request dialog closes only on success. On failure it stays open behind
                    // the error alert.
                    dialog.dismiss()
                    // A server message wins. Without one, the text follows type: "reject" gives
                    // "Orders rejected" and anything else gives "Orders collected".
                    val message = jsonObject.optString("message", if (type == "reject") "Orders rejected" else "Orders collected")
                    MyApplication.singleActionWarningAlert(activity, message, "Patient Orders", "Ok", R.drawable.ic_circle_success, R.color.fancyColorSuccess, object : FancyAlertDialog.FancyAlertDialogListener {
                        override fun OnClick() {
                            if (layoutIds != null) {
                                // The rejected order leaves the collect dialog that is still open.
                                var rejected: View? = null
                                for (i in 0 until layoutIds.childCount) {
                                    // Rows are matched by the text of their tag against ids. If
                                    // two rows share that tag, only the last match is removed.
                                    if (layoutIds.getChildAt(i).tag.toString() == ids) {
                                        rejected = layoutIds.getChildAt(i)
                                    }
                                }
                                rejected?.let { layoutIds.removeView(it) }
                            }
                            // The list reloads after every answer, behind a collect dialog that is
                            // still open. getPatients appends, so the shared list is emptied first.
                            adapter.patientList.clear()
                            // Notifying right after the clear shows an empty list until
                            // getPatients refills it.
                            adapter.notifyDataSetChanged()
                            (activity as PatientsActivity).getPatients()
                        }
                    })
                } else {
                    // Any status other than "OK" shows the server's message, or a default text if
                    // it sent none.
                    MyApplication.errorAlert(activity, jsonObject.optString("message", "Couldn't change order status"), "Patient Orders")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
}

/**
 * Answer of the patient's ZPL file request: the link goes to the download, which opens printing.
 */
class ZplFileListener(val adapter: PatientAdapter) : WebServiceListener {
    override fun onResponse(response: String) {
        Log.e("PatientZPL", response)
        // adapter.mContext must be an Activity, or this cast throws before anything is shown.
        val activity = adapter.mContext as Activity
        activity.runOnUiThread {
            try {
                val jsonObject = JSONObject(response)
                if (jsonObject.getString("status") == "OK") {
                    // false marks the file as a label, so downloadFile hands it to PrintActivity
                    // rather than a viewer app.
                    Utils.downloadFile(jsonObject.getString("link"), activity, false)
                } else {
                    MyApplication.errorAlert(activity, "Unable to get order file", "ZPL File")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
                // Unlike StatusUpdateListener, a malformed answer here also shows the error alert.
                MyApplication.errorAlert(activity, "Unable to get order file", "ZPL File")
            }
        }
    }
}
