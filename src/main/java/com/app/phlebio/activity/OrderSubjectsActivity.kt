/*
 * Lists the message conversations of one order and lets the user start a new one, with an optional
 * file or camera attachment. onCreate fetches the admin list first and calls getOrderMessages only
 * when that succeeds, so a failed admin fetch leaves the message list unloaded. Each conversation
 * is shown by its first message, and tapping a row opens MessageActivity with the whole
 * conversation. The add dialog stores its attachment views in activity fields; the permission,
 * file and image callbacks later update those fields, and a successful send clears and reloads the
 * list. Both spinner lists hold entries of the form "id::name", which setSpinnerAdapter and the
 * send path split apart.
 */
package com.app.phlebio.activity

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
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
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.adapter.SubjectsAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.NestedListView
import com.app.phlebio.helper.ImagePicker
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Message
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import java.io.File
import java.io.Serializable

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class OrderSubjectsActivity : AppCompatActivity(), PermissionHelper.PermissionCallback, FileSelectionActivity.FilePicker, ImagePicker.Picker {
    /**
     * Request code handed to PermissionHelper; onPermissionGranted does not check it.
     */
    val REQUEST_WRITE_STORAGE = 1001
    /**
     * These attachment views are looked up in showDialog, so they always belong to the dialog
     * opened most recently and stay unset until the first dialog opens.
     */
    lateinit var layoutSelected: RelativeLayout
    lateinit var imgDelete: ImageView
    lateinit var txtFileName: TextView
    /**
     * Set by the file and camera icons just before the permission request. onPermissionGranted
     * reads it to choose the file browser (true) or the image picker (false).
     */
    var openFile: Boolean = false
    lateinit var imgFile: ImageView
    /**
     * Path of the file to upload with the next message; addMessage adds an image part only when
     * this is not empty.
     */
    var imgPath = ""
    /**
     * One entry per conversation: its first message, whose messageList holds the whole
     * conversation, including that first message.
     */
    var subjectsList: ArrayList<Message> = ArrayList()
    /**
     * Entries of the form "id::name", filled once by loadAdminList with the placeholder at index
     * 0, and used as is for each dialog's receiver spinner.
     */
    var adminList: ArrayList<String> = ArrayList()
    var orderId: String = ""
    var orderCode: String = ""
    /**
     * Cached across dialogs. showDialog calls getServiceHubList only while this is empty, so a
     * fetch that added nothing is tried again when the next dialog opens.
     */
    var serviceHubList: ArrayList<String> = ArrayList()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_subjects)
        // Both extras are required: the !! throws if orderId or orderCode is missing, before the
        // screen is built.
        orderId = intent.getStringExtra("orderId")!!
        orderCode = intent.getStringExtra("orderCode")!!
        val toolbar = findViewById<RelativeLayout>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE
        val title = findViewById<TextView>(R.id.txtTitle)
        title.text = orderCode
        // Storage and camera are requested together, whether the user then picks a file or takes a
        // photo.
        permissionHelper = PermissionHelper(this,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
            ),
            REQUEST_WRITE_STORAGE
        )
        // Starts the chain that also loads the messages, since loadAdminList calls
        // getOrderMessages on success.
        loadAdminList()
        findViewById<RelativeLayout>(R.id.layoutAddMessage)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    showDialog()
                }
            })
        findViewById<NestedListView>(R.id.listMessage).setOnItemClickListener(object :
            AdapterView.OnItemClickListener {
            override fun onItemClick(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                // position indexes subjectsList because getOrderMessages builds the list's adapter
                // from it.
                startActivity(
                    Intent(this@OrderSubjectsActivity, MessageActivity::class.java).putExtra(
                        "list",
                        subjectsList[position].messageList as Serializable
                    ).putExtra("orderId", orderId)
                )
            }
        })
        findViewById<ImageView>(R.id.imgBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })
    }

    /**
     * Posts user=1 and turns each adminlist item into an "id::name" string, so {admin_id: 7,
     * admin_name: "Desk"} becomes "7::Desk". The placeholder is inserted at index 0 after the
     * loop, so it always leads the list. A non-OK status or a body that fails to parse shows an
     * alert, and the messages are then never requested.
     */
    private fun loadAdminList() {
        val params = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("1"))

        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AdminList", response)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getString("status") == "OK") {
                                val jsonArray = jsonObject.getJSONArray("adminlist")
                                for (i in 0 until jsonArray.length()) {
                                    adminList.add(
                                        "" + jsonArray.getJSONObject(i).getInt("admin_id") + "::" + jsonArray.getJSONObject(
                                            i
                                        ).getString("admin_name")
                                    )
                                }
                                adminList.add(0, "0::Select Admin")
                                getOrderMessages()
                            } else {
                                MyApplication.alertDialog(
                                    this@OrderSubjectsActivity,
                                    "Couldn't get receiver list",
                                    "Message"
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            MyApplication.alertDialog(
                                this@OrderSubjectsActivity,
                                "Couldn't get receiver list",
                                "Message"
                            )
                        }
                    }
                })
            }
        })
        handler.post(AppConstants.URL_GET_ADMIN_LIST, params, true)
    }

    /**
     * Fetches this user's messages for the order. message_details is an array of conversations,
     * and each conversation is itself an array of messages. For example, [[a, b], [c]] gives
     * subjectsList [a, c], with a.messageList = [a, b] and c.messageList = [c].
     */
    internal fun getOrderMessages() {
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val params = WebServiceHandler.createBuilder(
            arrayOf("tech_id", "order_id"),
            arrayOf(userId, orderId)
        )

        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AdminMsgs", response)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getString("status") == "OK") {
                                val messageArray = jsonObject.getJSONArray("message_details")
                                for (i in 0 until messageArray.length()) {
                                    val sublistArray = messageArray.getJSONArray(i)
                                    val subjectList = ArrayList<Message>()

                                    for (j in 0 until sublistArray.length()) {
                                        val jsonData = sublistArray.getJSONObject(j)
                                        val message = Message()
                                        message.id = jsonData.getInt("id")
                                        message.messageId = jsonData.getInt("conversation_id")
                                        message.senderId = jsonData.getInt("sender_id")
                                        message.receiveId = jsonData.getInt("receiver_id")
                                        message.subject = jsonData.getString("conversation_subject")
                                        message.message = jsonData.getString("conversation_message")
                                        message.senderName = jsonData.getString("sender_name")
                                        message.receiverName = jsonData.getString("receiver_name")
                                        message.dateTime = jsonData.getString("datetime")
                                        message.fileLink = jsonData.getString("filelink")

                                        // Only the first message of each conversation becomes a
                                        // row.
                                        if (j == 0)
                                            subjectsList.add(message)

                                        subjectList.add(message)
                                    }
                                    // Index i points at this conversation's row only because
                                    // subjectsList starts empty and each conversation has added
                                    // exactly one row; addMessage clears the list before it calls
                                    // this method again.
                                    subjectsList[i].messageList = subjectList
                                }
                                // Each load sets a new adapter instead of refreshing the old one.
                                findViewById<NestedListView>(R.id.listMessage).setAdapter(
                                    SubjectsAdapter(
                                        this@OrderSubjectsActivity,
                                        R.layout.row_subject,
                                        subjectsList
                                    )
                                )
                                findViewById<NestedListView>(R.id.listMessage).setEmptyView(
                                    findViewById<TextView>(
                                        R.id.emptyView
                                    )
                                )
                            } else {
                                // A non-OK status shows an error alert, while a JSONException is
                                // only printed; in both cases no new adapter is set.
                                MyApplication.errorAlert(
                                    this@OrderSubjectsActivity,
                                    "Couldn't get messages",
                                    "Messages"
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        })
        handler.post(AppConstants.URL_FETCH_ORDER_MESSAGE, params, true)
    }

    /**
     * Builds and shows the add-message dialog at full width, content height and centred. Sending
     * starts only once subject, message, receiver and, when the alert box is ticked, a service hub
     * are all filled. If any is missing, a warning is shown and the dialog stays open with its
     * input.
     */
    private fun showDialog() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_add_message)
        val layoutParams = WindowManager.LayoutParams()
        // Copies the dialog's current window attributes, so only the size and gravity set below
        // change.
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        dialog.window!!.attributes = layoutParams

        val spinnerReceiver = dialog.findViewById<Spinner>(R.id.spinnerAdmin)
        val spinnerAlert = dialog.findViewById<Spinner>(R.id.spinnerAlert)
        val checkAlert = dialog.findViewById<CheckBox>(R.id.checkAlert)
        val etSubject = dialog.findViewById<EditText>(R.id.etSubject)
        val etMessage = dialog.findViewById<EditText>(R.id.etMessage)
        // These fields are reassigned for every dialog, so the file and image callbacks update the
        // dialog that is open now. A new dialog shows no attachment row, so it starts with no file.
        imgPath = ""
        layoutSelected = dialog.findViewById(R.id.layoutSelected)
        imgDelete = dialog.findViewById(R.id.imgDelete)
        txtFileName = dialog.findViewById(R.id.txtFileName)
        imgFile = dialog.findViewById(R.id.imgFile)
        val imgCamera = dialog.findViewById<ImageView>(R.id.imgCamera)
        val btnAdd = dialog.findViewById<Button>(R.id.btnAdd)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)
        // Uses whatever loadAdminList has stored so far, so the spinner is empty if that list has
        // not arrived.
        setSpinnerAdapter(spinnerReceiver, adminList)
        // The service hub spinner is shown only while the alert box is ticked.
        checkAlert.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(view: CompoundButton?, isChecked: Boolean) {
                if (isChecked) spinnerAlert.visibility = View.VISIBLE else spinnerAlert.visibility =
                        View.GONE
            }
        })
        // Both attach icons go through the same permission request; openFile tells
        // onPermissionGranted which picker to start.
        imgFile.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                openFile = true
                permissionHelper?.request(this@OrderSubjectsActivity)
            }
        })
        imgCamera.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                openFile = false
                permissionHelper?.request(this@OrderSubjectsActivity)
            }
        })
        // Removes the attachment by hiding its row and clearing the path, so addMessage sends no
        // image part.
        imgDelete.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                layoutSelected.visibility = View.GONE
                imgPath = ""
            }
        })
        btnCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                dialog.dismiss()
            }
        })
        btnAdd.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val subject: String = etSubject.text.toString().trim()
                val message: String = etMessage.text.toString().trim()
                // Sent as supplyalert: "1" when the alert box is ticked, "0" otherwise.
                val isAlert: String =
                    if (checkAlert.isChecked) "1" else "0"
                if (TextUtils.isEmpty(subject) || TextUtils.isEmpty(message))
                    MyApplication.warningAlert(
                        this@OrderSubjectsActivity,
                        "Please fill subject and message first",
                        "Add Message"
                    )
                else {
                    // Position 0 is the "Select Admin" placeholder added in loadAdminList; -1 is an
                    // empty spinner, opened before that list arrived or after it failed.
                    if (spinnerReceiver.selectedItemPosition <= 0) {
                        MyApplication.warningAlert(
                            this@OrderSubjectsActivity,
                            "Please select admin first",
                            "Add Message"
                        )
                        return
                    }
                    if (checkAlert.isChecked) {
                        // Position 0 is the "Select Service Hub" placeholder; -1 an empty spinner.
                        if (spinnerAlert.selectedItemPosition <= 0) {
                            MyApplication.warningAlert(
                                this@OrderSubjectsActivity,
                                "Please select service hub first",
                                "Add Message"
                            )
                            return
                        }
                    }
                    // Only the id before "::" is sent, so "12::North" gives "12". With the alert
                    // box unticked, servicehub stays empty.
                    var servicehub: String = ""
                    if (checkAlert.isChecked) {
                        servicehub = if (spinnerAlert.selectedItemPosition != 0)
                            spinnerAlert.selectedItem.toString().split("::")[0]
                        else ""
                    }
                    // The dialog is passed along so that it is closed only after the server
                    // accepts the message.
                    addMessage(subject, message, spinnerReceiver, servicehub, isAlert, dialog)
                }
            }
        })
        // The dialog is shown before the hub list arrives; when the list comes back,
        // getServiceHubList fills this dialog's spinner.
        dialog.show()

        // Fetched only while the cache is empty; after that, each dialog reuses the cached list.
        if (serviceHubList.size == 0)
            getServiceHubList(spinnerAlert)
        else
            setSpinnerAdapter(spinnerAlert, serviceHubList)
    }

    /**
     * Sends the new message as a multipart form, taking the receiver id from the part of the
     * selected spinner entry before "::". On an OK status it clears the attachment path and
     * subjectsList, reloads through getOrderMessages and closes the dialog. Otherwise the dialog
     * stays open with its input, so the user can send again.
     */
    private fun addMessage(
        subject: String,
        message: String,
        spinnerReceiver: Spinner,
        serviceHub: String,
        alert: String,
        dialog: Dialog
    ) {
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        val params = WebServiceHandler.createMultiPartBuilder(
            arrayOf("tech_id", "subject", "message", "receiver_id", "order_id", "supplyalert", "servicehub"),
            arrayOf(
                userId,
                subject,
                message,
                spinnerReceiver.selectedItem.toString().split("::")[0],
                orderId,
                alert,
                serviceHub
            )
        )
        if (!TextUtils.isEmpty(imgPath)) {
            // Index 0 of the result is used as the part's file name and index 1 as its media type.
            val mimeInfo = WebServiceHandler.getFileNameAndType(imgPath)
            Log.e("type", "" + mimeInfo[1])
            // The file at imgPath is added as a form part named image.
            params.setType(MultipartBody.FORM).addFormDataPart(
                "image",
                "" + mimeInfo[0],
                RequestBody.create(MediaType.parse(mimeInfo[1]), File(imgPath))
            )
        }
        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AddMSG", response)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getString("status") == "OK") {
                                // subjectsList must be emptied before getOrderMessages runs,
                                // because that method pairs rows with conversations by index.
                                imgPath = ""
                                subjectsList.clear()
                                getOrderMessages()
                                dialog.dismiss()
                            } else {
                                MyApplication.errorAlert(
                                    this@OrderSubjectsActivity,
                                    "Couldn't add message",
                                    "Add Message"
                                )
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }
                })
            }
        })
        handler.postMultiPart(AppConstants.URL_ADD_ORDER_MESSAGE, params)
    }

    /**
     * Works like loadAdminList but reads servicehublist from its own URL and puts "0::Select
     * Service Hub" at index 0. The result is cached in serviceHubList and also set on the spinner
     * passed in, which belongs to the dialog that made the request.
     */
    private fun getServiceHubList(spinnerAlert: Spinner) {
        val params = WebServiceHandler.createBuilder(arrayOf("user"), arrayOf("1"))

        val handler = WebServiceHandler(this)
        handler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("ServHubList", response)
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val jsonObject = JSONObject(response)
                            if (jsonObject.getString("status") == "OK") {
                                val jsonArray = jsonObject.getJSONArray("servicehublist")
                                for (i in 0 until jsonArray.length()) {
                                    serviceHubList.add(
                                        "" + jsonArray.getJSONObject(i).getInt("servicehub_id") + "::" + jsonArray.getJSONObject(
                                            i
                                        ).getString("servicehub_name")
                                    )
                                }
                                serviceHubList.add(0, "0::Select Service Hub")
                                setSpinnerAdapter(spinnerAlert, serviceHubList)
                            } else {
                                MyApplication.alertDialog(
                                    this@OrderSubjectsActivity,
                                    "Couldn't get service hub list",
                                    "Message"
                                )
                            }
                        } catch (e: JSONException) {
                            // A parse failure is only printed, and the spinner gets no adapter
                            // from this call.
                            e.printStackTrace()
                        }
                    }
                })
            }
        })
        handler.post(AppConstants.URL_GET_SERVICE_HUB_LIST, params, true)
    }

    /**
     * Registers this activity as the picker's listener before starting it; the result then comes
     * back through onFilesSelected or onImagePicked.
     */
    override fun onPermissionGranted(requestCode: Int) {
        if (openFile) {
            FileSelectionActivity.setOnFilePickListener(this)
            startActivity(Intent(this, FileSelectionActivity::class.java).putExtra("filter", "file"))
        } else {
            ImagePicker.picker = this
            startActivity(Intent(this, ImagePicker::class.java))
        }
    }

    /**
     * Partial grants and denials do nothing, so the dialog keeps its current attachment.
     */
    override fun onIndividualPermissionGranted(grantedPermission: Array<out String>?, requestCode: Int) {
    }

    override fun onPermissionDenied(requestCode: Int) {
    }

    override fun onPermissionDeniedBySystem(requestCode: Int) {
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The helper is null after onDestroy, and the safe call then skips forwarding.
        permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Only the first selected file is kept. The row shows the text after the last "/", so
     * "/a/b/report.pdf" gives "report.pdf"; a path with no "/" gives index 0 and is shown in full.
     */
    override fun onFilesSelected(resultFileList: ArrayList<File>?) {
        imgPath = resultFileList?.get(0)?.path ?: ""
        if (!TextUtils.isEmpty(imgPath)) {
            val index = imgPath.lastIndexOf("/") + 1
            val fileName = imgPath.substring(index)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    /**
     * The bitmap is ignored and only the path is stored. A null or empty path leaves the previous
     * attachment in place.
     */
    override fun onImagePicked(bitmap: Bitmap?, imagePath: String?) {
        if (!TextUtils.isEmpty(imagePath)) {
            imgPath = imagePath!!
            val index = imgPath.lastIndexOf("/") + 1
            val fileName = imgPath.substring(index)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    // Entries are "id::name": the name is shown and the id is kept as the view's tag.
    internal fun setSpinnerAdapter(spinner: Spinner?, list: ArrayList<String>) {
        // Every entry must contain "::", because listData[1] is read for each row. getView fills
        // the closed spinner and getDropDownView fills each open row, both the same way.
        val adapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val parentView = super.getView(position, convertView, parent)
                val listData = list[position].split("::")
                val id = listData[0]
                val name = listData[1]
                val tvSpinner = parentView.findViewById<TextView>(android.R.id.text1)
                tvSpinner.text = name
                tvSpinner.tag = id
                return parentView
            }

            override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
                val parentView = super.getDropDownView(position, convertView, parent)
                val listData = list[position].split("::")
                val id = listData[0]
                val name = listData[1]
                val tvSpinner = parentView.findViewById<TextView>(android.R.id.text1)
                tvSpinner.text = name
                tvSpinner.tag = id
                return parentView
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.setAdapter(adapter)
    }

    companion object {
        /**
         * The helper is kept in the companion object, so it is shared by every instance of this
         * activity. Each onCreate replaces it, and onDestroy clears it.
         */
        var permissionHelper: PermissionHelper? = null
    }

    override fun onDestroy() {
        super.onDestroy()
        permissionHelper = null
    }
}
