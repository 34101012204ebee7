package com.ralvirex.driverapp.settings

import android.content.pm.ActivityInfo
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.settings.viewmodels.SettingsViewModel
import com.ralvirex.driverapp.start.StartHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Job 65: each settings item's handler stores what it names (read back by the screen's flows), the
 * orientation item turns the activity, and the developer code dialog refuses a wrong code.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun itemsChangeWhatTheyName() {
        OffersTestSupport.connect()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val model = SettingsViewModel()

        model.setTtsEnabled(true)
        model.setZoneSoundEnabled(true)
        model.setSimulateMode(true)
        model.updateVolume(55.9f)
        model.setAppTheme("2")
        model.onBrightnessChange(activity, 0.3f)
        model.setOrientation(SettingsViewModel.Orientation.PORTRAIT.value, activity)

        assertTrue(SettingsController.ttsEnabled)
        assertTrue(SettingsController.zoneSound)
        assertTrue(StartHarness.pumpUntil { model.ttsEnabledStateFlow.value && model.simulateModeEnabled.value })
        assertEquals(55, SettingsController.appVolume)
        assertEquals("2", SettingsController.appTheme)
        assertEquals(0.3f, SettingsController.screenBrightness)
        assertEquals(0.3f, activity.window.attributes.screenBrightness)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals("2", SettingsController.appOrientation)
    }

    @Test
    fun developerCodeIsCheckedAndFifteenTapsTurnDevModeOff() {
        OffersTestSupport.connect()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        SettingsController.devMode = false
        val dialogFragment = DemoCodeDialogFragment()
        dialogFragment.show(activity.supportFragmentManager, "DemoCodeDialogFragment")
        StartHarness.pump()
        val dialog = dialogFragment.dialog as MaterialDialog

        dialog.getInputField().setText("1234")
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
        assertFalse(SettingsController.devMode)

        // Dev mode on: the fifteenth tap on the service version turns it off and asks for the code again.
        SettingsController.devMode = true
        val model = SettingsViewModel()
        var asked: Boolean? = null
        model.devModeChangeLiveData.observeForever({ asked = it })
        repeat(14) { model.serviceVersionClicked() }
        assertTrue(SettingsController.devMode)
        model.serviceVersionClicked()
        assertFalse(SettingsController.devMode)
        assertTrue(StartHarness.pumpUntil { asked == true })
    }
}
