/*
 * Shows the current user's message threads with admins and lets the user write a new message with
 * an optional attachment. On creation the activity fetches the admin list. Only when that succeeds
 * does it fetch the threads, which fill the ListView, and tapping a row opens MessageActivity with
 * that thread's messages. The add layout opens a dialog whose spinners read "id::name" strings
 * from adminList and serviceHubList. Its attachment icons pass through the shared PermissionHelper
 * to a file or image picker, and their callbacks write imgPath and the dialog views held in
 * fields. A successful send clears the thread list and fetches it again.
 */
package com.app.phlebio.activity

import android.Manifest.permission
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import com.app.phlebio.R
import com.app.phlebio.adapter.SubjectsAdapter
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.ImagePicker
import com.app.phlebio.helper.PermissionHelper
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.model.Message
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import java.io.File
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_admin_subjects.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

class AdminSubjectsActivity : DrawerBaseActivity(), PermissionHelper.PermissionCallback,
    FileSelectionActivity.FilePicker, ImagePicker.Picker {
    /**
     * Holds one entry per thread: the first message of each inner array from the server, with the
     * whole thread attached as its messageList. The adapter and the row click both index into this
     * list.
     */
    var subjectsList: ArrayList<Message> = ArrayList()
    /**
     * Entries are "id::name" strings, with a "0::Select Admin" placeholder at index 0, so spinner
     * position 0 means nothing is chosen yet.
     */
    var adminList:ArrayList<String> = ArrayList()
    /**
     * Holds the same "id::name" form with a "0::Select Service Hub" placeholder. It stays empty
     * until the first dialog fetches it, and later dialogs reuse the cached contents.
     */
    var serviceHubList:ArrayList<String> = ArrayList()
    /**
     * The request code handed to the PermissionHelper for the storage and camera permission
     * request.
     */
    val REQUEST_WRITE_STORAGE = 1001
    lateinit var layoutSelected: RelativeLayout
    lateinit var txtFileName: TextView
    lateinit var imgFile: ImageView
    lateinit var imgDelete: ImageView
    /**
     * Set by the attachment icon that was tapped last. It decides whether onPermissionGranted
     * opens the file picker (true) or the image picker (false).
     */
    var openFile = false
    /**
     * Holds the path of the attached file. An empty string means no attachment, and addMessage
     * then sends no image part.
     */
    var imgPath = ""

    companion object {
        /**
         * Lives in the companion object, so every instance shares it. Each onCreate replaces it
         * with a helper bound to the newest activity.
         */
        var permissionHelper: PermissionHelper? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_subjects)

        // Asks for both storage write and camera in one request, since either picker may be
        // chosen.
        permissionHelper = PermissionHelper(this, arrayOf<String>(permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA), REQUEST_WRITE_STORAGE)
        // Only the admin list is requested here. The thread list follows from the admin list's
        // success handler, so threads never load if the admin list fails.
        getAdminList()
        layoutAddMessage.setOnClickListener{
            showDialog()
        }

        // Passes the tapped thread's full message list to MessageActivity. It relies on
        // getAdminMessages having set messageList on every entry of subjectsList.
        listMessage.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            startActivity(Intent(this,MessageActivity::class.java)
                .putExtra("list",subjectsList[position].messageList as Serializable))
        }
    }

    private fun getAdminList(){
        // The request sends the single field user=1.
        val parameterBuilder = WebServiceHandler.createBuilder(arrayOf("user"),arrayOf("1"))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String){
                Log.e("AdminList",response)
                // The parsing runs inside runOnUiThread so that list and view changes happen on
                // the main thread, whatever thread delivers the response.
                runOnUiThread(object : Runnable{
                    override fun run(){
                        try {
                            val jsonObject = JSONObject(response)
                            val status = jsonObject.getString("status")
                            if (status.equals("OK")) {
                               val listAdmin = jsonObject.getJSONArray("adminlist")
                                val nInd = listAdmin.length()
                                for (i in 0 until nInd){
                                    // Each admin becomes "id::name". For example,
                                    // {"admin_id":7,"admin_name":"A"} is stored as "7::A".
                                    adminList.add(listAdmin.getJSONObject(i).getInt("admin_id").toString()
                                    + "::"+listAdmin.getJSONObject(i).getString("admin_name"))
                                }
                                // The placeholder is inserted after the loop so that it ends up at
                                // index 0, ahead of every admin.
                                adminList.add(0,"0::Select Admin")
                                getAdminMessages()
                            } else {
                                MyApplication.alertDialog(this@AdminSubjectsActivity,"Couldn't get receiver list","Message")
                            }
                        }catch (e:JSONException){
                            e.printStackTrace()
                            MyApplication.alertDialog(this@AdminSubjectsActivity,"Couldn't get receiver list","Message")
                        }
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_ADMIN_LIST,parameterBuilder,true)
    }

     /**
      * Fetches the threads for the logged-in user, whose id comes from shared preferences with ""
      * as the default. message_details is an array of arrays, one inner array per thread. For
      * example, [[m1,m2],[m3]] yields subjectsList [m1,m3], where m1.messageList is [m1,m2] and
      * m3.messageList is [m3]. Entries are appended, so the list must start empty for index i to
      * match thread i.
      */
     internal fun getAdminMessages(){
         val parameterBuilder = WebServiceHandler.createBuilder(arrayOf("tech_id"),
            arrayOf(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID,"")))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String){
                Log.e("AdminMsgs",response)
                runOnUiThread(object : Runnable{
                    override fun run(){
                        try {
                            val jsonObject = JSONObject(response)
                            val status = jsonObject.getString("status")
                            if (status.equals("OK")) {
                                val messageArray = jsonObject.getJSONArray("message_details")
                                val nOut = messageArray.length()
                                for (i in 0 until nOut){
                                    val listMessages = messageArray.getJSONArray(i)
                                    val nInd = listMessages.length()
                                    var subMsgList = ArrayList<Message>()
                                    for (j in 0 until nInd){
                                        val messageObject = listMessages.getJSONObject(j)
                                        val messageModel = Message()
                                        messageModel.id = messageObject.getInt("id")
                                        messageModel.messageId = messageObject.getInt("message_id")
                                        messageModel.senderId = messageObject.getInt("sender_id")
                                        messageModel.receiveId = messageObject.getInt("receiver_id")
                                        messageModel.subject = messageObject.getString("subject")
                                        messageModel.message = messageObject.getString("message")
                                        messageModel.senderName = messageObject.getString("sender_name")
                                        messageModel.receiverName = messageObject.getString("receiver_name")
                                        messageModel.dateTime = messageObject.getString("datetime")
                                        messageModel.fileLink = messageObject.getString("filelink")
                                        // Only the first message of a thread becomes its row in
                                        // the list. That same object also stays in the thread's
                                        // own message list.
                                        if (j == 0) subjectsList.add(messageModel)
                                        subMsgList.add(messageModel)
                                    }
                                    // The index i assumes subjectsList was empty before this
                                    // response and that each inner array added exactly one row.
                                    subjectsList[i].messageList = subMsgList
                                }
                                // A new adapter is built on every response rather than the old one
                                // being refreshed. The empty view is attached at the same point.
                                listMessage.adapter = SubjectsAdapter(this@AdminSubjectsActivity,
                                    R.layout.row_subject,subjectsList)
                                listMessage.emptyView = findViewById<TextView>(R.id.emptyView)
                            } else {
                                MyApplication.errorAlert(this@AdminSubjectsActivity, "Couldn't get messages","Messages")
                            }
                        }catch (e:JSONException){
                            e.printStackTrace()
                        }
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_FETCH_ADMIN_MESSAGE,parameterBuilder,true)
    }

    private fun showDialog(){
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        val width = size.x
        val height = size.y

        // Builds a fresh compose dialog on each tap. It has no title bar, fills the screen width,
        // takes the height of its content and sits centred.
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.layout_add_message)
        val layoutParams = WindowManager.LayoutParams()
        layoutParams.copyFrom(dialog.window!!.attributes)
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams.gravity = Gravity.CENTER
        dialog.window!!.attributes = layoutParams
        val spinnerAdmin = dialog.findViewById<Spinner>(R.id.spinnerAdmin)
        val spinnerAlert = dialog.findViewById<Spinner>(R.id.spinnerAlert)
        val checkAlert = dialog.findViewById<CheckBox>(R.id.checkAlert)
        val etSubject = dialog.findViewById<EditText>(R.id.etSubject)
        val etMessage = dialog.findViewById<EditText>(R.id.etMessage)
        // These views are fields rather than locals because the file and image picker callbacks
        // update them after the dialog is built. Every new dialog rebinds them, and starts with no
        // file, as its attachment row is hidden.
        imgPath = ""
        layoutSelected = dialog.findViewById(R.id.layoutSelected)
        txtFileName = dialog.findViewById(R.id.txtFileName)
        imgFile = dialog.findViewById(R.id.imgFile)
        val imgPick = dialog.findViewById<ImageView>(R.id.imgPick)
        imgDelete = dialog.findViewById(R.id.imgDelete)
        val btnAdd = dialog.findViewById<Button>(R.id.btnAdd)
        val btnCancel = dialog.findViewById<Button>(R.id.btnCancel)

        setSpinnerAdapter(spinnerAdmin,adminList)
        // The service hub spinner is shown only while the alert box is ticked. The Add button
        // reads the hub only in that case.
        checkAlert.setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked){
                spinnerAlert.visibility = View.VISIBLE
            }else{
                spinnerAlert.visibility = View.GONE
            }
        }
        // Both attachment icons go through the same permission request. They differ only in the
        // openFile flag that onPermissionGranted reads afterwards.
        imgFile.setOnClickListener{
            openFile = true
            if (permissionHelper != null) permissionHelper?.request(this@AdminSubjectsActivity)
        }
        imgPick.setOnClickListener{
            openFile = false
            if (permissionHelper != null) permissionHelper?.request(this@AdminSubjectsActivity)
        }
        // Removing the attachment hides the row and clears the path, so addMessage sends no image
        // part.
        imgDelete.setOnClickListener{
            layoutSelected.visibility = View.GONE
            imgPath = ""
        }
        btnCancel.setOnClickListener{
            dialog.dismiss()
        }
        btnAdd.setOnClickListener{
            val subject = etSubject.text.toString().trim()
            val message = etMessage.text.toString().trim()
            val supplyAlert = if(checkAlert.isChecked) "1" else "0"
            // The checks run in order: a blank subject or message, then no admin (position 0 is
            // the placeholder), then a ticked alert box with no hub. Only the first failing check
            // is reported.
            if(TextUtils.isEmpty(subject) || TextUtils.isEmpty(message)){
                MyApplication.warningAlert(this@AdminSubjectsActivity,"Please fill subject and message first","Add Message")
            }else if (spinnerAdmin.selectedItemPosition <= 0){
                MyApplication.warningAlert(this@AdminSubjectsActivity,"Please select admin first","Add Message")
            }else if(checkAlert.isChecked && spinnerAlert.selectedItemPosition <= 0){
                MyApplication.warningAlert(this@AdminSubjectsActivity,"Please select service hub first","Add Message")
            }else{
                // servId is the hub id only when the alert box is ticked, and "" otherwise. The
                // check above has already rejected position 0 (and -1, an empty list) in the ticked
                // case.
                val servId = if(checkAlert.isChecked) {
                    if (spinnerAlert.selectedItemPosition != 0)
                        spinnerAlert.selectedItem.toString().split("::")[0]
                    else
                        ""
                }
                else ""
                // The dialog stays open here. It is dismissed only after the server answers OK, so
                // any typed text survives a failed send.
                addMessage(subject,message,spinnerAdmin,dialog,servId,supplyAlert)
            }
        }
        dialog.show()
        // The hub list is fetched only while the cache is empty. A failed fetch leaves it empty,
        // so the next dialog tries again.
        if(serviceHubList.size == 0) getServiceHubList(spinnerAlert) else setSpinnerAdapter(spinnerAlert,serviceHubList)
    }

    /**
     * Fills serviceHubList and binds it to the spinner of the dialog that asked for it. Like the
     * admin list, it is built as "id::name" with a placeholder at index 0.
     */
    private fun getServiceHubList(spinnerAlert: Spinner){
        val parameterBuilder = WebServiceHandler.createBuilder(arrayOf("user"),arrayOf("1"))
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String){
                Log.e("ServHubList",response)
                runOnUiThread(object : Runnable{
                    override fun run(){
                        try {
                            val jsonObject = JSONObject(response)
                            val status = jsonObject.getString("status")
                            if (status.equals("OK")) {
                                val listServiceHub = jsonObject.getJSONArray("servicehublist")
                                val nInd = listServiceHub.length()
                                for (i in 0 until nInd){
                                    serviceHubList.add(listServiceHub.getJSONObject(i).getInt("servicehub_id").toString()
                                            + "::"+listServiceHub.getJSONObject(i).getString("servicehub_name"))
                                }
                                serviceHubList.add(0,"0::Select Service Hub")
                                setSpinnerAdapter(spinnerAlert,serviceHubList)
                            } else {
                                MyApplication.alertDialog(this@AdminSubjectsActivity,"Couldn't get service hub list","Message")
                            }
                        }catch (e:JSONException){
                            e.printStackTrace()
                        }
                    }
                })
            }
        })
        webServiceHandler.post(AppConstants.URL_GET_SERVICE_HUB_LIST,parameterBuilder,true)
    }

    /**
     * Sends the message as multipart form data. The receiver id is the part before "::" in the
     * selected admin item, so "7::A" gives receiver_id 7. supplyalert is "1" or "0", and
     * servicehub is the hub id, or "" when no alert is set.
     */
    private fun addMessage(subject:String,message:String,spinner:Spinner,dialog: Dialog,servId:String,alert:String){
        val userId = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_USER_ID,"")
        val parameterBuilder = WebServiceHandler.createMultiPartBuilder(arrayOf(
            "tech_id","subject","message","receiver_id","supplyalert","servicehub"),
            arrayOf(userId,subject,message,spinner.selectedItem.toString().split("::")[0],
                alert,servId))
        // An image part is added only when a file was picked. Its file name and media type come
        // from getFileNameAndType, read as index 0 and index 1.
        if(!TextUtils.isEmpty(imgPath)) {
            val fileType = WebServiceHandler.getFileNameAndType(imgPath)
            Log.e("type",""+fileType[1])
            parameterBuilder.setType(MultipartBody.FORM).addFormDataPart("image",
                "" + fileType[0], RequestBody.create(MediaType.parse(fileType[1]), File(imgPath)))
        }
        val webServiceHandler = WebServiceHandler(this)
        webServiceHandler.setServiceListener(object :WebServiceListener{
            override fun onResponse(response: String){
                Log.e("AddMSG",response)
                runOnUiThread(object : Runnable{
                    override fun run(){
                        Log.e("Message",response)
                        try {
                            val jsonObject = JSONObject(response)
                            val status = jsonObject.getString("status")
                            if(status.equals("OK")){
                                // On success the thread list is requested again so the new message
                                // can appear. getAdminMessages appends, so the list is cleared first.
                                subjectsList.clear()
                                getAdminMessages()
                                // The dialog is dismissed only after the refetch has been started,
                                // and before the success alert is shown.
                                dialog.dismiss()
                                MyApplication.successAlertNav(this@AdminSubjectsActivity,jsonObject.getString("message"),"Message")
                            }else{
                                MyApplication.alertDialog(this@AdminSubjectsActivity,"Could'nt add messages","Message")
                            }
                        }catch (e:JSONException){
                            e.printStackTrace()
                        }
                    }
                })
            }
        })
        webServiceHandler.postMultiPart(AppConstants.URL_ADD_STORE_MESSAGE,parameterBuilder)
    }

    /**
     * Starts the picker the user asked for. It registers this activity as the static listener
     * before starting the picker activity, so the result can come back to onFilesSelected or
     * onImagePicked.
     */
    override fun onPermissionGranted(requestCode:Int){
        if (openFile) {
            FileSelectionActivity.setOnFilePickListener(this)
            startActivity(Intent(this,FileSelectionActivity::class.java).putExtra("filter","file"))
        } else {
            ImagePicker.picker = this
            startActivity(Intent(this,ImagePicker::class.java))
        }
    }

    override fun onPermissionDenied(requestCode:Int){

    }

    override fun onPermissionDeniedBySystem(requestCode:Int){

    }

    override fun onIndividualPermissionGranted(grantedPermission: Array<String>, requestCode: Int) {

    }

    /**
     * Forwards the system result to the shared helper, which then calls back into this activity's
     * PermissionCallback methods.
     */
    override fun onRequestPermissionsResult(requestCode:Int,permissions:Array<String>,grantResults:IntArray){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (permissionHelper != null) permissionHelper?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // File Picker
    override fun onFilesSelected(resultFileList:ArrayList<File>?){
        // Only the first selected file is kept. A null list or a null path leaves imgPath empty.
        imgPath = resultFileList?.get(0)?.path ?: ""
        if(!TextUtils.isEmpty(imgPath)) {
            // Shows the bare file name. For "/storage/docs/report.pdf", lastIndexOf gives the
            // index of the last slash, and adding 1 yields "report.pdf". A path with no slash
            // gives -1 + 1 = 0, so the whole string is shown.
            val fullName = imgPath.substring(imgPath.lastIndexOf("/") + 1)
            txtFileName.text = fullName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    /**
     * Only the path is used and the bitmap is ignored. An empty or null path leaves the current
     * attachment unchanged.
     */
    override fun onImagePicked(bitmap:Bitmap?,imagePath:String?){
        if (!TextUtils.isEmpty(imagePath)) {
            this.imgPath = imagePath!!
            val fullName = imagePath.substring(imagePath.lastIndexOf("/") + 1)
            txtFileName.text = fullName
            layoutSelected.visibility = View.VISIBLE
        }
    }

    /**
     * Builds an adapter that shows only the name part of each "id::name" item and stores the id
     * part as the text view's tag. Both the closed spinner view and the drop-down rows do this.
     */
    internal fun setSpinnerAdapter(spinner:Spinner?,adapterList:ArrayList<String>?) {

        // Items are stored as "id::name"; the name is shown and the id is kept as the view's tag
        val arrayAdapter = object : ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, adapterList) {

            override fun getView(index:Int,convertView: View?,parent:ViewGroup):View{
                var mView = convertView
                // Calling super first lets ArrayAdapter reuse convertView or inflate a new row.
                // Only the text and the tag are then overwritten.
                mView = super.getView(index, mView, parent)
                val id = adapterList!![index].split("::")[0]
                val name = adapterList[index].split("::")[1]
                val itemView = mView.findViewById<View>(android.R.id.text1)
                (itemView as TextView).text = name
                itemView.tag = id
                return mView
            }

            override fun getDropDownView(position:Int,convertView: View?,parent:ViewGroup):View{
                var mView = convertView
                mView = super.getDropDownView(position, mView, parent)
                val id = adapterList!![position].split("::")[0]
                val name = adapterList[position].split("::")[1]
                val itemView = mView!!.findViewById<View>(android.R.id.text1)
                (itemView as TextView).text = name
                itemView.tag = id
                return mView!!
            }
        }

        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner?.adapter = arrayAdapter
    }

     /**
      * Runs every time the activity comes back to the foreground, for example when returning from
      * MessageActivity. It resets the title and marks the messages item in the drawer menu.
      */
     override fun onResume() {
        super.onResume()
        txtTitle.text = "Message"
        navigationView.menu.findItem(R.id.action_messages).isChecked = true
    }
}
