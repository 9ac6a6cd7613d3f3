/*
 * Sends HTTP requests through OkHttp asynchronously and hands each response body, or a JSON error
 * object on failure, to one listener as a string. The companion turns parallel name/value arrays
 * into form or multipart builders, which post and postMultiPart send; get and postJSON take a URL
 * and a JSON string instead. Each request method may show a shared non-cancelable loading dialog,
 * enqueues the call and dismisses the dialog in both callbacks before notifying the listener. The
 * request and call fields are overwritten by each new request, so they only describe the latest
 * one.
 */
package com.app.phlebio.service

import android.app.AlertDialog
import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap

import com.app.phlebio.application.AppConstants
import com.app.phlebio.customviews.DotLoadingDialog
import com.app.phlebio.helper.SharedPreferenceUtility

import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

/**
 * Each instance holds one listener. Call setServiceListener (Java: assign serviceListener) before
 * any response arrives, or reading the lateinit serviceListener throws on the callback thread.
 */
class WebServiceHandler() {
    /**
     * MediaType for the body of postJSON requests.
     */
    var JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
    lateinit var mContext: Context
    lateinit var okHttpClient: OkHttpClient
    lateinit var progressDialog: AlertDialog
    lateinit var request: Request
    lateinit var call: Call
    lateinit var requestBody: RequestBody
    /**
     * Renames the generated Kotlin setter on the JVM so it does not clash with setServiceListener,
     * which has the same Java signature.
     */
    @set:JvmName("assignServiceListener")
    lateinit var serviceListener: WebServiceListener
    /**
     * The no-argument constructor leaves okHttpClient and progressDialog unset, so any request
     * method would throw UninitializedPropertyAccessException; instances must be built through
     * this constructor.
     */
    constructor(context: Context) : this() {
        mContext = context
        // All three timeouts are 25 minutes, and retryOnConnectionFailure lets OkHttp retry a
        // failed connection itself before onFailure is reached.
        okHttpClient =
            OkHttpClient.Builder().connectTimeout(25, TimeUnit.MINUTES)
                .writeTimeout(25, TimeUnit.MINUTES).readTimeout(25, TimeUnit.MINUTES)
                .retryOnConnectionFailure(true).build()

        progressDialog = DotLoadingDialog.Builder().setContext(context).build()

        // Only the request callbacks dismiss the dialog, because the user cannot cancel it.
        progressDialog.setCancelable(false)
    }

