/*
 * Login screen: it sends the entered email and password, with the OneSignal push player id, to the
 * login endpoint. On an "OK" reply it stores the technician's profile in shared preferences and
 * opens NewMainActivity. The player id is read in onCreate and can be filled in later by the
 * subscription observer, which is registered in onCreate and removed in onDestroy. A login request
 * is only sent once the id is non-empty.
 */
package com.app.phlebio.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.service.WebServiceHandler
import com.app.phlebio.service.WebServiceListener
import com.onesignal.OSPermissionSubscriptionState
import com.onesignal.OSSubscriptionObserver
import com.onesignal.OSSubscriptionStateChanges
import com.onesignal.OneSignal

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), OSSubscriptionObserver {

    lateinit var status: OSPermissionSubscriptionState
    /**
     * Null until OneSignal has a user id; onOSSubscriptionChanged can set it after the screen
     * opens.
     */
    var playerId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        //Subscription changes
        OneSignal.addSubscriptionObserver(this)
        status = OneSignal.getPermissionSubscriptionState()
        playerId = status.subscriptionStatus?.userId

        btnLogin.setOnClickListener {
            // TextUtils.isEmpty is true for both null and "", so either case takes the restart
            // path.
            if (TextUtils.isEmpty(playerId)) {
                // No OneSignal player id yet: restart the screen so it can be fetched again
                Toast.makeText(this, "Try Again", Toast.LENGTH_SHORT).show()

                // A fresh instance runs onCreate again, which reads the subscription state anew.
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
            } else {
                validateAndLogin()
            }
        }
    }

    private fun validateAndLogin() {
        // Trimming makes whitespace-only input count as empty, so it gets the warning instead of a
        // request.
        val email = etUsername.text.toString().trim()
        val password = etPassword.text.toString().trim()


        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            login(email, password)
        } else {
            MyApplication.warningAlert(this, "Please enter email and password", "Login")
        }
    }

    private fun login(email: String, password: String) {
        // Keys and values are paired by index. The non-null assertion relies on the click handler
        // having seen a non-empty playerId.
        val param = WebServiceHandler.createBuilder(arrayOf("email", "password", "player_id"), arrayOf(email, password, playerId!!))

        val serviceHandler = WebServiceHandler(this)
        serviceHandler.setServiceListener(object : WebServiceListener {
            override fun onResponse(response: String) {
                Log.e("Login", response)

                // The parsing, alerts and navigation below touch the UI, so they run on the main
                // thread.
                runOnUiThread(object : Runnable {
                    override fun run() {
                        try {
                            val jsonObject = JSONObject(response)
                            // A missing "status" throws and lands in the catch below, which shows
                            // the same alert; any value other than "OK", in any case, shows it.
                            if (jsonObject.getString("status").equals("OK", true)) {
                                // A missing "tech_details" or any missing field below throws
                                // JSONException into the catch. Values saved before that stay
                                // stored. For example, without "tech_phone", the id, names and
                                // email remain saved, but the logged-in flag is not.
                                val data = jsonObject.getJSONObject("tech_details")

                                val pref = SharedPreferenceUtility.getInstance()
                                pref.save(AppConstants.PREF_USER_ID, data.getString("id"))
                                pref.save(AppConstants.PREF_FIRST_NAME, data.getString("tech_first_name"))
                                pref.save(AppConstants.PREF_LAST_NAME, data.getString("tech_last_name"))
                                pref.save(AppConstants.PREF_EMAIL, data.getString("tech_email_id"))
                                pref.save(AppConstants.PREF_PHONE, data.getString("tech_phone"))
                                pref.save(AppConstants.PREF_IMAGE, data.getString("tech_image"))
                                // Saved last, so the flag is only set after all six profile fields
                                // were stored.
                                pref.save(AppConstants.PREF_IS_LOGGED_IN, true)

                                //Navigate to next screen
                                startActivity(Intent(this@LoginActivity, NewMainActivity::class.java))
                                // Finishing removes the login screen from the back stack.
                                finish()
                            } else {
                                MyApplication.errorAlert(this@LoginActivity, "Could not process login request", "Login")
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            MyApplication.errorAlert(this@LoginActivity, "Could not process login request", "Login")
                        }
                    }
                })
            }
        })
        serviceHandler.post(AppConstants.URL_LOGIN, param, true)
    }

    override fun onDestroy() {
        // Matches the registration in onCreate, so this destroyed activity gets no further
        // callbacks.
        OneSignal.removeSubscriptionObserver(this)
        super.onDestroy()
    }

    override fun onOSSubscriptionChanged(stateChanges: OSSubscriptionStateChanges?) {
        // Only a change from unsubscribed to subscribed updates playerId. The assertion throws if
        // OneSignal passes null.
        if (!stateChanges!!.from.subscribed && stateChanges.to.subscribed) {
            Log.e("ONESIGNl", "You've successfully subscribed to push notifications!")
            playerId = stateChanges.to.userId
        }
        Log.i("Debug", "onOSPermissionChanged: $stateChanges")
    }
}
