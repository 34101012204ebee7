/*
 * Walks the main screen from the drawer header's driver view to the profile, its details card and
 * the username setting. It then fills the change-username dialog with the password and a matching
 * new e-mail and confirms it. The test passes when the username_updated toast appears and
 * SettingsController.emailLogin holds the new address. Each StartHarness.pump after a click lets
 * the next fragment or dialog be created before it is looked up.
 */
package com.ralvirex.driverapp.account

import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The account's e-mail changed from the driver's profile (the stand-in keeps the new account name, hence a class of its own). */
@RunWith(RobolectricTestRunner::class)
class AccountEmailTest {

    /**
     * Closes the screen after each test, so the next test opens its own.
     */
    @After
    fun closeMainScreen() = MainScreen.close()

    /**
     * Throws if no fragment has the detail's tag or the fragment has no view, failing the test at
     * that step.
     */
    private fun MainActivity.shown(detail: FragmentDetail) = supportFragmentManager.findFragmentByTag(detail.tag)!!.requireView()

    /** The new e-mail, confirmed with the account's password in the profile's details, is stored, with its toast. */
    @Test
    fun accountEmailChangedFromTheProfile() {
        val main = MainScreen.open()
        main.findViewById<MaterialDrawerSliderView>(R.id.slider_start).headerView!!.findViewById<View>(R.id.driver_view).performClick()
        StartHarness.pump()
        main.shown(FragmentDetail.DRIVER_PROFILE_DETAIL).findViewById<View>(R.id.detail_card).performClick()
        StartHarness.pump()
        main.shown(FragmentDetail.DRIVER_PROFILE_DETAILS_DETAIL).findViewById<View>(R.id.configure_username).performClick()
        StartHarness.pump()
        // The dialog is reached through the fragment tagged CHANGE_USERNAME_INTERRUPT, which the
        // pump above must already have added.
        val dialog = (main.supportFragmentManager.findFragmentByTag("CHANGE_USERNAME_INTERRUPT") as DialogFragment).dialog as MaterialDialog
        dialog.findViewById<EditText>(R.id.currentPasswordText).setText("Secret123")
        dialog.findViewById<EditText>(R.id.newEmailText).setText("driver1.new@fleet.example")
        dialog.findViewById<EditText>(R.id.confirmEmailText).setText("driver1.new@fleet.example")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()

        // pumpUntil's boolean says whether the toast text matched before it gave up.
        assertTrue(StartHarness.pumpUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.username_updated) })
        assertEquals("driver1.new@fleet.example", SettingsController.emailLogin)
    }
}
