package com.ralvirex.driverapp.start

import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.list.getRecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.auth.controllers.AuthenticationController
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.viewmodel.LoginViewModel
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.splashscreen.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import stubs.dispatch.DispatchServer
import java.security.KeyStore

/**
 * Activation, account login and its biometrics offer, password change and reset, the web-API session with
 * the driver PIN and the start-up downloads, against the registration and web API stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private val app = StartHarness.app

    @Before
    fun setUp() {
        StartHarness.startStandIns()
        StartHarness.deviceReady()
    }

    private fun toast(id: Int) = ShadowToast.getTextOfLatestToast() == app.getString(id)

    private fun sent(operation: String) = DispatchServer.store().requests().filter { it.path.endsWith(operation) }

    /** An unknown activation code reaches the registration service and gives the app's error. */
    @Test
    fun wrongActivationCodeIsRefused() {
        val splash = StartHarness.launch().get()
        val walker = StartWalker.with("login" to "activation", "activation.code" to "WRONGCODE123456")

        assertTrue(walker.walk(splash) { toast(R.string.init_invalid_code) })
        assertTrue(sent("ActivateCloudMobile").last().body.contains("aActivationCode=WRONG-CODE1-23456"))
    }

    /** A wrong password is refused with the app's message. */
    @Test
    fun wrongPasswordIsRefused() {
        val splash = StartHarness.launch().get()
        val walker = StartWalker.with("password" to "not-the-password")

        assertTrue(walker.walk(splash) { toast(R.string.logon_invalid_credentials) })
        assertTrue(sent("LogOn").isNotEmpty())
    }

    /** Show beside the sign-in password reveals what was typed. */
    @Test
    fun showRevealsThePassword() {
        val splash = StartHarness.launch().get()
        assertTrue(StartWalker.load().walk(splash) { splash.findViewById<View>(R.id.login_container)?.isShown == true })
        val password = splash.findViewById<EditText>(R.id.passwordInput)
        password.setText("Secret123")

        splash.findViewById<View>(R.id.password_visibility).performClick()
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.inputType)
    }

    /** An account login whose company has no program assigned (program id 0) stops with the no-program error. */
    @Test
    fun accountWithoutAProgramIsRefused() {
        DispatchServer.store().system().addProperty("programId", 0)
        val splash = StartHarness.launch().get()
        val walker = StartWalker.load()

        assertTrue(walker.walk(splash) {
            splash.findViewById<TextView>(R.id.tvSplashScreenText)?.text?.toString() == app.getString(R.string.init_no_program)
        })
    }

    /**
     * "Yes" on the biometrics offer after an account login makes the login key in the device's key store and,
     * once the driver's biometric is accepted, turns biometric login on for that account.
     */
    @Test
    fun biometricsOfferAcceptedMakesTheLoginKey() {
        val splash = StartHarness.launch().get()
        val walker = StartWalker.with("biometrics" to "accept")

        assertTrue(walker.walk(splash) { ShadowBiometricPrompt.getCurrentPrompt() != null })
        assertTrue(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias(LoginViewModel.loginKeyPassword))
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(walker.walk(splash) { walker.openedMain(splash) })
        assertTrue(SettingsController.biometricsEnabled)
        assertEquals("driver1@fleet.example", SettingsController.loginKeyName)
    }

    /** An account that must change its password changes it before going on, to its own driver's details. */
    @Test
    fun passwordIsChangedWhenTheAccountMustChangeIt() {
        val splash = StartHarness.launch().get()
        val walker = StartWalker.with("username" to "driver2@fleet.example", "password" to "Temp1234")

        assertTrue(walker.walk(splash) { sent("ChangePassword").isNotEmpty() && !AuthenticationController.mustChangePassword })
        assertTrue(sent("ChangePassword").single().body.contains("aNewPassword=NewSecret456"))
        assertTrue(walker.walk(splash) { walker.openedMain(splash) })
        assertEquals("driver2@fleet.example", Configuration.driverDetails.emailAddresses)
    }

    /**
     * A device activated by code whose driver has an account (the company uses accounts) is offered it: a
     * password reset mails the account, then the sign-in screen asks for its password with its e-mail filled in.
     */
    @Test
    fun passwordResetLeadsToSignInWithTheAccount() {
        DispatchServer.store().system().addProperty("licensing", 6) // accounts in use; this driver has one
        val splash = StartHarness.launch().get() as FragmentActivity
        val walker = StartWalker.with("login" to "activation")
        fun offer() = (splash.supportFragmentManager.findFragmentByTag(SplashActivity.AUTHORISATION_INTERRUPT) as DialogFragment?)?.dialog as MaterialDialog?

        assertTrue(walker.walk(splash) { offer()?.isShowing == true })
        offer()!!.getRecyclerView().findViewHolderForAdapterPosition(2)!!.itemView.performClick() // reset password
        offer()!!.getActionButton(WhichButton.POSITIVE).performClick()
        assertTrue(walker.walk(splash) { splash.findViewById<View>(R.id.login_container)?.isShown == true })
        assertEquals(1, sent("resetpassword").size)
        assertEquals("driver1@fleet.example", SettingsController.emailLogin)
        assertEquals("driver1@fleet.example", splash.findViewById<TextView>(R.id.usernameInput).text.toString())
    }

    /**
     * The web-API session of a device activated by code (no account) asks for the driver PIN;
     * a wrong PIN is refused, the right one opens it.
     */
    @Test
    fun driverPinOpensTheWebApiSession() {
        val splash = StartHarness.launch().get()
        val wrong = StartWalker.with("login" to "activation", "pin" to "9999")
        assertTrue(wrong.walk(splash) { toast(R.string.init_invalid_pin) })

        val right = StartWalker.with("login" to "activation")
        assertTrue(right.walk(splash) { ApiConfiguration.webApiToken != null })
    }

    /** The start-up downloads land in the app's settings and the driver service. */
    @Test
    fun startUpDownloadsLand() {
        val splash = StartHarness.launch().get()
        val walker = StartWalker.load()

        assertTrue(walker.walk(splash) { walker.openedMain(splash) })
        assertNotNull(ApiConfiguration._driverSettings)
        assertTrue(stubs.mono.DriverService.get().zones.isNotEmpty())
    }
}
