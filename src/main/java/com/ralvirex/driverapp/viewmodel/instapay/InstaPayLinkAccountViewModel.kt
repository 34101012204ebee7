/*
 * Backs the InstaPay link-account screen, which offers three choices: close, open the Revolut
 * sign-up link in another app, or continue to the terms screen. Both continue paths open
 * INSTAPAY_TERMS_AND_CONS with FROM_INSTA_PAY_INTRO set, then remove this fragment.
 * INSTAPAY_SELECTED is true from onLinkRevoltClicked and false from onNoRevoltClicked. Snackbar
 * height is tracked as on the other InstaPay screens, but here the listener is attached before the
 * starting height is posted.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.controllers.SnackbarController
import com.ralvirex.driverapp.listeners.SnackBarListener
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.BaseInjectionViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class InstaPayLinkAccountViewModel : BaseInjectionViewModel(), SnackBarListener {
    /**
     * Starts with no value, so observers see null until something posts to it.
     */
    val loading = MutableLiveData<Boolean>()
    val snackBarHeight = MutableLiveData(0f)
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
        SnackbarController.attach(this)

        snackBarHeight.postValue(UtilMethods.pxToDp(SnackbarController.height))
    }

    override fun onCleared() {
        super.onCleared()
        SnackbarController.remove(this)
    }

    /**
     * The cast fails with ClassCastException unless the activity is a MainActivity.
     */
    fun onCloseClicked(activity: Activity) {
        event("Close")
        (activity as MainActivity).removeFragment(
            NavigationViewModel.FragmentDetail.INSTAPAY_LINK_ACCOUNT,
            true
        )
    }

    fun onOpenRevoltAccountClicked(activity: Activity) {
        event("OpenRevolut")
        // Opens the sign-up link externally, if one is known
        SettingsController.instaPayDetails?.revolutSignUpLink?.let {
            // If no installed app handles ACTION_VIEW for the parsed URI, startActivity throws
            // ActivityNotFoundException.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
        }
    }

    fun onLinkRevoltClicked(activity: Activity) {
        event("ContinueRevolut")

        val mainActivity = activity as MainActivity
        val bundle = Bundle()
        bundle.putBoolean("FROM_INSTA_PAY_INTRO", true)
        bundle.putBoolean("INSTAPAY_SELECTED", true)
        // The terms screen is shown before this fragment is removed, and both calls pass true, as
        // onCloseClicked does.
        mainActivity.showFragment(
            NavigationViewModel.FragmentDetail.INSTAPAY_TERMS_AND_CONS,
            bundle,
            true
        )
        mainActivity.removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_LINK_ACCOUNT, true)
    }

    fun onNoRevoltClicked(activity: Activity) {
        event("ContinueNoRevolut")
        val mainActivity = activity as MainActivity
        val bundle = Bundle()
        bundle.putBoolean("FROM_INSTA_PAY_INTRO", true)
        // This is the only difference from onLinkRevoltClicked: INSTAPAY_SELECTED is false.
        bundle.putBoolean("INSTAPAY_SELECTED", false)
        mainActivity.showFragment(
            NavigationViewModel.FragmentDetail.INSTAPAY_TERMS_AND_CONS,
            bundle,
            true
        )
        mainActivity.removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_LINK_ACCOUNT, true)
    }

    override fun onHeightChange(height: Float) {
        snackBarHeight.postValue(height)
    }

    override fun getScreenName(): () -> String = { "Link Account" }

    override fun getClassName(): String = this::class.java.simpleName
}
