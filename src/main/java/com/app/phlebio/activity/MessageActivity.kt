/*
 * Shows a message thread passed in through the intent and lets the user post a reply, optionally
 * with one attached file or camera image. Both attachment buttons share one permission request,
 * and the openFile flag set before it decides in onPermissionGranted which picker opens. Each
 * picker reports back through its callback, which stores the path in imgPath and shows the
 * selected-file row. Sending builds a multipart form from the first message in the list plus
 * orderId, posts it, and on an OK status appends the returned message and resets the input and
 * attachment.
 */
package com.app.phlebio.activity

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.adapter.MessageAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.ImagePicker
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Message
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener

import java.io.File
import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_message.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class MessageActivity : AppCompatActivity(), PermissionHelper.PermissionCallback, FileSelectionActivity.FilePicker, ImagePicker.Picker {
    lateinit var adapter: MessageAdapter
    /**
     * True after the attach button, false after the camera button; it is read only once permission
     * is granted, so it must be set before the request.
     */
    var openFile: Boolean = false
    var permissionHelper: PermissionHelper? = null
    /**
     * Empty means a store message; a non-empty value selects the order endpoint and the order
     * field names in the response.
     */
    var orderId: String = ""
    var messageList: ArrayList<Message> = arrayListOf()
    val REQUEST_WRITE_STORAGE = 1001
    /**
     * Empty means no attachment; it is cleared by the delete button and after a successful reply.
     */
    var imgPath: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message)
        permissionHelper = PermissionHelper(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
            REQUEST_WRITE_STORAGE
        )
        // sendReply and its response handler read element 0, so the list needs at least one
        // message before a reply is sent.
        messageList = intent.getSerializableExtra("list") as ArrayList<Message>
        if (intent.hasExtra("orderId")) {
            // Without the extra, orderId stays empty and the thread is treated as a store message.
            orderId = intent.getStringExtra("orderId")!!
        }
        adapter = MessageAdapter(this, R.layout.row_message, messageList)
        listMessage.adapter = adapter
        imgAttach.setOnClickListener {
            openFile = true
            permissionHelper?.request(this)
        }

        imgCamera.setOnClickListener {
            openFile = false
            permissionHelper?.request(this)
        }

        imgDelete.setOnClickListener {
            // Clearing imgPath drops the attachment, since sendReply adds the image part only for
            // a non-empty path.
            layoutSelected.visibility = View.GONE
            imgPath = ""
        }

        imgSend.setOnClickListener {
            // Trimmed, so input of only spaces is rejected by the check below.
            val message = etMessage.text.toString().trim()
            if (TextUtils.isEmpty(message)) {
                MyApplication.warningAlert(this, "Write message first", "Message")
                return@setOnClickListener
            }
            sendReply(message)
        }
        imgBack.setOnClickListener { finish() }
    }

    private fun sendReply(message: String) {
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID, "")
        // Names and values pair by position: tech_id gets the stored user id (empty by default),
        // message_id and receiver_id come from the first message, and order_id may be empty.
        var builder = WebServiceHandler.createMultiPartBuilder(
            arrayOf("tech_id", "message_id", "message", "receiver_id", "order_id"),
            arrayOf(userId, messageList[0].messageId.toString(), message, messageList[0].receiveId.toString(), orderId)
        )
        if (!TextUtils.isEmpty(imgPath)) {
            // Element 0 is used as the part's file name and element 1 as its media type.
            val mime = WebServiceHandler.getFileNameAndType(imgPath)
            Log.e("type", "" + mime[1])
            Log.e("image", mime[0])
            builder = builder.setType(MultipartBody.FORM)
                .addFormDataPart("image", mime[0], RequestBody.create(MediaType.parse(mime[1]), File(imgPath)))
        }
        val handler = WebServiceHandler(this)
        handler.serviceListener = object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("AddReply", response)
                // Parsing and the view updates below run on the main thread, which Android
                // requires for touching views.
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        // The comparison ignores case, so "ok" also counts as success.
                        if (json.getString("status").equals("OK", true)) {
                            Toast.makeText(this@MessageActivity, "Reply Added Successfully", Toast.LENGTH_SHORT).show()
                            val jsonDetails: JSONObject = json.getJSONObject("message_details")
                            val message = Message()
                            // The two endpoints name their fields differently: store replies
                            // return message_id and message, order replies conversation_id and
                            // conversation_message; the remaining fields are shared.
                            if (TextUtils.isEmpty(orderId)) {
                                message.messageId = jsonDetails.getInt("message_id")
                                message.message = jsonDetails.getString("message")
                            } else {
                                message.messageId = jsonDetails.getInt("conversation_id")
                                message.message = jsonDetails.getString("conversation_message")
                            }
                            message.senderId = jsonDetails.getInt("sender_id")
                            message.receiveId = jsonDetails.getInt("receiver_id")
                            // The response carries no subject, so the new message copies it from
                            // the thread's first message.
                            message.subject = messageList[0].subject
                            message.senderName = jsonDetails.getString("sender_name")
                            message.receiverName = jsonDetails.getString("receiver_name")
                            message.dateTime = jsonDetails.getString("datetime")
                            message.fileLink = jsonDetails.getString("filelink")
                            messageList.add(message)
                            etMessage.text.clear()
                            layoutSelected.visibility = View.GONE
                            imgPath = ""
                            adapter.notifyDataSetChanged()
                            // adapter.count is one past the last index, which scrolls the new
                            // reply into view.
                            listMessage.smoothScrollToPosition(adapter.count)
                        } else MyApplication.errorAlert(this@MessageActivity, "Couldn't add reply", "Message")
                    } catch (e: JSONException) {
                        // A body that is not JSON or lacks a field ends here; only the stack trace
                        // is printed and the input and attachment are left as they were.
                        e.printStackTrace()
                    }
                }
            }
        }
        // Store messages have no order; order conversations use their own endpoint
        if (TextUtils.isEmpty(orderId)) handler.postMultiPart(AppConstants.URL_ADD_STORE_MESSAGE, builder)
        else handler.postMultiPart(AppConstants.URL_ADD_ORDER_MESSAGE, builder)
    }

    override fun onPermissionGranted(requestCode: Int) {
        if (openFile) {
            // The listener is registered before the chooser starts so that it can call
            // onFilesSelected.
            FileSelectionActivity.setOnFilePickListener(this)
            startActivity(Intent(this, FileSelectionActivity::class.java).putExtra("filter", "file"))
        } else {
            ImagePicker.picker = this
            startActivity(Intent(this, ImagePicker::class.java))
        }
    }

    override fun onIndividualPermissionGranted(
        grantedPermission: Array<out String>?,
        requestCode: Int
    ) {
    }

    /**
     * A denial leaves the screen unchanged; no attachment is set.
     */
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
        // The helper gets the system result, and the callbacks above are how it reports back to
        // this screen.
        if (permissionHelper != null)
            permissionHelper!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onFilesSelected(resultFileList: ArrayList<File>?) {
        // Only the first file is used; a null list or null first element sets the path to empty
        // and leaves the row's visibility as it was.
        imgPath = resultFileList?.get(0)?.path ?: ""
        if (!TextUtils.isEmpty(imgPath)) {
            // Takes the text after the last slash: "/storage/docs/report.pdf" gives "report.pdf",
            // and a path with no slash gives index -1 + 1 = 0, the whole string.
            val fileName = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    override fun onImagePicked(bitmap: Bitmap?, imagePath: String?) {
        // An empty or null path leaves any earlier attachment in place, and the bitmap is not
        // used.
        if (!TextUtils.isEmpty(imagePath)) {
            this.imgPath = imagePath!!
            val fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1)
            txtFileName.text = fileName
            layoutSelected.visibility = View.VISIBLE
        }
    }
}
