/*
 * Builds the plain progress dialog that downloads show. It holds a spinner beside the "Loading..."
 * text in a padded horizontal row.
 */
package com.app.phlebio.customviews

import android.app.AlertDialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * The small "Loading..." dialog shown while a request runs. build() only creates it; the caller
 * shows and dismisses it.
 */
class DotLoadingDialog private constructor() {

    class Builder {
        /**
         * setContext must be called before build, or reading this lateinit throws.
         */
        private lateinit var context: Context

        fun setContext(context: Context) = apply { this.context = context }

        fun build(): AlertDialog {
            // Converts 24 dp to pixels, for example 72 px at density 3.0.
            val padding = (24 * context.resources.displayMetrics.density).toInt()
            val content = LinearLayout(context)
            content.gravity = Gravity.CENTER_VERTICAL
            content.setPadding(padding, padding, padding, padding)
            content.addView(ProgressBar(context))
            val text = TextView(context)
            text.text = "Loading..."
            // Only left padding is set, to space the text away from the spinner.
            text.setPadding(padding, 0, 0, 0)
            content.addView(text)
            // create leaves the dialog hidden and cancelable. Utils, for one, sets it
            // non-cancelable itself.
            return AlertDialog.Builder(context).setView(content).create()
        }
    }
}
