package com.ralvirex.driverapp.view.verticalstepperform

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.ralvirex.driverapp.view.verticalstepperform.interfaces.VerticalStepperForm

/**
 * A form laid out as numbered steps one under the other. Only the open step shows its content;
 * the others show their title and, once completed, a summary of what was entered. The form asks
 * its owner for each step's content and tells it when a step opens; the owner marks the open step
 * completed or not. Going on from the last step, once every step is completed, disables the form
 * and asks the owner to send the data; undoPrepareSendingAndSend enables it again.
 */
class VerticalStepperFormLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private class Step(
        val header: LinearLayout,
        val number: TextView,
        val title: TextView,
        val subtitle: TextView,
        val content: FrameLayout,
        var completed: Boolean = false
    )

    private val steps = ArrayList<Step>()
    private var form: VerticalStepperForm? = null
    private var primaryColor = Color.BLUE
    private var sending = false

    var activeStepNumber: Int = 0
        private set

    init {
        orientation = VERTICAL
    }

    private fun dp(value: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    private fun build(builder: Builder) {
        form = builder.form
        primaryColor = builder.primaryColor
        sending = false
        removeAllViews()
        steps.clear()

        builder.titles.forEachIndexed { index, titleText ->
            val number = TextView(context).apply {
                text = (index + 1).toString()
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
            }
            val title = TextView(context).apply {
                text = titleText
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            }
            val subtitle = TextView(context).apply { visibility = GONE }
            val texts = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(16), 0, 0, 0)
                addView(title)
                addView(subtitle)
            }
            val header = LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(12), dp(16), dp(12))
                addView(number, LayoutParams(dp(28), dp(28)))
                addView(texts)
                setOnClickListener { openStep(index) }
            }
            val content = FrameLayout(context).apply {
                setPadding(dp(60), 0, dp(16), dp(12))
                form?.createStepContentView(index)?.let { addView(it) }
            }
            addView(header)
            addView(content)
            steps.add(Step(header, number, title, subtitle, content))
        }

        if (steps.isNotEmpty()) openStep(0)
    }

    /** Opens a step: a step may be opened only if every step before it is completed. */
    private fun openStep(index: Int) {
        if (sending || index !in steps.indices) return
        if (index > 0 && steps.take(index).any { !it.completed }) return

        activeStepNumber = index
        steps.forEachIndexed { i, step ->
            step.content.visibility = if (i == index) VISIBLE else GONE
            step.number.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(if (i == index || step.completed) primaryColor else Color.GRAY)
            }
        }
        form?.onStepOpening(index)
    }

    fun goToNextStep() {
        if (sending || steps.isEmpty()) return
        if (!steps[activeStepNumber].completed) return

        if (activeStepNumber == steps.lastIndex) {
            if (steps.all { it.completed }) prepareSendingAndSend()
        } else {
            openStep(activeStepNumber + 1)
        }
    }

    fun goToPreviousStep() {
        if (activeStepNumber > 0) openStep(activeStepNumber - 1)
    }

    /** Marks the open step completed; its header shows summary when the step is closed. */
    fun setActiveStepAsCompleted(summary: CharSequence?) {
        val step = steps.getOrNull(activeStepNumber) ?: return
        step.completed = true
        step.subtitle.setTextColor(step.title.currentTextColor)
        step.subtitle.text = summary
        step.subtitle.visibility = if (summary.isNullOrEmpty()) GONE else VISIBLE
    }

    /** Marks the open step not completed and shows why under its title. */
    fun setActiveStepAsUncompleted(error: String?) {
        val step = steps.getOrNull(activeStepNumber) ?: return
        step.completed = false
        step.subtitle.setTextColor(Color.RED)
        step.subtitle.text = error
        step.subtitle.visibility = if (error.isNullOrEmpty()) GONE else VISIBLE
    }

    private fun prepareSendingAndSend() {
        sending = true
        setStepsEnabled(false)
        form?.sendData()
    }

    /** Enables the form again after sending failed, so the data can be changed and sent again. */
    fun undoPrepareSendingAndSend() {
        sending = false
        setStepsEnabled(true)
    }

    private fun setStepsEnabled(enabled: Boolean) {
        steps.forEach { step ->
            step.header.isEnabled = enabled
            setEnabledDeep(step.content, enabled)
        }
    }

    private fun setEnabledDeep(view: View, enabled: Boolean) {
        view.isEnabled = enabled
        if (view is android.view.ViewGroup) {
            for (i in 0 until view.childCount) setEnabledDeep(view.getChildAt(i), enabled)
        }
    }

    class Builder private constructor(
        private val layout: VerticalStepperFormLayout,
        internal val titles: Array<String>,
        internal val form: VerticalStepperForm,
        @Suppress("unused") private val owner: Fragment
    ) {
        internal var primaryColor: Int = Color.BLUE

        fun primaryColor(color: Int): Builder = apply { primaryColor = color }

        /** The steps are drawn without connecting lines or bottom navigation; these keep the call form. */
        fun showVerticalLineWhenStepsAreCollapsed(@Suppress("UNUSED_PARAMETER") show: Boolean): Builder = this

        fun displayBottomNavigation(@Suppress("UNUSED_PARAMETER") display: Boolean): Builder = this

        /** Builds the steps anew and opens the first. */
        fun init() {
            layout.build(this)
        }

        companion object {
            @JvmStatic
            fun newInstance(
                layout: VerticalStepperFormLayout,
                titles: Array<String>,
                form: VerticalStepperForm,
                owner: Fragment
            ): Builder = Builder(layout, titles, form, owner)
        }
    }
}
