/*
 * Lists Message items as rows showing the subject, the receiver, the message id with a label in
 * front and the part of the timestamp before its first space. Rows are reused through a ViewHolder
 * kept in each row's tag. The adapter is also the permission callback and the image picker: a
 * granted permission places the adapter in ImagePicker.picker and starts the ImagePicker activity.
 * A picked image with a non-empty path is stored in imgPath and shown in imgFile.
 */
package com.app.phlebio.adapter

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.text.TextUtils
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
import android.widget.TextView
import com.app.phlebio.R
import com.app.phlebio.activity.AdminSubjectsActivity
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.ImagePicker
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.model.Message

class SubjectsAdapter(var mContext: Context, val resId: Int, val subjectList: ArrayList<Message>)
    : ArrayAdapter<Message>(mContext, resId), PermissionHelper.PermissionCallback, ImagePicker.Picker
{

    lateinit var imgFile: ImageView
    // Path of the last image picked; it stays empty until onImagePicked receives a non-empty path.
    var imgPath = ""

    // Holds a row's child views so that recycled rows skip the findViewById lookups.
    class ViewHolder
    {
        internal var txtMessageId: TextView? = null
        internal var textSubject: TextView? = null
        internal var textReceiver: TextView? = null
        internal var textDate: TextView? = null
        internal var txtReply: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {

        val view: View
        val holder: ViewHolder

        if (convertView == null){

            val inflater = LayoutInflater.from(context)
            // Passing false leaves attaching the row to the list view. The parent is given only so
            // the row's layout params resolve against it.
            view = inflater.inflate(resId, parent, false)

            holder = ViewHolder()
            holder.txtMessageId = view.findViewById(R.id.txtMessageId)
            holder.textSubject = view.findViewById(R.id.textSubject)
            holder.textReceiver = view.findViewById(R.id.textReceiver)
            holder.textDate = view.findViewById(R.id.textDate)
            holder.txtReply = view.findViewById(R.id.txtReply)

            view.tag = holder
        }
        else{

            // A recycled row already carries its holder in the tag, so only the text is rebound
            // below.
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        holder.textSubject?.text = subjectList[position].subject
        holder.textReceiver?.text = subjectList[position].receiverName
        // The label is put in front of the id as stored, so id 7 shows as "Messsage Id: 7".
        holder.txtMessageId?.text = "Messsage Id: " + subjectList[position].messageId
        // Only the text before the first space is kept: "A B" shows "A". A value without a space
        // is shown whole, and an empty dateTime shows an empty string.
        holder.textDate?.text = subjectList[position].dateTime.split(" ")[0]

        return view
    }

    private fun showDialog() {

        val display = (mContext as Activity).windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        val dialog = Dialog(mContext)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_add_message)

        val lp = WindowManager.LayoutParams()
        lp.copyFrom(dialog.window!!.attributes)
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT
        lp.gravity = Gravity.CENTER
        dialog.window!!.attributes = lp

        val etSubject = dialog.findViewById<EditText>(R.id.etSubject)
        val etMessage = dialog.findViewById<EditText>(R.id.etMessage)
        imgFile = dialog.findViewById<ImageView>(R.id.imgFile)
        val btnAdd = dialog.findViewById<Button>(R.id.btnAdd)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)

        imgFile.setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {

                AdminSubjectsActivity.permissionHelper?.request(this@SubjectsAdapter)
            }
        })

        btnCancel.setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {

                dialog.dismiss()
            }
        })

        btnAdd.setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View?) {

                val subject = etSubject.text.toString().trim()
                val message = etMessage.text.toString().trim()

                if (!TextUtils.isEmpty(subject) && !TextUtils.isEmpty(message))
                    return

                MyApplication.warningAlert(mContext as Activity, "Please fill subject and message first", "Add Message")
            }
        })

        dialog.show()
    }

    // ArrayAdapter was built without subjectList, so its own count would be zero; the row count
    // has to come from subjectList here.
    override fun getCount(): Int {

        return subjectList.size
    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>, requestCode: Int) {

    }

    // The picker is set on ImagePicker before its activity is started, so it is already in place
    // when that activity runs. startActivity is called on mContext as given.
    override fun onPermissionGranted(requestCode: Int) {

        ImagePicker.picker = this@SubjectsAdapter
        mContext.startActivity(Intent(mContext, ImagePicker::class.java))
    }

    // Both kinds of denial show the same alert, and both cast mContext to Activity, so an Activity
    // context is required.
    override fun onPermissionDeniedBySystem(requestCode: Int) {

        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    override fun onPermissionDenied(requestCode: Int) {

        MyApplication.errorAlert(mContext as Activity, "You need to allow Write Storage Permission", "Write Permission")
    }

    // An empty path is ignored even if a bitmap arrives, which leaves imgPath and the image
    // unchanged. A null bitmap with a non-empty path clears the image view.
    override fun onImagePicked(bitmap: Bitmap?, imagePath: String) {

        if (!TextUtils.isEmpty(imagePath)) {

            this.imgPath = imagePath

            imgFile.setImageBitmap(bitmap)
        }
    }
}
