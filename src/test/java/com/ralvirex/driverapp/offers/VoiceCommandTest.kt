package com.ralvirex.driverapp.offers

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.speech.RecognitionService
import android.speech.SpeechRecognizer.RESULTS_RECOGNITION
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.controllers.JobController.StageTag
import com.ralvirex.driverapp.controllers.JobOfferController
import com.ralvirex.driverapp.fragment.jobOffer.JobOfferFragment
import com.ralvirex.driverapp.start.StartHarness
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.ralvirex.driverservice.IRalvirexService.AcceptOrReject
import com.ralvirex.driverservice.RalvirexJob.StageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

/**
 * While an offer is open the app listens for "accept"; the phrase heard through Android's
 * speech recognizer (as Robolectric plays it) starts the 5 s cancel window, after which the job is
 * accepted with the driver service.
 */
@RunWith(RobolectricTestRunner::class)
class VoiceCommandTest {

    @Test
    fun spokenAcceptAcceptsTheOfferAfterTheCancelWindow() {
        val app = StartHarness.app
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val recognizer = ComponentName("speech.test", "speech.test.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))

        val service = OffersTestSupport.connect()
        service.offerJob(OffersTestSupport.job(3, 99, OffersTestSupport.stage(StageType.PICKUP, "1 High St", true,
            Triple(StageTag.NUMBER_OF_PASSENGERS, "1", true))), 60)
        StartHarness.pumpUntil { JobOfferController.isOffering() }
        val model = JobOfferViewModel().apply { arguments = bundleOf(JobOfferFragment.PARAM_BOOKING_ID to 99L) }
        OffersTestSupport.Screen().apply { lifecycle.addObserver(model); start() }

        JobOfferController.listenForVoiceCommand(true)
        StartHarness.pump()
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(bundleOf(RESULTS_RECOGNITION to arrayListOf("yes accept it")))
        StartHarness.pump()
        assertEquals(true, model.jobAcceptingViaVoice.value)

        assertTrue(StartHarness.pumpUntil(10_000) { service.jobAnswers.isNotEmpty() })
        assertEquals(AcceptOrReject.ACCEPT, service.jobAnswers.last()[1])
    }
}
