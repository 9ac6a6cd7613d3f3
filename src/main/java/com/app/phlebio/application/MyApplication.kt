/*
 * Application-wide setup and helpers, reached through the companion object. onCreate stores the
 * application context that isConnectingToInternet needs, and readies the preferences and push
 * registration before any activity runs. The alert functions all build a FancyAlertDialog and
 * differ only in icon, colour, buttons and what the button does.
 */
package com.app.phlebio.application

import android.app.Activity
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

import com.app.phlebio.R
import com.app.phlebio.customviews.FancyAlertDialog
import com.app.phlebio.helper.SharedPreferenceUtility
import com.onesignal.OneSignal

/**
 * Readies the preferences and the OneSignal push registration (whose player id LoginActivity
 * sends) before the first screen, and offers the app's network check and alerts.
 */
class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must be set before isConnectingToInternet runs; reading the lateinit earlier throws.
        appContext = applicationContext
        // Runs here so that SharedPreferenceUtility.getInstance works on the very first screen.
        SharedPreferenceUtility.init(this)
        OneSignal.initWithContext(this)
    }

    companion object {
        private lateinit var appContext: Context

        fun isConnectingToInternet(): Boolean {
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network, or one that is not connected, gives false. The check is about the
            // device's link, not whether a server answers.
            return manager.activeNetworkInfo?.isConnected == true
        }

        fun errorAlert(activity: Activity, message: String, title: String) {
            // Error, warning and info alerts share the information icon and differ only in colour.
            alert(activity, message, title, R.drawable.ic_circle_information, R.color.fancyColorError)
        }

        fun warningAlert(activity: Activity, message: String, title: String) {
            alert(activity, message, title, R.drawable.ic_circle_information, R.color.fancyColorWarning)
        }

        fun alertDialog(activity: Activity, message: String, title: String) {
            alert(activity, message, title, R.drawable.ic_circle_information, R.color.fancyColorInfo)
        }

        /** Ok closes the activity, returning to the screen that opened it. */
        fun successAlertNav(activity: Activity, message: String, title: String) {
            singleActionWarningAlert(activity, message, title, "Ok", R.drawable.ic_circle_success,
                R.color.fancyColorSuccess, object : FancyAlertDialog.FancyAlertDialogListener {
                    override fun OnClick() {
                        // FancyAlertDialog dismisses the dialog before calling this, so the dialog
                        // is closed before the activity finishes.
                        activity.finish()
                    }
                })
        }

        fun singleActionWarningAlert(
            activity: Activity, message: String, title: String, buttonText: String, icon: Int,
            color: Int, listener: FancyAlertDialog.FancyAlertDialogListener
        ) {
            // The caller chooses icon, colour and button text. The dialog cannot be cancelled, so
            // the button is the only way to close it.
            FancyAlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon)
                .setBackgroundColor(color).setPositiveBtnText(buttonText, listener).show()
        }

        fun doubleActionWarningAlert(
            activity: Activity, message: String, title: String, yesText: String, noText: String,
            yesListener: FancyAlertDialog.FancyAlertDialogListener,
            noListener: FancyAlertDialog.FancyAlertDialogListener
        ) {
            // Always uses the warning look. Each button closes the dialog before its own listener
            // runs.
            FancyAlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setIcon(R.drawable.ic_circle_information).setBackgroundColor(R.color.fancyColorWarning)
                .setPositiveBtnText(yesText, yesListener).setNegativeBtnText(noText, noListener).show()
        }

        /** A one-button alert whose Ok only closes it. */
        private fun alert(activity: Activity, message: String, title: String, icon: Int, color: Int) {
            // The null listener means the button only dismisses the dialog.
            FancyAlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon)
                .setBackgroundColor(color).setPositiveBtnText("Ok", null).show()
        }
    }
}
