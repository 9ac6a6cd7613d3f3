/*
 * Supplies images for Html text. getDrawable returns at once with an empty, zero-size drawable and
 * starts a thread that fetches and decodes the source URL. The result is posted to the main
 * thread, where the drawable switches to the image and the container is redrawn so the text makes
 * room for it.
 */
package com.app.phlebio.helper

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.TextView

import java.io.IOException
import java.net.URL

/**
 * Html.ImageGetter for message texts: each image starts as an empty placeholder, is downloaded
 * on its own thread, then replaces the placeholder and the container is redrawn.
 */
class URLImageParser(private val container: View?, private val context: Context) : Html.ImageGetter {

    override fun getDrawable(source: String): Drawable {
        // Level 0 is the empty placeholder, level 1 the picture once it has loaded.
        val drawable = LevelListDrawable()
        drawable.addLevel(0, 0, ColorDrawable(Color.TRANSPARENT))
        // Zero bounds keep the placeholder from taking up space until the image arrives.
        drawable.setBounds(0, 0, 0, 0)
        // Each image gets its own thread. A failed download, or data that does not decode, leaves
        // the placeholder in place.
        Thread {
            try {
                val bitmap = URL(source).openStream().use { BitmapFactory.decodeStream(it) }
                if (bitmap != null) {
                    // The drawable and view changes happen on the main thread.
                    Handler(Looper.getMainLooper()).post {
                        drawable.addLevel(1, 1, BitmapDrawable(context.resources, bitmap))
                        // The bounds are the bitmap's pixel size, so a 200 by 100 image takes 200
                        // by 100 px in the text.
                        drawable.setBounds(0, 0, bitmap.width, bitmap.height)
                        drawable.level = 1
                        // Setting the same text again lays it out around the new image size.
                        if (container is TextView) container.text = container.text else container?.invalidate()
                    }
                }
            } catch (e: IOException) {
                Log.e("URLImageParser", e.toString())
            }
        }.start()
        return drawable
    }
}