    companion object {

        /**
         * Names and values are paired by index: paramsValue must be at least as long as paramsName
         * or this throws, and extra values are ignored. Every pair is logged, values included.
         */
        fun createBuilder(paramsName: Array<String>, paramsValue: Array<String>): FormBody.Builder {
            val builder = FormBody.Builder()
            for (i in paramsName.indices) {
                Log.e("CHECK", paramsName[i] + "___" + paramsValue[i])
                builder.add(paramsName[i], paramsValue[i])
            }
            return builder
        }

        fun createMultiPartBuilder(
            paramsName: Array<String>,
            paramsValue: Array<String>
        ): MultipartBody.Builder {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for (i in paramsName.indices) {
                Log.e(paramsName[i], paramsValue[i])

                // Empty values are left out of the body entirely rather than sent as empty fields.
                if (paramsValue[i].equals("")) {
                    continue
                }
                // Values that look like local file paths and name an existing file are sent as file
                // parts; any other value, such as a text that mentions "data/", stays a text field.
                if ((paramsValue[i].contains("/storage") || paramsValue[i].contains("data/"))
                    && File(paramsValue[i]).isFile) {
                    val fileNameAndType =
                        getFileNameAndType(paramsValue[i])
                    Log.e("type", fileNameAndType[1])
                    // The part carries the file's own name and the MIME type from
                    // getFileNameAndType.
                    builder.addFormDataPart(
                        paramsName[i],
                        fileNameAndType[0],
                        RequestBody.create(MediaType.parse(fileNameAndType[1]), File(paramsValue[i]))
                    )
                } else {
                    builder.addFormDataPart(paramsName[i], paramsValue[i])
                }
            }
            return builder
        }

        /**
         * Returns [fileName, mimeType]. For "/storage/x/photo.jpg": fileName is "photo.jpg", the
         * extension "jpg" is looked up in MimeTypeMap, and the type becomes whatever that lookup
         * returns.
         */
        fun getFileNameAndType(path: String): Array<String> {
            val fileName: String
            var type: String?

            fileName = path.substring(path.lastIndexOf("/") + 1)
            Log.e("FILENAME", fileName)

            var fileExtension: String? = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(File(path)).toString())

            type = if (fileExtension != null) {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension)
            } else {
                // Used when no extension was found in the URI: takes the text after the last dot,
                // so "report.xyz" gives "file/xyz", and a name with no dot becomes its own
                // extension, e.g. "file/report".
                fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1)
                "file/$fileExtension"
            }

            // A null MIME lookup, meaning an extension MimeTypeMap does not know, becomes an empty
            // string here.
            return arrayOf(fileName, type ?: "")
        }

    }

    fun post(
        url: String,
        builder: FormBody.Builder,
        showProgress: Boolean
    ) {
        // With showProgress false nothing is shown, and the callbacks skip dismissal because they
        // check isShowing first.
        if (showProgress) {
            progressDialog.show()
        }
        Log.e("PostURL", url)
        request = Request.Builder().url(url).post(builder.build()).build()

        call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            // A failure reaches the listener as an "ERROR" answer, so the caller's non-OK branch
            // handles it.
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ERROR", e.toString())
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                serviceListener.onResponse(failureBody(e))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                // string() reads the whole body. HTTP error statuses also arrive here, so the
                // listener gets the server's body as-is and is not given the status code.
                serviceListener.onResponse(response.body()!!.string())
            }
        })
    }

    fun get(url: String) {
        // Unlike post, get always shows the dialog.
        progressDialog.show()
        Log.e("GetURL", url)
        request = Request.Builder().url(url).build()

        call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ERROR", e.toString())
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                serviceListener.onResponse(failureBody(e))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                serviceListener.onResponse(response.body()!!.string())
            }
        })
    }

    fun postJSON(url: String, builder: String) {
        progressDialog.show()
        Log.e("PostJSON", builder)
        Log.e("PostJSONURL", url)

        // The token is read from preferences on every call, so a token saved after this handler
        // was built is still sent in the "token" header.
        val token = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_TOKEN, "")

        request = Request.Builder().url(url).post(RequestBody.create(JSON, builder)).addHeader("token", token).build()
        call = okHttpClient.newCall(request)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ERROR", e.toString())
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                serviceListener.onResponse(failureBody(e))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                serviceListener.onResponse(response.body()!!.string())
            }
        })
    }

    @Throws(IOException::class)
    fun postMultiPart(url: String, builder: MultipartBody.Builder) {
        progressDialog.show()
        Log.e("PostMultiURL", url)
        request = Request.Builder().url(url).post(builder.build()).build()

        // The call is not stored in the call field, which therefore still refers to the previous
        // request's call.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("ERROR", e.toString())
                if (progressDialog != null && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                serviceListener.onResponse(failureBody(e))
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                if (progressDialog != null && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
                serviceListener.onResponse(response.body()!!.string())
            }
        })
    }

    /** The answer given to the listener when a request fails: {"status":"ERROR","message":<e>}. */
    private fun failureBody(e: IOException): String =
        JSONObject().put("status", "ERROR").put("message", e.toString()).toString()

    /**
     * Lets callers register the listener through a normal method call; each handler keeps one
     * listener, so a later call replaces the earlier one for every pending request.
     */
    fun setServiceListener(listener: WebServiceListener) {
        serviceListener = listener
    }
}
