/*
 * Runs the biometric side of a login screen. It forwards typed credentials to the hosting
 * SplashActivity, and it can store the password encrypted with a key tied to a strong biometric
 * check. Later it decrypts that password after a successful check and logs in without typing.
 * setContext must run before any other call, because every toast, prompt, cast and preference read
 * goes through context. The activity drives the flow through onStageChange and listens for two
 * single-observer events. hasBioAuthShown limits the automatic prompt until a password-change
 * stage clears it.
 */
package com.ralvirex.driverapp.viewmodel

import android.content.Context
import android.widget.Toast
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.services.CryptographyController
import com.ralvirex.driverapp.splashscreen.SplashActivity
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.post
import java.lang.ref.WeakReference
import java.util.concurrent.Executor
import org.koin.core.component.inject

class LoginViewModel : BaseInjectionViewModel() {

    /**
     * Held weakly, so this object does not keep the activity alive. Reading context before
     * setContext fails on the lateinit field, and reading it after the activity is collected fails
     * on the !! in the getter.
     */
    private lateinit var contextWeak: WeakReference<Context>
    /**
     * Once true, canBioMetricLogin returns false. That blocks both the enrollment offer and the
     * automatic unlock prompt.
     */
    private var hasBioAuthShown: Boolean = false
    val showUseBiometricLogin = SingleObserverConsumableLiveData<Unit>()
    /**
     * Posted whenever enrollment ends: accepted, declined, rejected, failed or never offered. This
     * lets the activity move past that step in every case.
     */
    val biometricLoginSetupComplete = SingleObserverConsumableLiveData<Unit>()

    companion object {
        // One string serves as the key alias, the preferences file name and the preference key for
        // the saved ciphertext.
        const val loginKeyPassword = "login_key_password"
    }

    override fun getScreenName(): () -> String = { "Login" }

    override fun getClassName(): String = javaClass.name

    fun setContext(context: Context) {
        contextWeak = WeakReference(context)
    }

    /**
     * Returns true only when both fields are non-empty and the request was passed to the activity.
     * It says nothing about whether the credentials are correct. A NumberFormatException thrown
     * during the hand-off is logged, and false is returned.
     */
    fun onLoginPressed(username: String, password: String): Boolean {
        try {
            if (username.isNotEmpty() && password.isNotEmpty()) {

                (context as SplashActivity).sendDriverLogin(
                    username,
                    password,
                    false,
                    false
                )
                return true
            } else {
                Toast.makeText(context, R.string.credentials_entered, Toast.LENGTH_SHORT).show()
            }
        } catch (nfe: NumberFormatException) {
            analyticsController.logException(nfe)
        }

        return false
    }

    fun onDeclineBiometricLogin() {
        analyticsController.logAction(this, "BiometricsRejected")
        SettingsController.biometricsEnabled = false
        biometricLoginSetupComplete.post()
    }

    /**
     * Enrollment first builds the prompt, then an encryption cipher on the login key. It starts
     * authentication with that cipher, and only the success callback encrypts and stores the
     * password.
     */
    fun onAcceptBiometricLogin(username: String, password: String) {

        analyticsController.logAction(this, "BiometricsAccepted")

        val promptInfo = createPromptInfo()

        val biometricPrompt = promptForBiometrics(object : OnBiomimeticResultListener() {

            override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {

                // Only the password is encrypted. The username is kept in settings and read back
                // when unlocking.
                SettingsController.loginKeyName = username

                result.cryptoObject?.cipher?.let {
                    // Encrypts with the cipher the prompt hands back, which is the cipher passed
                    // to authenticate. The IV it returns is saved alongside the ciphertext for
                    // decryption.
                    val (cipherText, initializationVector) = cryptographyController.encryptData(password, it)

                    // Save this wrapper for later use.
                    val cipherTextWrapper = CryptographyController.CipherTextWrapper(cipherText, initializationVector)
                    cryptographyController.persistCipherTextWrapperToSharedPrefs(
                            cipherTextWrapper,
                            context,
                            loginKeyPassword,
                            0,
                            loginKeyPassword
                    )
                }


                SettingsController.biometricsEnabled = true
                biometricLoginSetupComplete.post()
            }

            override fun onFail() {
                Toast.makeText(context, context.getString(R.string.authentication_error), Toast.LENGTH_LONG).show()
                biometricLoginSetupComplete.post()
            }

            // Overrides the default, which calls onFail. An unrecognised finger only shows a toast
            // and leaves the prompt open, without ending enrollment.
            override fun onAttemptFailed() {
                Toast.makeText(context, context.getString(R.string.authentication_error), Toast.LENGTH_LONG).show()
            }

            override fun onReject() {
                SettingsController.biometricsEnabled = false
                biometricLoginSetupComplete.post()
            }
        })


        // The prompt is wrapped around this cipher, so the success callback receives it back
        // through cryptoObject.
        val cipher = cryptographyController.getInitializedCipherForEncryption(loginKeyPassword)
        biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
    }

    internal val context: Context get() = contextWeak.get()!!

    /**
     * Called when the manual login area appears. It prompts for biometric unlock only if the
     * device and settings allow it and a saved password exists.
     */
    fun onShowLoginArea() {
        if (!canBioMetricLogin()) {
            return
        }

        if (!hasSavedDetails()) {
            return
        }

        authenticateToDecrypt()
    }

    private fun hasSavedDetails(): Boolean {
        return cryptographyController.getCipherTextWrapperFromSharedPrefs(
                 context, loginKeyPassword, 0, loginKeyPassword
        ) != null
    }

