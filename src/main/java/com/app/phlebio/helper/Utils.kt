/*
 * Network file helpers for the label and attachment flows. downloadFile checks the URL, shows a
 * non-cancelable loading dialog and fetches the file on OkHttp's background thread. Once the file
 * is saved, it goes back on the UI thread either to openFile or to PrintActivity. Every failure
 * path dismisses the dialog and shows one alert.
 */
package com.app.phlebio.helper

import android.app.Activity
import android.content.Intent
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.content.FileProvider

import com.app.phlebio.activity.PrintActivity
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.DotLoadingDialog

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object Utils {

    /**
     * Downloads url into the app's files folder (external if there is one), keeping the file's
     * name. An attachment is then opened in a viewer app; a label file (isAttachment false) goes
     * to PrintActivity as its "path" extra. A failure shows an error alert.
     */
    fun downloadFile(url: String, activity: Activity, isAttachment: Boolean) {
        val httpUrl = HttpUrl.parse(url)
        // HttpUrl.parse gives null for anything that is not an http or https URL, and then nothing
        // is downloaded.
        if (httpUrl == null) {
            MyApplication.errorAlert(activity, "Couldn't download the file", "Download")
            return
        }
        // For example, ".../labels/A12.zpl" saves as A12.zpl, overwriting any earlier file of that
        // name. A URL ending in a slash has an empty last segment and saves as "download".
        val name = httpUrl.pathSegments().last().ifEmpty { "download" }
        // getExternalFilesDir gives null when shared storage is unavailable, so the internal files
        // folder is used instead.
        val file = File(activity.getExternalFilesDir(null) ?: activity.filesDir, name)
        val progressDialog = DotLoadingDialog.Builder().setContext(activity).build()
        // The user cannot dismiss the dialog, so it stays up until a callback closes it.
        progressDialog.setCancelable(false)
        progressDialog.show()

        OkHttpClient().newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("Download", e.toString())
                activity.runOnUiThread {
                    progressDialog.dismiss()
                    MyApplication.errorAlert(activity, "Couldn't download the file", "Download")
                }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    response.use {
                        // Any non-2xx code counts as a failure; for example, a 404 becomes "HTTP
                        // 404" and ends in the error alert.
                        if (!it.isSuccessful) throw IOException("HTTP " + it.code())
                        // The file is fully written before the UI thread sees it, and use closes
                        // the response and both streams on every path.
                        it.body()!!.byteStream().use { input -> FileOutputStream(file).use { output -> input.copyTo(output) } }
                    }
                } catch (e: IOException) {
                    // Reusing onFailure means an HTTP or write error dismisses the dialog and
                    // alerts just like a network error. The return then skips the success step.
                    onFailure(call, e)
                    return
                }
                activity.runOnUiThread {
                    progressDialog.dismiss()
                    if (isAttachment) {
                        openFile(activity, file)
                    } else {
                        activity.startActivity(Intent(activity, PrintActivity::class.java).putExtra("path", file.absolutePath))
                    }
                }
            }
        })
    }

    /** Opens the file in an app that views its type, shared through the app's FileProvider. */
    private fun openFile(activity: Activity, file: File) {
        // The authority must match the FileProvider declared for this package, and the file must
        // lie in a folder that provider shares, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
        // The read grant lets the viewer app open the content Uri without needing storage
        // permission.
        activity.startActivity(
            Intent(Intent.ACTION_VIEW).setDataAndType(uri, type).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
