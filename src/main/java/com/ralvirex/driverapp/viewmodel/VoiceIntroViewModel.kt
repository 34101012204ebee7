/*
 * Drives the voice-commands intro screen, which the view observes through three LiveData fields.
 * Each start rebuilds a description with "yes" and "no" in an accent color and posts it. The
 * enable action checks the record-audio permission and either asks the view to request it or turns
 * voice actions on and shows the enabled layout. Every way of leaving clears the intro flag on the
 * activity and in settings, then removes the fragment.
 */
package com.ralvirex.driverapp.viewmodel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import org.koin.core.component.inject

class VoiceIntroViewModel: BaseInjectionViewModel() {

    private val contextProvider by inject<ContextProvider>()

    override fun getScreenName(): () -> String = {"Voice Commands Intro"}

    override fun getClassName(): String = this.javaClass.name

    val enabledDescriptionSpannable = MutableLiveData<SpannableString>()
    val showEnabledLayout = MutableLiveData<Unit>()
    /**
     * Emits a one-off signal; the permission prompt itself is left to whoever observes it.
     */
    val requestMicPermission = SingleObserverConsumableLiveData<Unit>()

    private val context: Context
        get() = contextProvider.getContext()

    /**
     * Runs on each start, so the spannable is rebuilt and reposted every time the screen becomes
     * visible.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        formatEnabledDescription()
    }

    fun onEnableClicked() {
        // Without the permission, nothing is logged or saved; enabling only happens on a later
        // click once it is granted.
        if(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestMicPermission.postValue(Unit)
        } else {
            analyticsController.logAction(this, "VoiceCommandsOn")
            showEnabledLayout.postValue(Unit)
            SettingsController.useVoiceToAction = true
        }
    }

    fun onMaybeLaterClicked(activity: FragmentActivity) {
        analyticsController.logAction(this, "MaybeLater")
        closeScreen(activity as MainActivity)
    }

    fun onGotItClicked(activity: FragmentActivity) {
        closeScreen(activity as MainActivity)
    }

    /**
     * Returns false after closing a visible screen and true when the screen is hidden, so nothing
     * changes in that case.
     */
    fun onBackClicked(activity: FragmentActivity, isVisible: Boolean): Boolean {
        if (isVisible) {
            closeScreen(activity as MainActivity)
            return false
        }
        return true
    }

    /**
     * Clearing both flags keeps the intro from showing again in this activity and in later
     * sessions.
     */
    private fun closeScreen(activity: MainActivity) {
        activity.showVoiceIntro = false
        SettingsController.showVoiceIntro = false
        activity.removeFragment(NavigationViewModel.FragmentDetail.VOICE_INTRO_DETAIL)
    }

    /**
     * Format the enabled description to change the colors of "yes" and "no"
     */
    private fun formatEnabledDescription() {
        val color = ContextCompat.getColor(context, R.color.voice_enabled_string_accent)
        val yesString = context.getString(R.string.yes_lowercase)
        val noString = context.getString(R.string.no_lowercase)
        val phraseString = context.getString(R.string.voice_enabled_description)
        val sb = SpannableString(phraseString)
        // Only the first occurrence of each word is colored. For example, in "say yes or no" the
        // "yes" span runs from 4 to 7.
        val yesIndex = phraseString.indexOf(yesString)
        val noIndex = phraseString.indexOf(noString)
        val yesIndexPlus = yesIndex + yesString.length
        val noIndexPlus = noIndex + noString.length
        sb.setSpan(ForegroundColorSpan(color), yesIndex, yesIndexPlus, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        sb.setSpan(ForegroundColorSpan(color), noIndex, noIndexPlus, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        enabledDescriptionSpannable.postValue(sb)
    }

}