    /**
     * Maps library callbacks, delivered on the main thread, onto the listener. The context must be
     * a FragmentActivity, or the cast throws.
     */
    private fun promptForBiometrics(listener: OnBiomimeticResultListener): BiometricPrompt {

        val executor: Executor = ContextCompat.getMainExecutor(context)

        return BiometricPrompt(
                context as FragmentActivity,
                executor,
                object : BiometricPrompt.AuthenticationCallback() {
                    // Any error code other than the negative button, such as a cancel or lockout,
                    // is treated as a failure.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        // If the user clicks on the "No" button.
                        if(errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            listener.onReject()
                        } else {
                            listener.onFail()
                        }
                    }

                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        listener.onSuccess(result)
                    }

                    // The library calls this for each unrecognised biometric while the prompt
                    // stays open, so onAttemptFailed can run several times for one prompt.
                    override fun onAuthenticationFailed() {
                        listener.onAttemptFailed()
                    }
                }
        )
    }

    private fun canBioMetricLogin(): Boolean {
        val settingsEnabled = SettingsController.biometricsEnabled

        // BIOMETRIC_SUCCESS means a strong biometric can be used right now. Missing hardware or no
        // enrolled biometric gives another code.
        val allowed = (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS)

        // All three must hold. For example, with biometrics enabled in settings and a fingerprint
        // enrolled, this still returns false once the prompt has been shown.
        return allowed && settingsEnabled  && !hasBioAuthShown
    }

    private fun authenticateToDecrypt() {
        if (canBioMetricLogin() && !hasBioAuthShown) {

            val wrapper = cryptographyController.getCipherTextWrapperFromSharedPrefs(
                    context,
                    loginKeyPassword,
                    0,
                    loginKeyPassword
            )

            wrapper?.let {
                val (cipherText, initializationVector) = it
                val promptInfo = createPromptInfo()

                val biometricPrompt = promptForBiometrics(object : OnBiomimeticResultListener() {

                    override fun onSuccess(result: BiometricPrompt.AuthenticationResult) {

                        val user = SettingsController.loginKeyName

                        // Set before decrypting, so no further automatic prompt appears even if
                        // the login that follows fails.
                        hasBioAuthShown = true

                        if (result.cryptoObject?.cipher != null) {
                            val decryptedPassword = cryptographyController.decryptData(
                                    cipherText,
                                    result.cryptoObject!!.cipher!!)
                            analyticsController.logAction(this@LoginViewModel, "BiometricLoginSuccess")
                            (context as SplashActivity).sendDriverLogin(
                                user, decryptedPassword, false, false)

                        } else {
                            // With no cipher to decrypt with, this uses this listener's own
                            // onFail, which logs and shows the error toast.
                            onFail()
                        }
                    }

                    override fun onFail() {
                        analyticsController.logAction(this@LoginViewModel, "BiometricLoginFail")
                        Toast.makeText(context, context.getString(R.string.authentication_error), Toast.LENGTH_LONG).show()
                    }

                    // Pressing the negative button does nothing here, so the user stays on the
                    // manual login fields.
                    override fun onReject() {

                    }
                })

                // Need to regenerate the cipher for the prompt with the original IV (as init vector)
                // as that is the only way we can use it to decrypt the password.
                val partiallyInitializedCipher = cryptographyController
                        .getInitializedCipherForDecryption(loginKeyPassword, initializationVector)

                // When no decryption cipher can be built, no prompt is shown and nothing else
                // happens.
                if(partiallyInitializedCipher != null) {
                    biometricPrompt.authenticate(
                            promptInfo,
                            BiometricPrompt.CryptoObject(partiallyInitializedCipher)
                    )
                }
            }
        }
    }

    /**
     * The library requires negative button text when only biometric authenticators are allowed, as
     * here.
     */
    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
                .setTitle(context.getString(R.string.bio_title))
                .setSubtitle(context.getString(R.string.bio_sub_title))
                .setNegativeButtonText(context.getString(R.string.no))
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .build()
    }

    /**
     * Resolved through Koin on first access.
     */
    private val cryptographyController: CryptographyController by inject()

    abstract class OnBiomimeticResultListener {
        abstract fun onSuccess(result: BiometricPrompt.AuthenticationResult)
        abstract fun onFail()
        abstract fun onReject()
        // By default a single unrecognised attempt counts as a full failure. Enrollment overrides
        // this, and unlocking keeps it.
        open fun onAttemptFailed() = onFail()
    }

    fun onStageChange(stage: SplashActivity.Stages) {
        when(stage) {
            SplashActivity.Stages.EnableBiometrics -> {
                // Offers enrollment only when biometrics are usable, nothing is saved yet, and
                // SettingsController.usedLogin is set. Otherwise the step completes at once.
                if (canBioMetricLogin() && !hasSavedDetails() && SettingsController.usedLogin) {
                    showUseBiometricLogin.post()
                    // Prevents a repeat offer and keeps onShowLoginArea from prompting.
                    hasBioAuthShown = true
                } else {
                    biometricLoginSetupComplete.post()
                }
            }

            // After a password change, the stored ciphertext would hold the old password. Deleting
            // it and the key makes hasSavedDetails false, so a later EnableBiometrics stage can
            // offer enrollment again.
            SplashActivity.Stages.ChangePasswordStage -> {
                hasBioAuthShown = false
                cryptographyController.deleteCipherTextWrapperFromSharedPrefs(context, loginKeyPassword, 0, loginKeyPassword)
                cryptographyController.removeSecretKey(loginKeyPassword)
            }

            else -> {}
        }
    }
}
