/*
 * Builder for the app's alerts on top of the platform AlertDialog. Each setter returns the builder
 * for chaining. show() turns the stored values into a visible dialog: it resolves the colour
 * resource, tints a copy of the icon, and colours the positive button once that button exists.
 */
package com.app.phlebio.customviews

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import androidx.core.content.ContextCompat

/**
 * An alert with a title, a message, an icon tinted in the alert's colour, and one or two buttons
 * (the positive one in that colour). It cannot be cancelled: a button closes it, then runs its
 * listener, if any.
 */
class FancyAlertDialog private constructor() {

    /**
     * OnClick runs after the dialog has already been dismissed.
     */
    interface FancyAlertDialogListener {
        fun OnClick()
    }

    class Builder(private val activity: Activity) {
        private var title = ""
        private var message = ""
        /**
         * 0 means no icon, and show() then leaves the icon out.
         */
        private var icon = 0
        /**
         * Must be set to a real colour resource before show(), because getColor fails for 0.
         */
        private var colorRes = 0
        /**
         * Without setPositiveBtnText, the single button reads "Ok" and only closes the dialog.
         */
        private var positiveText = "Ok"
        private var negativeText: String? = null
        private var positiveListener: FancyAlertDialogListener? = null
        private var negativeListener: FancyAlertDialogListener? = null

        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: String) = apply { this.message = message }
        fun setIcon(icon: Int) = apply { this.icon = icon }
        fun setBackgroundColor(colorRes: Int) = apply { this.colorRes = colorRes }

        fun setPositiveBtnText(text: String, listener: FancyAlertDialogListener?) = apply {
            positiveText = text
            positiveListener = listener
        }

        /** Without a negative text the dialog has a single button. */
        fun setNegativeBtnText(text: String, listener: FancyAlertDialogListener?) = apply {
            negativeText = text
            negativeListener = listener
        }

        fun show(): AlertDialog {
            val color = ContextCompat.getColor(activity, colorRes)
            val builder = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText) { dialog, _ -> click(dialog, positiveListener) }
            if (icon != 0) {
                // mutate gives this dialog its own copy of the icon, so tinting it does not
                // recolour the same icon shown elsewhere.
                val drawable = ContextCompat.getDrawable(activity, icon)!!.mutate()
                drawable.setTint(color)
                builder.setIcon(drawable)
            }
            negativeText?.let { builder.setNegativeButton(it) { dialog, _ -> click(dialog, negativeListener) } }
            // The buttons exist only once the dialog is shown, so their colour is applied after
            // show().
            val dialog = builder.show()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(color)
            return dialog
        }

        private fun click(dialog: DialogInterface, listener: FancyAlertDialogListener?) {
            // Dismisses first, so a listener that opens another dialog or finishes the activity
            // does so with this one already closed.
            dialog.dismiss()
            listener?.OnClick()
        }
    }
}
