package com.ralvirex.driverapp.account

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.checkItem
import com.google.gson.JsonParser
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView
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
import com.ralvirex.driverapp.services.ActionDriverDocument
import com.ralvirex.driverapp.services.GetDriverDocument
import com.ralvirex.driverapp.services.GetDriverDocuments
import com.ralvirex.driverapp.services.GetLynkPayToken
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.DriverPaymentViewModel
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverapp.viewmodel.instapay.ConfirmBankDetailsViewModel
import com.ralvirex.driverapp.viewmodel.instapay.EnterBankDetailsViewModel
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayIntroViewModel
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayLinkAccountViewModel
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayTermsAndConditionViewModel
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayWithdrawViewModel
import androidx.fragment.app.DialogFragment
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import stubs.dispatch.DispatchServer
import stubs.mono.DriverService

/** The driver's account (paying in, Lynk Pay, statements, InstaPay; profile and documents in DriverProfileTest, referrals in DriverReferralTest), reached from the app's start on the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class DriverAccountTest {

    private lateinit var main: MainActivity

    /** The office's settings show the payments report and let the driver pay by link and open Lynk Pay. */
    private fun open(beforeMain: () -> Unit = {}) {
        StartHarness.startStandIns()
        DispatchServer.store().record("settings").asJsonObject.apply {
            addProperty("reports", 2)
            addProperty("driverPaymentMethods", 2 or 4)
        }
        main = MainScreen.open(beforeMain)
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

    /** Paying in by link: the driver agrees to the card warning, types the amount to pay in, and the pay-in link shows as a QR code; its SMS button texts the link to a number. */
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
        val link = qrCode.requireArguments().getString("URL")!!
        assertTrue(link.contains("/pay/"))

        // The SMS step: the link texted to the number the driver enters
        qrCode.requireView().findViewById<View>(R.id.send_sms).performClick()
        StartHarness.pump()
        val sms = (main.supportFragmentManager.findFragmentByTag(InterruptTags.SEND_SMS.name) as DialogFragment).dialog!!
        sms.findViewById<TextView>(R.id.number).text = "07700 900123"
        sms.findViewById<View>(R.id.ok_button).performClick()
        assertTrue(StartHarness.pumpUntil { DispatchServer.store().record("sms/sent") != null })
        val texted = DispatchServer.store().record("sms/sent").asJsonArray.single().asJsonObject
        assertEquals("07700 900123", texted["phoneNumber"].asString)
        assertEquals(link, texted["paymentLink"].asString)
        assertTrue(StartHarness.pumpUntil { !sms.isShowing })
    }

    /** The forced pay-in: a driver off shift whose sign-in says the payment is overdue starts on the pay-in screen, the drawer's Payments entry saying so. */
    @Test
    fun overdueDriverStartsOnPayIn() {
        StartHarness.startStandIns()
        val driver = DispatchServer.store().driverByMdtId(1001) // the vehicle the start-up signs in
        driver.addProperty("paymentOverdue", true)
        try {
            open { DriverService.get().kmpObserver.loggedOff(); StartHarness.pump() } // the base has the driver off shift
        } finally { driver.remove("paymentOverdue") }

        assertTrue(StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.PAYMENT_DETAIL.tag)?.isResumed == true })
        assertEquals(null, main.supportFragmentManager.findFragmentByTag(FragmentDetail.HOME_DETAIL.tag))
        assertEquals(View.VISIBLE, shown(FragmentDetail.PAYMENT_DETAIL).rootView.findViewById<View>(R.id.overduePayment).visibility)
        val drawer = main.findViewById<MaterialDrawerSliderView>(R.id.slider_start).adapter
        val payments = drawer.getItem(drawer.getPosition(DrawerItem.NavigationPayments.id)) as PrimaryDrawerItem
        assertEquals(R.string.payment_overdue, payments.description!!.textRes)
    }

    /** The drawer's Lynk Pay entry fetches a pay token and opens the Lynk Pay web app with it for the company. */
    @Test
    fun lynkPayWebApp() {
        open()
        MainScreen.drawerClick(main, DrawerItem.NavigationLynkPay)
        StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.LYNK_PAY_WEB_DETAIL.tag) != null }
        val page = shown(FragmentDetail.LYNK_PAY_WEB_DETAIL).findViewById<WebView>(R.id.web_view)
        assertEquals(1, sent("GET", "createthirdpartypaytoken").size)
        assertTrue(shadowOf(page).lastLoadedUrl, Regex("\\?company_id=FLEET101&token=[0-9a-f-]{36}$").containsMatchIn(shadowOf(page).lastLoadedUrl))
    }



    /** The payments entry shows the balance since the last statement; the filter shows the current sheet, then a past one with its own figures. */
    @Test
    fun balanceThenCurrentAndPastSheets() {
        open()
        val payments = payments()
        assertEquals("£-25.00", text(payments, R.id.currentBalanceValue))

        fun pick(item: Int) {
            payments.findViewById<View>(R.id.date_button).performClick()
            StartHarness.pump()
            val filter = ShadowDialog.getLatestDialog() as MaterialDialog
            filter.checkItem(item)
            filter.getActionButton(WhichButton.POSITIVE).performClick()
        }
        pick(1)
        StartHarness.pumpUntil { text(payments, R.id.referenceNumberValue) == "401" }
        assertEquals("401", text(payments, R.id.referenceNumberValue))
        assertEquals(main.getString(R.string.current_statement), text(payments, R.id.title_view))
        assertEquals("sheetId=401", sent("GET", "driversheet2").single().query)
        assertEquals("£-25.00", text(payments, R.id.currentBalanceValue))

        pick(2) // the statement before
        assertTrue(StartHarness.pumpUntil { text(payments, R.id.referenceNumberValue) == "400" })
        assertEquals("sheetId=400", sent("GET", "driversheet2").last().query)
        assertEquals("£5.00", text(payments, R.id.currentBalanceValue))
    }

    /** The view model the screen [detail] got from its fragment (its Compose buttons call this instance), once the app shows it. */
    private inline fun <reified M : ViewModel> screenModel(detail: FragmentDetail): M {
        assertTrue(detail.tag, StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(detail.tag)?.isResumed == true })
        return ViewModelProvider(main.supportFragmentManager.findFragmentByTag(detail.tag)!!)[M::class.java]
    }

    /** From the payments screen's InstaPay entry, the intro leads to bank details linked to InstaPay; the entry then withdraws an amount, with no fee on the fee-free day. */
    @Test
    fun instaPayLinkThenWithdraw() {
        StartHarness.startStandIns()
        DispatchServer.store().record("details/1001").asJsonObject.addProperty("instapayEnabled", true)
        val today = LocalDate.now().dayOfWeek.getDisplayName(TextStyle.FULL, Locale.ENGLISH)
        DispatchServer.store().record("instapay/canwithdraw").asJsonObject.addProperty("feeFreeDay", today)
        open()
        fun instaPay() {
            val entry = payments().rootView.findViewById<View>(R.id.insta_pay)
            StartHarness.pumpUntil { entry.visibility == View.VISIBLE }
            entry.performClick()
        }
        instaPay()

        val intro = screenModel<InstaPayIntroViewModel>(FragmentDetail.INSTAPAY_INTRO)
        StartHarness.pumpUntil { intro.loading.value == false }
        intro.onConfigureClicked(main)
        screenModel<InstaPayLinkAccountViewModel>(FragmentDetail.INSTAPAY_LINK_ACCOUNT).onNoRevoltClicked(main)
        val terms = screenModel<InstaPayTermsAndConditionViewModel>(FragmentDetail.INSTAPAY_TERMS_AND_CONS)
        terms.onTermsChecked(true)
        terms.onOkClicked(main)
        val details = screenModel<EnterBankDetailsViewModel>(FragmentDetail.BANK_ACCOUNT_DETAILS)
        details.onSortCodeChange(TextFieldValue("040075"))
        details.onAccountNumberChange("12345678")
        details.onOkClicked(main)
        screenModel<ConfirmBankDetailsViewModel>(FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS).onConfirmClicked()
        StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS.tag) == null }
        val saved = DispatchServer.store().record("instapay/bankaccount").asJsonObject
        assertEquals("04-00-75", saved["SortCode"].asString)
        assertEquals("12345678", saved["AccountNumber"].asString)

        instaPay() // the linking screens closed the payments screen: the driver opens it again
        val withdraw = screenModel<InstaPayWithdrawViewModel>(FragmentDetail.INSTAPAY_WITHDRAW)
        StartHarness.pumpUntil { withdraw.loadingDetails.value == false }
        withdraw.onAmountChanged("10.00")
        withdraw.onWithdraw()
        StartHarness.pumpUntil { withdraw.screenState.value == InstaPayWithdrawViewModel.SCREEN.COMPLETE }
        val sent = DispatchServer.store().record("instapay/withdrawals").asJsonArray.single().asJsonObject
        assertEquals(0L, sent["ExpectedFee"].asLong)
        assertEquals(1000L, sent["Amount"].asLong)
    }

    /** With bank details on file, linking Revolut and keeping the fields as shown sends InstaPay's sort code and the account number on file. */
    @Test
    fun instaPayRevolutKeepsTheAccountOnFile() {
        StartHarness.startStandIns()
        DispatchServer.store().record("details/1001").asJsonObject.apply {
            addProperty("instapayEnabled", true)
            addProperty("instapayConfigured", false)
            addProperty("sortCode", "20-00-00")
            addProperty("accountNo", "87654321")
        }
        open()
        val entry = payments().rootView.findViewById<View>(R.id.insta_pay)
        StartHarness.pumpUntil { entry.visibility == View.VISIBLE }
        entry.performClick()

        val intro = screenModel<InstaPayIntroViewModel>(FragmentDetail.INSTAPAY_INTRO)
        StartHarness.pumpUntil { intro.loading.value == false }
        intro.onConfigureClicked(main)
        screenModel<InstaPayLinkAccountViewModel>(FragmentDetail.INSTAPAY_LINK_ACCOUNT).onLinkRevoltClicked(main)
        val terms = screenModel<InstaPayTermsAndConditionViewModel>(FragmentDetail.INSTAPAY_TERMS_AND_CONS)
        terms.onTermsChecked(true)
        terms.onOkClicked(main)
        val details = screenModel<EnterBankDetailsViewModel>(FragmentDetail.BANK_ACCOUNT_DETAILS)
        StartHarness.pumpUntil { details.accountNumber.value == "****4321" && details.sortCode.value?.text == "04-00-75" }
        details.onOkClicked(main)
        screenModel<ConfirmBankDetailsViewModel>(FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS).onConfirmClicked()
        StartHarness.pumpUntil { main.supportFragmentManager.findFragmentByTag(FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS.tag) == null }
        val saved = DispatchServer.store().record("instapay/bankaccount").asJsonObject
        assertEquals("04-00-75", saved["SortCode"].asString)
        assertEquals("87654321", saved["AccountNumber"].asString)
        // The class's later cases start with InstaPay not yet linked.
        DispatchServer.store().record("details/1001").asJsonObject.addProperty("instapayConfigured", false)
    }
}
