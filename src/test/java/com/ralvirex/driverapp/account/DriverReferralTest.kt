package com.ralvirex.driverapp.account

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.google.gson.JsonParser
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.DriverReferralFragment
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.dispatch.DispatchServer

/** The referral form on the main screen sends the recruit with the referring driver and shows its success page. */
@RunWith(RobolectricTestRunner::class)
class DriverReferralTest {

    @After
    fun closeMainScreen() = MainScreen.close()

    /**
     * Walks the view tree depth-first in child order, so the four values below land on the
     * EditTexts in the order the layout holds them.
     */
    private fun inputs(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { inputs(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun referralIsSent() {
        val main = MainScreen.open()
        main.showFragment(FragmentDetail.DRIVER_REFERRAL_DETAIL)
        StartHarness.pump()
        val form = main.supportFragmentManager.findFragmentByTag(FragmentDetail.DRIVER_REFERRAL_DETAIL.tag) as DriverReferralFragment
        // zip stops at the shorter list, so any inputs past the fourth stay empty.
        inputs(form.requireView()).zip(listOf("Sam Recruit", "sam@example.org", "+447700900123", "Townsville")).forEach { (input, text) -> input.setText(text) }
        form.sendData() // the form's send button, once its four steps are complete

        val success = form.requireView().findViewById<View>(R.id.success_screen)
        StartHarness.pumpUntil { success.visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, success.visibility)
        val sent = DispatchServer.store().requests().last { it.path.endsWith("driverreferral", true) }
        // Keys are lowercased so the checks below hold whatever casing the body uses.
        val body = JsonParser.parseString(sent.body).asJsonObject.entrySet().associate { it.key.lowercase() to it.value.asString }
        assertEquals("Sam Recruit", body["recruitname"])
        assertEquals("D1001", body["referraldrivernumber"])
    }
}
