/*
 * Acts as a start-up gate: after a 3-second delay it checks for a network connection, then whether
 * GPS is enabled. It then opens NewMainActivity if the stored logged-in flag is set, or
 * LoginActivity otherwise, and finishes. With no network it offers the wireless settings (request
 * 1000); with GPS off it offers the location settings (request 1001). onActivityResult re-checks
 * the state on return and either continues or closes the app. The delayed start is cancelled in
 * onDestroy.
 */
package com.app.phlebio.activity

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.application.MyApplication
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.helper.SharedPreferenceUtility

class SplashActivity : AppCompatActivity() {

    // Kept so that leaving the screen can drop the pending start.
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        displaySplash()
    }


    fun displaySplash() {
        // Runs 3000 ms after creation (and after a return from network settings with a
        // connection), unless the screen is destroyed before.
        handler.postDelayed(Runnable {
            if (MyApplication.isConnectingToInternet() == true) {
                val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

                // The warning's only action opens location settings; the start continues from
                // onActivityResult under 1001.
                if(gps_enabled == false){
                    MyApplication.singleActionWarningAlert(this, "GPS or Location is not enabled. Please enable from setting", "Location Setting", "Setting", R.drawable.ic_circle_information, R.color.fancyColorInfo, object : FancyAlertDialog.FancyAlertDialogListener {
                        override fun OnClick() {
                            val callGPSSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                            startActivityForResult(callGPSSettingIntent, 1001)
                        }
                    })
                }else{
                    // The flag defaults to false, so a user with no stored state goes to login.
                    if(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_IS_LOGGED_IN,false))
                        startActivity(Intent(this@SplashActivity, NewMainActivity::class.java))
                    else startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    // Finishing removes the splash from the back stack, so Back does not return to
                    // it.
                    finish()
                }
            } else {
                // No navigation happens here; the dialog's settings button is the only way
                // forward.
                showNetworkDialog()
            }
        }, 3000)
    }

    fun showNetworkDialog() {
        val builder = AlertDialog.Builder(this)

        builder.setMessage("No internet connection found. Please enable it from settings.")
        builder.setTitle("Network")
        // Not cancelable, so the dialog can only be left through its settings button.
        builder.setCancelable(false)

        builder.setPositiveButton("Setting") { dialog, which ->
            dialog.dismiss()
            // The return is handled in onActivityResult under 1000.
            startActivityForResult(Intent(Settings.ACTION_WIRELESS_SETTINGS), 1000)
        }

        builder.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is ignored because settings screens do not report one; network and GPS
        // state are read fresh.
        when (requestCode) {
            1000 -> {
                if (MyApplication.isConnectingToInternet() == true) {
                    // Connected now: the start runs again, GPS check included.
                    displaySplash()
                } else {
                    // Still no network: the app closes, as with GPS still off.
                    Toast.makeText(this@SplashActivity, "No internet connection found", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            // GPS is checked once more with no second prompt: enabled continues to the next
            // screen, still off closes the app.
            1001 -> {
                Log.e("ok","ok11")
                val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager

                val gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)

                if(gps_enabled == true){
                    Log.e("ok","ok222")
                    if(SharedPreferenceUtility.getInstance().get(AppConstants.PREF_IS_LOGGED_IN,false))
                        startActivity(Intent(this@SplashActivity, NewMainActivity::class.java))
                    else startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
                    finish()
                }else{
                    Log.e("ok","ok4444")
                    Toast.makeText(this@SplashActivity, "Could not fetch location", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    override fun onDestroy() {
        // A null token removes every pending callback and message, including the delayed start.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun printZplTemplate(barcodeData: String, textData: String) {
        val intent = Intent("com.app.phlebio.action.PrintTemplate")
        startActivityForResult(intent, 101)
    }
}
