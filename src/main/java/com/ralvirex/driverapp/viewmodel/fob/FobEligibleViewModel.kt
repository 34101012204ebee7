/*
 * Backs a dismissible FOB-eligibility screen: while started it listens to StatusController and
 * removes its own fragment once the driver stops being eligible for FOB. It also offsets the
 * screen below the meter when the meter is shown. A swipe-to-reject gesture disables FOB
 * eligibility through FobController. setContextProvider must be called before onStart whenever the
 * meter is visible.
 */
package com.ralvirex.driverapp.viewmodel.fob

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.controllers.FobController
import com.ralvirex.driverapp.controllers.StatusController
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.layout.frame.SwipeToRejectLayout
import com.ralvirex.driverapp.view.layout.listener.OnSwipeToRejectListener
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class FobEligibleViewModel : ViewModel(), DefaultLifecycleObserver, OnSwipeToRejectListener, StatusController.Listener {

    val topPadding = MutableLiveData<Int>()

    /**
     * The same instance as FobController's, so a value set there reaches observers of this screen
     * without copying.
     */
    val onFobDisabledActive: SingleObserverConsumableLiveData<Boolean> = FobController.onFobDisabledActive

    override fun onStart(owner: LifecycleOwner) {
        StatusController.attach(this)

        if (UtilMethods.isMeterVisible) {
            // The !! throws if setContextProvider was not called first. Example: a 100 px meter
            // with a 24 px dimension posts 124.
            val meterHeight = UtilMethods.getMeterHeight(contextProvider!!.context)
            val defaultPadding = contextProvider?.context?.resources?.getDimensionPixelSize(R.dimen.meter_top_padding)
            topPadding.postValue(meterHeight + (defaultPadding ?: 24))
        }
    }

    override fun onStop(owner: LifecycleOwner) {
        StatusController.remove(this)
    }

    private var contextProvider: ContextProvider? = null

    override fun onLayoutSwiped(layout: SwipeToRejectLayout, activity: BaseActivity) {
        (activity as? MainActivity)?.let {
            FobController.disableFobEligibility(it)
        }
    }

    override fun onStatusChanged() {
        if (!StatusController.isEligibleForFOB) {
            // Closes the screen as if the user had tapped close.
            onCloseClicked(contextProvider?.context as MainActivity?)
        }
    }

    fun setContextProvider(provider: ContextProvider?) {
        this.contextProvider = provider
    }

    /**
     * Returns true without closing when the screen is hidden; otherwise closes it and returns
     * false.
     */
    fun onBackClicked(activity: FragmentActivity, isVisible: Boolean): Boolean {
        if(!isVisible) return true
        onCloseClicked(activity)
        return false
    }

    fun onCloseClicked(activity: FragmentActivity?) {
        if(activity == null) return
        (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.FOB_ELIGIBLE)
    }
}
