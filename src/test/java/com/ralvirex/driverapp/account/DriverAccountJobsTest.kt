package com.ralvirex.driverapp.account

import android.os.Looper
import android.widget.TextView
import androidx.compose.ui.text.input.TextFieldValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import com.google.gson.JsonParser
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.LicencesController
import com.ralvirex.driverapp.controllers.QrCodePaymentController
import com.ralvirex.driverapp.data.DriverDetailChange
import com.ralvirex.driverapp.data.DriverDocument
import com.ralvirex.driverapp.data.responce.LynkPayToken
import com.ralvirex.driverapp.interrupt.PayByLinkInterrupt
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
import com.ralvirex.driverapp.viewmodel.instapay.EnterBankDetailsViewModel
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayWithdrawViewModel
import com.ralvirex.driverapp.zones.WebApiOnStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.dispatch.DispatchServer

/** The driver's account screens (jobs 50, 51, 54–57; 61 in DriverReferralJobTest) on the dispatch web API stand-in. */
@RunWith(RobolectricTestRunner::class)
class DriverAccountJobsTest {

    private val web = WebApiOnStandIn()
    private val screen = OffersTestSupport.Screen()

    @Before
    fun setUp() {
        web.start()
        screen.start()
    }

    @After
    fun tearDown() = web.stop()

    private fun sent(method: String, path: String) =
        DispatchServer.store().requests().filter { it.method == method && it.path.equals("/api/driverapp/$path", true) }

    /** The driver details the start-up downloads. */
    private fun driverDetails() {
        val id = WebAPIConnection.getDriverDetails(null)
        web.waitFor { id in web.answers }
    }

    /** Job 57: the payments screen loads the balance (its two leading balance lines dropped), then the current sheet. */
    @Test
    fun balanceThenCurrentSheet() {
        driverDetails()
        val model = DriverPaymentViewModel()
        model.onCreate(screen)
        web.waitFor { model.balance.value != null }
        assertEquals(-2500, model.balance.value!!.currentBalance)
        assertEquals(listOf("Rent", "Account jobs"), model.balance.value!!.details.amounts.map { it.name })

        model.onFilterClicked(1)
        web.waitFor { model.sheet.value != null }
        val sheet = model.sheet.value!!
        assertEquals(listOf(500L, -2500L), listOf(sheet.pervBalance, sheet.currentBalance))
        assertEquals(401, sheet.id)
        assertTrue(sheet.last)
        assertEquals("sheetId=401", sent("GET", "driversheet2").single().query)
    }

    /** Job 50: the pay-by-link dialog asks for a pay-in link for the balance owed and hands it on to be paid. */
    @Test
    fun payInLinkForTheBalance() {
        val links = mutableListOf<Pair<String?, Int>>()
        QrCodePaymentController.attach(object : QrCodePaymentController.QrCodePaymentListener {
            override fun takePayment(amount: String?, expiry: Int) { links.add(amount to expiry) }
        })
        // The dialog is shown over the app's own activity (here the launcher, SplashActivity, at its first stage).
        val activity = StartHarness.launch().get() as FragmentActivity
        // As DriverPaymentViewModel opens it for a balance of -25.00: the driver types the amount to pay.
        val payByLink = PayByLinkInterrupt.newInstance(2500, true, false)
        payByLink.show(activity.supportFragmentManager, "pay")
        web.waitFor { payByLink.isResumed }
        val window = payByLink.dialog!!
        window.findViewById<TextView>(R.id.tvTotalPayment).text = "25.00"
        window.findViewById<android.view.View>(R.id.ok_button).performClick()

        web.waitFor { links.isNotEmpty() }
        assertEquals(2500, JsonParser.parseString(sent("POST", "payment").last().body).asJsonObject["amount"].asInt)
        assertTrue(links.single().first!!.contains("/pay/"))
        assertEquals(900, links.single().second)
    }

    /** Job 51: the Lynk Pay button fetches a third-party pay token for the driver's own payments. */
    @Test
    fun lynkPayToken() {
        val model = MainNetworkViewModel()
        model.getLynkPayToken(GetLynkPayToken.LynkPayType.Driver)
        web.waitFor { model.getLynkPayTokenNetworkCall.value != null }
        val token = model.getLynkPayTokenNetworkCall.value!!.response as LynkPayToken
        assertTrue(token.token!!.isNotEmpty())
        assertEquals(GetLynkPayToken.LynkPayType.Driver, token.type)
    }

    /** Job 56: bank details are linked to InstaPay, then an amount is withdrawn with the day's fee. */
    @Test
    fun instaPayLinkThenWithdraw() {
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

    /** Sends what [call] starts and waits for the web API's answer to it. */
    private fun answer(call: () -> java.util.UUID): WebAPIConnection.ResponseObject {
        val id = call()
        web.waitFor { web.responses.containsKey(id) }
        return web.responses[id]!!
    }

    /** Job 54: the profile and licences come from the web API; an edit goes to the office and shows as pending. */
    @Test
    fun profileLicencesAndAnEditSent() {
        driverDetails()
        assertEquals("D1001", Configuration.driverDetails.callSign)
        LicencesController.getDriverLicencesList()
        web.waitFor { LicencesController.driverLicences.value != null }
        val licences = LicencesController.driverLicences.value!!
        assertEquals(listOf("Badge" to "B1001", "Driving licence" to "DRIVE1001"), licences.map { it.name to it.value })
        assertEquals(2028, licences[1].expiryDate!!.get(java.util.Calendar.YEAR))

        assertTrue(answer { WebAPIConnection.sendDriverSpecUpdateRequest(arrayOf(DriverDetailChange(DriverDetailChange.ChangeType.MOBILE, "+447700900099"))) }.isSuccess)
        driverDetails()
        val pending = Configuration.driverDetails.pendingUpdates.single()
        assertEquals("Mobile" to "+447700900099", pending.updatedField to pending.newValue)
    }

    /** Job 55: the office documents are listed, one is read and then acknowledged. */
    @Test
    fun officeDocumentListedReadAndAcknowledged() {
        @Suppress("UNCHECKED_CAST")
        val documents = answer { GetDriverDocuments.perform() }.response as ArrayList<DriverDocument>
        assertEquals(listOf("Code of conduct", "Airport rules"), documents.map { it.name })
        val text = String(answer { GetDriverDocument.perform(documents[0].id!!) }.response as ByteArray)
        assertTrue(text.isNotBlank())

        assertTrue(answer { ActionDriverDocument.perform(documents[0].id!!, true) }.isSuccess)
        val listed = answer { GetDriverDocuments.perform() }.response as ArrayList<*>
        assertEquals(true, (listed[0] as DriverDocument).accepted)
    }
}
