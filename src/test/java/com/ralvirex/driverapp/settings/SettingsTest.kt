package com.ralvirex.driverapp.settings

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.fragment.app.DialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/**
 * The drawer's settings screen: the speakerphone and app-theme choices are stored and shown, and the
 * service version's developer code turns developer mode on.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    private lateinit var settings: SettingsActivity

    /** The settings screen, opened from the main screen's drawer. */
    private fun openSettings() {
        val main = MainScreen.open()
        val footer = main.findViewById<MaterialDrawerSliderView>(R.id.slider_start).stickyFooterView as ViewGroup
        (0 until footer.childCount).map { footer.getChildAt(it) }
            .single { (it.tag as? IDrawerItem<*>)?.identifier == DrawerItem.Settings.id.toLong() }.performClick()
        StartHarness.pump()
        settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        StartHarness.pump(500)
    }

    private fun composeRoots(view: View): List<RootForTest> =
        if (view is RootForTest) listOf(view)
        else if (view is ViewGroup) (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) } else emptyList()

    /** What the screen's windows (the list, an open drop-down) show, merged as a driver reads it. */
    private fun nodes(): List<SemanticsNode> =
        WindowManagerGlobal.getInstance().windowViews.flatMap { composeRoots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(true) }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    /** The row whose first text is [title], scrolled into view. */
    private fun row(title: String): SemanticsNode {
        val list = nodes().single { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        for (index in 0 until list.config[SemanticsProperties.CollectionInfo].rowCount) {
            nodes().firstOrNull { texts(it).firstOrNull() == title }?.let { return it }
            list.config[SemanticsActions.ScrollToIndex].action!!(index)
            StartHarness.pump()
        }
        return nodes().first { texts(it).firstOrNull() == title }
    }

    private fun tap(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!()
        StartHarness.pump(500)
    }

    /** The drop-down row [title] opened and [option] picked; returns the row's subtitle then. */
    private fun choose(title: String, option: String): String {
        tap(row(title))
        tap(nodes().single { texts(it) == listOf(option) })
        return texts(row(title))[1]
    }

    @Test
    fun speakerphoneAndThemeChoicesStoredAndShown() {
        openSettings()
        // Frames at the display's pace, as on a device: an open drop-down's popup asks for a frame on every frame
        // to follow its anchor (unpaused, Robolectric runs them back to back and never idles).
        ShadowChoreographer.setPaused(true)

        assertEquals("Never", choose(settings.getString(R.string.speaker_phone_pref), "Never"))
        assertEquals("3", SettingsController.speakerPhone)
        assertEquals("Selected: Dark", choose(settings.getString(R.string.app_theme), "Dark"))
        assertEquals("2", SettingsController.appTheme)
    }

    @Test
    fun developerCodeTurnsDeveloperModeOn() {
        openSettings()
        val simulateMode = settings.getString(R.string.simulate_mode_title)

        fun enterCode(code: String) {
            val version = row(settings.getString(R.string.service_version))
            repeat(15) { version.config[SemanticsActions.OnClick].action!!() }
            StartHarness.pump()
            val dialog = (settings.supportFragmentManager.findFragmentByTag("DemoCodeDialogFragment") as DialogFragment).dialog as MaterialDialog
            dialog.getInputField().setText(code)
            dialog.getActionButton(WhichButton.POSITIVE).performClick()
            StartHarness.pump(500)
        }
        enterCode("1234")
        assertFalse(SettingsController.devMode)

        enterCode("3862")
        assertTrue(SettingsController.devMode)
        assertTrue(nodes().any { texts(it).firstOrNull() == simulateMode })
    }
}
