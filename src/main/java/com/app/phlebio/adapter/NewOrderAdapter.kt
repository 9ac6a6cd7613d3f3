/*
 * Binds one patient's orders to rows of a shared row layout, reading each row's data from
 * orderList by position. getView reuses a row's ViewHolder where it can and fills in its texts. It
 * also attaches click handlers that either open OrderDetailActivity with the order id and status,
 * or pass the row to printer through NewOrdersActivity's permission helper.
 */
package com.app.phlebio.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

import com.app.phlebio.R
import com.app.phlebio.activity.NewOrdersActivity
import com.app.phlebio.activity.OrderDetailActivity
import com.app.phlebio.model.Order

/**
 * List adapter for one patient's order rows. The orders live in orderList, which the activity
 * refills in place, so getCount is overridden to read from orderList. status is handed on to the
 * order details, where it decides the collect and reject actions. The rows have no phone, address
 * or status change of their own, so those controls are hidden.
 */
class NewOrderAdapter(context: Context, id: Int, list: ArrayList<Order>, status: Int) : ArrayAdapter<Order>(context, id) {
    /**
     * Used to start the details screen. The row inflater uses the adapter's own context, which is
     * this same object.
     */
    var mContext: Context = context
    /**
     * Inflated for every new row. If an id looked up below is missing from it, that holder field
     * stays null and its updates are skipped.
     */
    val resId = id
    /**
     * Held by reference, so rows show whatever the caller has put into this list at the next
     * notifyDataSetChanged.
     */
    val orderList = list
    val status: Int = status
    /** Prints a row's label through OrderAdapter's permission callbacks and label download. */
    val printer = OrderAdapter(context, id, list, "")

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Shadows the parameter so that a freshly inflated row can be assigned to it.
        var convertView = convertView

        val holder: ViewHolder?
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resId, parent, false)

            holder = ViewHolder()
            holder.txtOrderId = convertView?.findViewById<TextView>(R.id.txtOrderId)
            holder.txtClientName = convertView?.findViewById<TextView>(R.id.txtClientName)
            holder.txtPatientName = convertView?.findViewById<TextView>(R.id.txtPatientName)
            holder.txtServiceDate = convertView?.findViewById<TextView>(R.id.txtServiceDate)
            holder.txtStatus = convertView?.findViewById<TextView>(R.id.txtStatus)
            holder.txtAddress = convertView?.findViewById<TextView>(R.id.txtAddress)
            holder.txtDistance = convertView?.findViewById<TextView>(R.id.txtDistance)
            holder.imgView = convertView?.findViewById<View>(R.id.imgView)
            holder.imgPrint = convertView?.findViewById<ImageView>(R.id.imgPrint)
            convertView?.findViewById<View>(R.id.imgPhone)?.visibility = View.GONE
            convertView?.findViewById<View>(R.id.imgMap)?.visibility = View.GONE
            convertView?.findViewById<View>(R.id.imgStatus)?.visibility = View.GONE

            convertView?.tag = holder
        } else {
            // Every row this adapter inflates carries a ViewHolder tag, so the cast holds for
            // recycled rows.
            holder = convertView.tag as ViewHolder
        }

        val order = orderList.get(position)
        // For example, order code 1234 shows as "#1234".
        holder.txtOrderId?.text = "#" + order.orderCode
        // The row shares row_order with OrderAdapter: the lab test takes the client line and the
        // room the address line, as these orders have neither.
        holder.txtClientName?.text = order.labTest
        holder.txtPatientName?.text = order.patientName
        holder.txtServiceDate?.text = order.serviceDate
        holder.txtStatus?.text = order.currentStatus
        holder.txtAddress?.text = "Room " + order.room

        // The warning and draw-time marks share the last line, e.g. "Warning  Draw time 10:30".
        var marks = ""
        // For both flags, only the value 1 counts as set.
        if (order.warningstatus == 1) {
            marks = "Warning"
        }
        if (order.drawtimepicture == 1) {
            // trim drops the leading spaces when there is no warning, giving for example "Draw
            // time 10:30".
            marks = (marks + "  Draw time " + order.drawTime).trim()
        }
        holder.txtDistance?.text = marks

        // Set again on every bind, so a recycled row opens and prints the order at its current
        // position. The row and its View control both open the order.
        val openOrder = object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The details screen gets only the order id and this adapter's status, not the
                // Order object itself.
                mContext.startActivity(Intent(mContext, OrderDetailActivity::class.java).putExtra("orderId", orderList.get(position).orderId).putExtra("status", status))
            }
        }
        convertView?.setOnClickListener(openOrder)
        holder.imgView?.setOnClickListener(openOrder)
        holder.imgPrint?.setOnClickListener {
            // selectedPos tells printer which row to print. The permission helper may answer at
            // once or later; if the helper is null, the tap does nothing.
            printer.selectedPos = position
            NewOrdersActivity.permissionHelper?.request(printer)
        }

        // Never null here: it is either the recycled row or the one just inflated.
        return convertView as View
    }

    override fun getCount(): Int {
        return orderList.size
    }

    /**
     * Caches a row's views so that a recycled row skips findViewById.
     */
    class ViewHolder {
        internal var txtOrderId: TextView? = null
        internal var txtClientName: TextView? = null
        internal var txtPatientName: TextView? = null
        internal var txtServiceDate: TextView? = null
        internal var txtStatus: TextView? = null
        internal var txtAddress: TextView? = null
        internal var txtDistance: TextView? = null
        internal var imgView: View? = null
        internal var imgPrint: ImageView? = null
    }
}
