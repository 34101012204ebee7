package com.ralvirex.driverapp.account

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.text.input.TextFieldValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.google.gson.JsonParser
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.LicencesController
import com.ralvirex.driverapp.controllers.QrCodePaymentController
import com.ralvirex.driverapp.data.DrawerItem
import com.ralvirex.driverapp.data.DriverDetailChange
import com.ralvirex.driverapp.data.DriverDocument
import com.ralvirex.driverapp.data.responce.LynkPayToken
import com.ralvirex.driverapp.interrupt.PayByLinkInterrupt
import com.ralvirex.driverapp.offers.MainScreen
import com.ralvirex.driverapp.offers.OffersTestSupport
import com.ralvirex.driverapp.services.ActionDriverDocument
import com.ralvirex.driverapp.services.GetDriverDocument
import com.ralvirex.driverapp.services.GetDriverDocuments
import com.ralvirex.driverapp.services.GetLynkPayToken
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.viewmodel.DriverPaymentViewModel
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverapp.viewmodel.instapay.EnterBankDetailsViewModel
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayWithdrawViewModel
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import androidx.fragment.app.DialogFragment
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.dispatch.DispatchServer

/** The driver's account (jobs 50, 51, 56, 57; 54 in DriverProfileJobTest, 55 in DriverDocumentsJobTest, 61 in DriverReferralJobTest), reached from the app's start on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DriverAccountJobsTest {

    private lateinit var main: MainActivity

    /** The office's settings show the payments report and let the driver pay by link and open Lynk Pay. */
    private fun open() {
        StartHarness.startStandIns()
        DispatchServer.store().record("settings").asJsonObject.apply {
            addProperty("reports", 2)
            addProperty("driverPaymentMethods", 2 or 4)
        }
        main = MainScreen.open()
    }

    @After
    fun closeMainScreen() = MainScreen.close() // the dispatch stand-in stays up for the class's later tests

    private fun sent(method: String, path: String) =
        DispatchServer.store().requests().filter { it.method == method && it.path.equals("/api/driverapp/$path", true) }

    private fun shown(detail: FragmentDetail) = main.supportFragmentManager.findFragmentByTag(detail.tag)!!.requireView()

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The payments screen, from the drawer's Payments entry, once its balance has loaded. */
    private fun payments(): View {
        MainScreen.drawerClick(main, DrawerItem.NavigationPayments)
        val payments = shown(FragmentDetail.PAYMENT_DETAIL)
        StartHarness.pumpUntil { payments.findViewById<View>(R.id.date_button).visibility == View.VISIBLE }
        return payments
    }

    /** Job 50: paying in by link: the driver agrees to the card warning, types the amount to pay in, and the pay-in link shows as a QR code. */
    @Test
    fun payInLinkForTheBalance() {
        open()
        val payments = payments()
        payments.findViewById<View>(R.id.pay_by_link).performClick()
        StartHarness.pump()
        payments.findViewById<View>(R.id.agreeButton).performClick()
        StartHarness.pump()
        val payByLink = (main.supportFragmentManager.findFragmentByTag(InterruptTags.PAY_BY_LINK.name) as DialogFragment).dialog!!
        payByLink.findViewById<TextView>(R.id.tvTotalPayment).text = "25.00" // the driver types the amount to pay
        payByLink.findViewById<View>(R.id.ok_button).performClick()

        StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.QR_CODE_PAYMENT.tag) != null }
        assertEquals(2500, JsonParser.parseString(sent("POST", "payment").last().body).asJsonObject["amount"].asInt)
        val qrCode = main.supportFragmentManager.findFragmentByTag(FragmentDetail.QR_CODE_PAYMENT.tag)!!
        assertTrue(qrCode.requireArguments().getString("URL")!!.contains("/pay/"))
    }

    /** Job 51: the drawer's Lynk Pay entry fetches a pay token and opens the Lynk Pay web app with it for the company. */
    @Test
    fun lynkPayWebApp() {
        open()
        MainScreen.drawerClick(main, DrawerItem.NavigationLynkPay)
        StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.LYNK_PAY_WEB_DETAIL.tag) != null }
        val page = shown(FragmentDetail.LYNK_PAY_WEB_DETAIL).findViewById<WebView>(R.id.web_view)
        assertEquals(1, sent("GET", "createthirdpartypaytoken").size)
        assertTrue(shadowOf(page).lastLoadedUrl, Regex("\\?company_id=FLEET101&token=[0-9a-f-]{36}$").containsMatchIn(shadowOf(page).lastLoadedUrl))
    }



    /** Job 57: the payments entry shows the balance since the last statement; the filter shows the current sheet. */
    @Test
    fun balanceThenCurrentSheet() {
        open()
        val payments = payments()
        assertEquals("£-25.00", text(payments, R.id.currentBalanceValue))

        payments.findViewById<View>(R.id.date_button).performClick()
        StartHarness.pump()
        val filter = ShadowDialog.getLatestDialog() as MaterialDialog
        filter.checkItem(1)
        filter.getActionButton(WhichButton.POSITIVE).performClick()
        StartHarness.pumpUntil { text(payments, R.id.referenceNumberValue) == "401" }
        assertEquals("401", text(payments, R.id.referenceNumberValue))
        assertEquals(main.getString(R.string.current_statement), text(payments, R.id.title_view))
        assertEquals("sheetId=401", sent("GET", "driversheet2").single().query)
    }

    // Job 56 is still at view-model level (below): its InstaPay screens are Compose, not yet driven from the payments screen.
    private val web = WebApiOnStandIn()
    private val screen = OffersTestSupport.Screen()

    private fun lowLevel() {
        web.start()
        screen.start()
    }

    /** The driver details the start-up downloads. */
    private fun driverDetails() {
        val id = WebAPIConnection.getDriverDetails(null)
        web.waitFor { id in web.answers }
    }

    /** Job 56: bank details are linked to InstaPay, then an amount is withdrawn with the day's fee. */
    @Test
    fun instaPayLinkThenWithdraw() {
        lowLevel()
        driverDetails()
        val details = EnterBankDetailsViewModel(SavedStateHandle())
        details.onCreate(screen)
        details.onResume(screen)
        shadowOf(Looper.getMainLooper()).idle()
        details.onSortCodeChange(TextFieldValue("040075"))
        details.onAccountNumberChange("12345678")
        details.onOkClicked(Robolectric.buildActivity(FragmentActivity::class.java).setup().get())
        web.waitFor { details.finishedSubmittingDetails.value != null }
        val saved = DispatchServer.store().record("instapay/bankaccount").asJsonObject
        assertEquals("12345678", saved["AccountNumber"].asString)
        assertTrue(Configuration.driverDetails.isInstapayConfigured)

        val withdraw = InstaPayWithdrawViewModel()
        withdraw.onCreate(screen)
        web.waitFor { withdraw.loadingDetails.value == false }
        withdraw.onAmountChanged("10.00")
        withdraw.onWithdraw()
        web.waitFor { withdraw.screenState.value == InstaPayWithdrawViewModel.SCREEN.COMPLETE }
        assertEquals(1000L, DispatchServer.store().record("instapay/withdrawals").asJsonArray[0].asJsonObject["Amount"].asLong)
    }
}
