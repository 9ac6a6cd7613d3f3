/*
 * Wraps a subclass screen in a side drawer with a toolbar. A subclass's setContentView call
 * inflates the drawer frame and puts the subclass layout into its content area. It then fills the
 * header with the stored first and last name and wires the toolbar toggle and the menu listener.
 * Each menu item opens its screen unless that item is already checked, which subclasses set in
 * onResume. Logout asks first, then clears stored data and stops location tracking.
 * navigationView, txtTitle and toggle exist only after setContentView has run.
 */
package com.app.phlebio.activity

import android.app.Activity
import android.content.Intent
import android.view.Gravity
import android.view.MenuItem
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.app.phlebio.R
import com.app.phlebio.application.AppConstants
import com.app.phlebio.helper.SharedPreferenceUtility
import com.app.phlebio.service.NewLocationService
import com.google.android.material.navigation.NavigationView

open class DrawerBaseActivity : AppCompatActivity(),
        NavigationView.OnNavigationItemSelectedListener{
    var mainBar: Toolbar? = null
    lateinit var fullLayout: DrawerLayout
    var mListenerIsRegistered: Boolean = false
    lateinit var navigationView: NavigationView
    var isUser: Boolean = true
    lateinit var txtTitle:TextView
    lateinit var toggle: ActionBarDrawerToggle
    override fun setContentView(layoutResID:Int) {

        // Inflated without a parent; the subclass layout goes into its activity_content frame and
        // the whole drawer becomes the content view, so subclass views are still found through
        // findViewById.
        fullLayout = layoutInflater.inflate(R.layout.activity_drawer_base, null) as DrawerLayout
        val activityContainer = fullLayout.findViewById<FrameLayout>(R.id.activity_content)
        layoutInflater.inflate(layoutResID, activityContainer, true)
        super.setContentView(fullLayout)
        // Read after super.setContentView, since findViewById only searches the installed content.
        navigationView = findViewById(R.id.navigationView)
        txtTitle = findViewById(R.id.txtTitle)
        var txtTitleField = navigationView.getHeaderView(0).findViewById<TextView>(R.id.txt_title) as TextView
        val imgUserProfile = navigationView.getHeaderView(0).findViewById<ImageView>(R.id.imageUser) as ImageView
        // Joins first and last name with a space; with neither stored, the header shows just a
        // space.
        txtTitleField.text = SharedPreferenceUtility.getInstance().get(AppConstants.PREF_FIRST_NAME, "") + " " + SharedPreferenceUtility.getInstance().get(AppConstants.PREF_LAST_NAME, "")
        setUpDrawerToggle()
        navigationView.inflateMenu(R.menu.menu_base_drawer)
        navigationView.setNavigationItemSelectedListener(object : NavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when (item.itemId) {
                    R.id.action_home -> {
                        // The checked state, set by the current screen's onResume, keeps the
                        // current screen from being started again on top of itself.
                        if (!navigationView.menu.findItem(R.id.action_home).isChecked) {
                            // Home clears the task, so every other screen leaves the back stack;
                            // the other items stack a new screen on top.
                            startActivity(Intent(this@DrawerBaseActivity, NewMainActivity::class.java)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))

                        }
                    }
                    R.id.action_collected -> {
                        if (!navigationView.menu.findItem(R.id.action_collected).isChecked) {
                            startActivity(Intent(this@DrawerBaseActivity, CollectedClientsActivity::class.java));
                        }
                    }

                    R.id.action_hubs -> {
                        if (!navigationView.menu.findItem(R.id.action_hubs).isChecked) {
                        startActivity(Intent(this@DrawerBaseActivity, SupplyMapActivity::class.java))
                    }}
                    R.id.action_messages->{
                        if (!navigationView.menu.findItem(R.id.action_messages).isChecked){
                            startActivity(Intent(this@DrawerBaseActivity,AdminSubjectsActivity::class.java))
                        }
                    }
                    R.id.action_logout -> {
                        showLogoutDialog()
                    }
                }
                // Runs for every item, logout included, and returning true lets the menu show the
                // tapped item as selected.
                fullLayout.closeDrawer(Gravity.LEFT, true)
                return true
            }


        })

    }
    private fun showLogoutDialog() {

        alertDialog(this@DrawerBaseActivity, "Are you sure to log out from app?", "Log Out")
    }

    private fun alertDialog(activity: Activity, msg: String, titile: String) {

        val alertDialog = AlertDialog.Builder(activity)
        alertDialog.setMessage(msg)
        alertDialog.setTitle(titile)
        // Yes clears all stored preferences and stops the location service, and releases its wake
        // lock, whichever home screen started it. It then restarts from the splash screen in a fresh
        // task.
        alertDialog.setPositiveButton("Yes") { dialog, which ->
            dialog.dismiss()
            // Cleared before the splash screen starts, so nothing from this session is left in
            // preferences.
            SharedPreferenceUtility.getInstance().clearSharedPreferences()
            stopService(Intent(this@DrawerBaseActivity, NewLocationService::class.java))
            NewMainActivity.wakeLock?.let { if (it.isHeld) it.release() }
            MainActivity.wakeLock?.release()
            val intent = Intent(this@DrawerBaseActivity, SplashActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes every screen in the task, so Back from the splash
            // screen cannot return to a signed-in screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
            finish()

        }
        alertDialog.setNegativeButton("No") { dialog, which ->
            dialog.dismiss()
        }
        alertDialog.create().show()
    }
    /**
     * Runs inside setContentView after the drawer frame is installed. It finds the toolbar there,
     * makes it the support action bar that toggleBackButtonAndNavigation relies on, and ties the
     * toggle to fullLayout.
     */
    private fun setUpDrawerToggle() {
        mainBar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        toggle = ActionBarDrawerToggle(this, fullLayout, findViewById<Toolbar>(R.id.toolbar), R.string.navigation_drawer_open, R.string.navigation_drawer_close)
        fullLayout.addDrawerListener(toggle)
        // Matches the toolbar icon to the drawer's current open or closed state.
        toggle.syncState()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        TODO("not implemented")
    }

    /**
     * Switches the toolbar's navigation icon between the drawer toggle and a back arrow; call only
     * after setContentView, since toggle and the support action bar are set there.
     */
    fun toggleBackButtonAndNavigation(enableBack: Boolean) {

        if (enableBack) {
            // Disable toggle button and enable back button
            toggle.setDrawerIndicatorEnabled(false)
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)

            // With the drawer indicator off, the toggle no longer opens the drawer, so this
            // listener makes the arrow act as Back.
            toggle.setToolbarNavigationClickListener {
                onBackPressed()
            }

        } else {

            // Disable back button and enable toggle button
            toggle.setDrawerIndicatorEnabled(true)
            supportActionBar!!.setDisplayHomeAsUpEnabled(false)

            // Removes the Back action; with the indicator enabled again, taps open and close the
            // drawer.
            toggle.setToolbarNavigationClickListener(null)
        }
    }

}
