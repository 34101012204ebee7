package com.ralvirex.driverapp.offers

import android.content.ComponentName
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.SpeechRecognizer.RESULTS_RECOGNITION
import android.view.View
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.controllers.JobController.StageTag
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail
import com.ralvirex.driverservice.IRalvirexService.AcceptOrReject
import com.ralvirex.driverservice.RalvirexJob.StageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import stubs.mono.DriverService

/**
 * With voice to action on, an offer from the driver service makes the offer screen ask its question and then
 * listen; "accept" heard through the device's speech recognizer (as Robolectric plays it) starts the 5 s
 * cancel window, after which the job is accepted with the driver service. The start-up's voice intro turns
 * voice commands on.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceCommandTest {

    @After
    fun close() = MainScreen.close()

    /** The device's speech service. */
    private fun recognizerOnPhone() {
        val app = StartHarness.app
        val recognizer = ComponentName("speech.test", "speech.test.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    @Test
    fun spokenAcceptAcceptsTheOfferAfterTheCancelWindow() {
        recognizerOnPhone()
        MainScreen.open()
        SettingsController.useVoiceToAction = true   // the driver's setting

        val service = DriverService.get()
        service.offerJob(OffersTestSupport.job(3, 99, OffersTestSupport.stage(StageType.PICKUP, "1 High St", true,
            Triple(StageTag.NUMBER_OF_PASSENGERS, "1", true))), 60)
        assertTrue(StartHarness.pumpUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null })
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(bundleOf(RESULTS_RECOGNITION to arrayListOf("yes accept it")))
        StartHarness.pump(3000)
        assertTrue(service.jobAnswers.isEmpty())   // still within the cancel window

        assertTrue(StartHarness.pumpUntil(10_000) { service.jobAnswers.isNotEmpty() })
        assertEquals(AcceptOrReject.ACCEPT, service.jobAnswers.last()[1])
    }

    /** After the base logs the driver off, the next start opens on the voice intro, whose Enable turns voice commands on. */
    @Test
    fun voiceIntroOnStartTurnsVoiceCommandsOn() {
        recognizerOnPhone()
        MainScreen.open()
        DriverService.get().kmpObserver.loggedOff()
        StartHarness.pump()
        MainScreen.close()
        val main = MainScreen.open()
        val intro = main.supportFragmentManager.findFragmentByTag(FragmentDetail.VOICE_INTRO_DETAIL.tag)!!.requireView()
        intro.findViewById<View>(R.id.voice_intro_enable_btn).performClick()
        StartHarness.pump()
        assertTrue(SettingsController.useVoiceToAction)
        assertEquals(View.GONE, intro.findViewById<View>(R.id.voice_intro_layout).visibility)
        assertEquals(View.VISIBLE, intro.findViewById<View>(R.id.voice_enabled_layout).visibility)
    }
}
