/*
 * Lists orders as rows with a 1-based number, the client name and a print icon, and fetches a file
 * for the order whose icon is tapped. A tap stores the row index in selectedPos and asks
 * OrderDetailActivity's permission helper for permission, with this adapter as the callback. When
 * permission is granted, getFile posts that order's id and primeInsuranceId. An OK reply passes
 * the returned link to Utils.downloadFile; a denial, any other status or unreadable JSON shows an
 * error alert instead.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.app.phlebio.R
import com.app.phlebio.activity.OrderDetailActivity
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.Utils
import com.app.phlebio.model.Order
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import org.json.JSONException
import org.json.JSONObject

class OrderPrintBarsAdapter(var mContext: Context, val resId: Int, val orderList: ArrayList<Order>)
    : ArrayAdapter<Order>(mContext, resId), PermissionHelper.PermissionCallback
{

    // Index of the row whose print icon was tapped last. It carries that choice from the click
    // handler to onPermissionGranted, which runs later through the permission callback.
    var selectedPos = 0

    class ViewHolder
    {
        internal var txtCount: TextView? = null
        internal var imgPrint: ImageView? = null
        internal var txtName: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        val view: View
        val holder: ViewHolder

        // A null convertView means there is no row to recycle, so a new row is inflated and its
        // holder is stored in the tag. Otherwise the holder is read back from the tag.
        if (convertView == null){
            view = LayoutInflater.from(context).inflate(resId, parent, false)

            holder = ViewHolder()
            holder.txtCount = view.findViewById(R.id.txtCount)
            holder.txtName = view.findViewById(R.id.txtName)
            holder.imgPrint = view.findViewById(R.id.imgPrint)

            view.tag = holder
        }
        else{
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        // Position 0 shows "1".
        holder.txtCount?.text = (position + 1).toString()

        var name = orderList[position].clientName

        // drop a trailing comma from the client name
        if (name.endsWith(","))
            // Only one comma is removed: "ABC," becomes "ABC", and "ABC,," becomes "ABC,".
            name = name.substring(0 , (name.length - 1))

        holder.txtName?.text = name

        holder.imgPrint?.setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {

                // The listener is set again on every bind, so a recycled row reports its current
                // position.
                selectedPos = position

                OrderDetailActivity.permissionHelper?.request(this@OrderPrintBarsAdapter)
            }

        })

        return view
    }

    // The superclass was built without the list, so its own count would be zero; taking the size
    // from orderList is what makes rows appear.
    override fun getCount(): Int {

        return orderList.size
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>, requestCode: Int) {

    }

    override fun onPermissionGranted(requestCode: Int) {

        getFile(orderList[selectedPos].orderId, orderList[selectedPos].primeInsuranceId)
    }

    // A system denial and a user denial show the same alert. Like getFile, this casts mContext to
    // Activity, so the adapter needs an Activity context.
    override fun onPermissionDeniedBySystem(requestCode: Int) {

        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDenied(requestCode: Int) {

        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    private fun getFile(orderId: String, labId: String) {

        // Names and values are paired by position: order_id gets orderId, and labid gets the labId
        // argument.
        val params = WebServiceHandler
                .createBuilder(
                        arrayOf("order_id", "labid"),
                        arrayOf(orderId, labId))

        val wh = WebServiceHandler(mContext)

        wh.setServiceListener(object : WebServiceListener {

            override fun onResponse(response: String) {

                Log.e("SingleZPL", response)

                (mContext as Activity).runOnUiThread(object : Runnable{

                    override fun run() {

                        try {
                            // getString throws JSONException when a key is missing, so a reply
                            // without "status", or an OK reply without "link", reaches the catch
                            // block just as malformed JSON does.
                            val json = JSONObject(response)

                            if (json.getString("status") == "OK") {

                                Utils.downloadFile(json.getString("link"), mContext as Activity, false)
                            }
                            else
                                MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            MyApplication.errorAlert(mContext as Activity, "Unable to get order file", "ZPL File")
                        }
                    }
                })
            }
        })

        wh.post(AppConstants.URL_GET_SIGNLE_LAB_ZPL_FILE, params, true)
    }
}
