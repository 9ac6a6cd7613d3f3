/*
 * Renders chat messages as list rows, each shown as either a right-hand or a left-hand bubble.
 * getView inflates resId once per new row and caches its child views in a ViewHolder stored in the
 * view's tag, then reuses that holder for recycled rows. A sender of "You" selects the right half
 * and any other sender the left half. Each half is filled with the name, the message parsed as
 * HTML, the date-time and an optional attachment icon. Tapping that icon downloads the message's
 * fileLink through Utils.downloadFile.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.app.phlebio.R
import com.app.phlebio.helper.URLImageParser
import com.app.phlebio.helper.Utils
import com.app.phlebio.model.Message

/**
 * No list is passed to ArrayAdapter, so its own storage stays empty; the rows come only from
 * messageList, the caller's list stored by reference.
 */
class MessageAdapter(context: Context, id: Int, list: ArrayList<Message>) : ArrayAdapter<Message>(context, id) {
    /**
     * Passed to URLImageParser and cast to Activity for downloads, so it must be an Activity when
     * an attachment icon is tapped.
     */
    var mContext: Context = context
    val resId: Int = id
    val messageList: ArrayList<Message> = list

    override fun getCount(): Int {
        return messageList.size
    }

    override fun getView(position: Int, convertView1: View?, parent: ViewGroup): View {
        var convertView = convertView1
        val holder: ViewHolder

        // Views are looked up once per inflated row and kept in the tag; a recycled row gets its
        // holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resId, parent, false)
            holder = ViewHolder()
            holder.txtLeftName = convertView?.findViewById(R.id.txtLeftName)
            holder.txtRightName = convertView?.findViewById(R.id.txtRightName)
            holder.txtLeftMessage = convertView?.findViewById(R.id.txtLeftMessage)
            holder.txtRightMessage = convertView?.findViewById(R.id.txtRightMessage)
            holder.imgLeft = convertView?.findViewById(R.id.imgLeft)
            holder.imgRight = convertView?.findViewById(R.id.imgRight)
            holder.txtLeftDateTime = convertView?.findViewById(R.id.txtLeftDateTime)
            holder.txtRightDateTime = convertView?.findViewById(R.id.txtRightDateTime)
            holder.layoutLeft = convertView?.findViewById(R.id.layoutLeft)
            holder.layoutRight = convertView?.findViewById(R.id.layoutRight)
            convertView?.tag = holder
        } else {
            holder = convertView.tag as ViewHolder
        }

        // The match ignores case, so "you" or "YOU" also go right. Both halves live in one row, so
        // each branch hides the other half and a recycled row shows nothing from its previous
        // message.
        if (messageList[position].senderName.equals("You", ignoreCase = true)) {
            holder.layoutRight?.visibility = View.VISIBLE
            holder.layoutLeft?.visibility = View.GONE
            holder.txtRightName?.text = messageList[position].senderName
            // URLImageParser, given the TextView it fills, is the image getter for any img tags in
            // the message HTML.
            holder.txtRightMessage?.text = Html.fromHtml(messageList[position].message, URLImageParser(holder.txtRightMessage, mContext), null)
            holder.txtRightDateTime?.text = messageList[position].dateTime
            // TextUtils.isEmpty is true for null or empty links; visibility is set in both cases
            // so a recycled row does not keep another message's icon.
            if (TextUtils.isEmpty(messageList[position].fileLink)) {
                holder.imgRight?.visibility = View.GONE
            } else {
                holder.imgRight?.visibility = View.VISIBLE
                holder.imgRight?.setOnClickListener {
                    // The link is read when the icon is tapped, using the position captured when
                    // the row was bound.
                    val fileUrl = messageList[position].fileLink
                    Utils.downloadFile(fileUrl, mContext as Activity, true)
                }
            }
        } else {
            holder.layoutRight?.visibility = View.GONE
            holder.layoutLeft?.visibility = View.VISIBLE
            holder.txtLeftName?.text = messageList[position].senderName
            holder.txtLeftMessage?.text = Html.fromHtml(messageList[position].message, URLImageParser(holder.txtLeftMessage, mContext), null)
            holder.txtLeftDateTime?.text = messageList[position].dateTime

            if (TextUtils.isEmpty(messageList[position].fileLink)) {
                holder.imgLeft?.visibility = View.GONE
            } else {
                holder.imgLeft?.visibility = View.VISIBLE
                holder.imgLeft?.setOnClickListener {
                    val fileUrl = messageList[position].fileLink
                    Utils.downloadFile(fileUrl, mContext as Activity, true)
                }
            }
        }

        // convertView is non-null here, because it was either supplied or inflated above.
        return convertView as View
    }

    /**
     * Holds both halves' views so each row is looked up once; the fields are nullable because
     * findViewById returns null for an id the layout lacks.
     */
    class ViewHolder {
        internal var txtLeftName: TextView? = null
        internal var txtRightName: TextView? = null
        internal var txtLeftMessage: TextView? = null
        internal var txtRightMessage: TextView? = null
        internal var imgLeft: ImageView? = null
        internal var imgRight: ImageView? = null
        internal var txtLeftDateTime: TextView? = null
        internal var txtRightDateTime: TextView? = null
        internal var layoutLeft: RelativeLayout? = null
        internal var layoutRight: RelativeLayout? = null
    }
}
