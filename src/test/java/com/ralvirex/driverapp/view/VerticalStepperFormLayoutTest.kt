/*
 * Drives VerticalStepperFormLayout through a two-step form. The layout calls back into a form that
 * records each opened step and counts its sendData calls. After each goToNextStep the test checks
 * the active step, the opened steps and the number of sends.
 */
package com.ralvirex.driverapp.view

import android.app.Application
import android.view.View
import androidx.fragment.app.Fragment
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.ralvirex.driverapp.view.verticalstepperform.VerticalStepperFormLayout
import com.ralvirex.driverapp.view.verticalstepperform.interfaces.VerticalStepperForm
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The driver referral form moves on only from a completed step, and sends once the last
 * step is completed; a failed send opens the form again.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VerticalStepperFormLayoutTest {

    /**
     * Each step gets an empty View as its content, so the test exercises only the layout's step
     * handling.
     */
    private class Form : VerticalStepperForm {
        val opened = mutableListOf<Int>()
        var sent = 0
        override fun createStepContentView(stepNumber: Int): View = View(RuntimeEnvironment.getApplication())
        override fun onStepOpening(stepNumber: Int) { opened += stepNumber }
        override fun sendData() { sent++ }
    }

    @Test
    fun stepsOpenInTurnAndTheLastSends() {
        val layout = VerticalStepperFormLayout(RuntimeEnvironment.getApplication())
        val form = Form()
        VerticalStepperFormLayout.Builder.newInstance(layout, arrayOf("Name", "Licensing authority"), form, Fragment()).init()
        assertEquals(listOf(0), form.opened)

        // Step 0 is not marked completed yet, so this move must leave it active.
        layout.goToNextStep()
        assertEquals(0, layout.activeStepNumber)

        layout.setActiveStepAsCompleted("Sam")
        layout.goToNextStep()
        assertEquals(1, layout.activeStepNumber)
        assertEquals(listOf(0, 1), form.opened)

        layout.setActiveStepAsCompleted("Leeds")
        // Two moves past the completed last step must lead to exactly one sendData call.
        layout.goToNextStep()
        layout.goToNextStep()
        assertEquals(1, form.sent)

        // This puts the form back as it is after a failed send, so the next move must call
        // sendData a second time.
        layout.undoPrepareSendingAndSend()
        layout.goToNextStep()
        assertEquals(2, form.sent)
    }
}
