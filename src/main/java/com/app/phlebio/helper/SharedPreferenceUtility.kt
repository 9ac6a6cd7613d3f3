/*
 * Single wrapper around one private SharedPreferences file. init builds the instance from the
 * application context and getInstance hands it out. The get and save pairs read and write string
 * and boolean values under keys the caller chooses.
 */
package com.app.phlebio.helper

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored profile and flags (keys in AppConstants), in one private preferences file.
 * MyApplication calls init before any screen reads it.
 */
class SharedPreferenceUtility private constructor(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFERENCES_NAME = "phlebio_preferences"
        // Calling getInstance before init throws, because this lateinit is still unset.
        private lateinit var sInstance: SharedPreferenceUtility

        fun init(context: Context) {
            // A second init replaces the instance; both instances read the same file.
            sInstance = SharedPreferenceUtility(context.applicationContext)
        }

        fun getInstance(): SharedPreferenceUtility = sInstance
    }

    /** Returns the stored text, or [default] when the key is absent. */
    fun get(key: String, default: String): String = preferences.getString(key, default) ?: default

    fun get(key: String, default: Boolean): Boolean = preferences.getBoolean(key, default)

    fun save(key: String, value: String) {
        // apply writes to disk in the background, but a read straight afterwards already sees the
        // new value.
        preferences.edit().putString(key, value).apply()
    }

    fun save(key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }

    /** Removes every stored value, as on logout. */
    fun clearSharedPreferences() {
        // Clears every key in this file, including flags, not only the profile.
        preferences.edit().clear().apply()
    }
}
