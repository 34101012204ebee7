/*
 * Hosts the settings screens. It places SettingsFragment in a content frame, pushes
 * ManageBluetoothFragment onto the back stack on request, and handles Up and Back by popping back
 * to SettingsFragment before returning to MainActivity. If the application is not ready, onCreate
 * hands off to SplashActivity and finishes before any layout exists. Interrupt dialogs are added
 * as tagged fragments, with a sheath view shown and hidden around them. The retry and loading
 * hooks do nothing here.
 */
package com.ralvirex.driverapp.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.widget.Toolbar

import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.interfaces.AnalyticsScreenReporter
import com.ralvirex.driverapp.interrupt.BaseInterrupt
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.settings.ui.SettingsFragment
import com.ralvirex.driverapp.splashscreen.SplashActivity
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.UtilMethods

import java.util.UUID

class SettingsActivity : BaseActivity(), AnalyticsScreenReporter {
    override fun getScreenName(): () -> String = { "Settings" }

    override fun getHeaderHeight(): Int = 0
    private var dialogSheath: View? = null

    override fun showDialog(dialogFragment: BaseInterrupt, tag: BaseInterrupt.InterruptTags, closePrevious: Boolean) {
        // A finishing or destroyed activity cannot show the dialog, so the request is dropped.
        if (isFinishing || isDestroyed) {
            return
        }
        MainApplication.log("last_UI_action", String.format("show %s", tag.name))
        // Allowing state loss means a dialog added after state saving is not restored later.
        supportFragmentManager.beginTransaction().add(dialogFragment, tag.name).commitAllowingStateLoss()
    }

    override fun getClassName(): String = javaClass.simpleName


    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.SettingsFragmentStyle)
        if (!mainApplication.isApplicationReady) {
            // Passing null stops saved fragments from being restored into an activity that is
            // about to finish. super.onCreate must still be called.
            super.onCreate(null)
            val intent = Intent(this, SplashActivity::class.java)
            // REORDER_TO_FRONT brings an existing SplashActivity forward instead of starting a
            // second one.
            intent.flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            startActivity(intent)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        dialogSheath = findViewById(R.id.dialog_sheath)
        val toolbar = findViewById<Toolbar>(R.id.fMainActionBar)
        // In landscape the toolbar is padded left by the meter width and down by the meter height
        // minus 56dp. In portrait it is padded down by the full meter height.
        if (UtilMethods.isMeterVisible) {
            if (UtilMethods.isLandscape()) {
                toolbar.setPadding(UtilMethods.getInternalMeterWidth(), UtilMethods.getMeterHeight(this).minus(UtilMethods.dpToPx(56)), 0, 0)
            } else {
                toolbar.setPadding(0, UtilMethods.getMeterHeight(this), 0, 0)
            }
        }
        setSupportActionBar(toolbar)
        supportToolBar.setDisplayHomeAsUpEnabled(true)
        supportToolBar.setDisplayShowHomeEnabled(true)
        // This runs only when the frame is empty, so after recreation the restored fragment is
        // kept and not duplicated.
        if (supportFragmentManager.findFragmentById(R.id.content_frame) == null) {
            MainApplication.log("last_UI_action", "show SettingsFragment")
            supportFragmentManager.beginTransaction().replace(R.id.content_frame, SettingsFragment(), "SettingsFragment").commitAllowingStateLoss()
        }
    }

    fun openBluetoothManagement() {
        // Adding to the back stack lets onLeaveActivity pop back to SettingsFragment.
        supportFragmentManager.beginTransaction().addToBackStack("ManageBluetoothFragment")
                .replace(R.id.content_frame, ManageBluetoothFragment(), "ManageBluetoothFragment").commitAllowingStateLoss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // After onSaveInstanceState, fragment transactions and popBackStack throw, so the event is
        // consumed and ignored.
        if (UtilMethods.isAfterOnSaveInstanceState(this)) {
            return true
        }
        when (item.itemId) {
            android.R.id.home -> onLeaveActivity()
        }
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (UtilMethods.isAfterOnSaveInstanceState(this)) {
            return
        }
        onLeaveActivity()
    }

    private fun onLeaveActivity() {
        // The decision uses the class name of the first fragment in the manager. Anything other
        // than SettingsFragment is popped. SettingsFragment leads back to MainActivity. An empty
        // fragment list would throw.
        val simpleName = supportFragmentManager.fragments[0].javaClass.simpleName
        if (simpleName != "SettingsFragment") {
            MainApplication.log("last_UI_action", String.format("pop %s", simpleName))
            supportFragmentManager.popBackStack()
        } else {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun showDialogSheath() {
        // dialogSheath is null when onCreate took the splash path and no layout was set.
        if (dialogSheath == null) return
        dialogSheath!!.visibility = View.VISIBLE
    }

    override fun hideDialogSheath() {
        if (dialogSheath == null) return
        dialogSheath!!.visibility = View.GONE
    }

    override fun retryDialog(responseObject: WebAPIConnection.ResponseObject): UUID? {
        // No retry dialog is offered, so callers get a null UUID.
        return null
    }

    override fun retryDialog(responseObject: RalvirexMessenger.ResponseObject): UUID? {
        return null
    }

    /**
     * Retrying with a caller-supplied UUID and the loading hooks below are no-ops in this
     * activity.
     */
    override fun retryDialog(responseObject: WebAPIConnection.ResponseObject, uuid: UUID) {

    }

    override fun retryDialog(responseObject: RalvirexMessenger.ResponseObject, uuid: UUID) {

    }

    override fun startLoading(key: UUID) {

    }

    override fun stopLoading(key: UUID) {

    }
}
