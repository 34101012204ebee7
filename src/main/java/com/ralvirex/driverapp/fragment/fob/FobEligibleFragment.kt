/*
 * Shows a screen with a countdown close button and a swipe-to-reject control, and passes their
 * events to a FobEligibleViewModel. The view model is created in onCreateView, with this fragment
 * as its context provider and lifecycle observer. LiveData from the view model sets the top
 * padding and locks or unlocks both controls. The status bar colour and swipe listener are set and
 * cleared in paired lifecycle callbacks.
 */
package com.ralvirex.driverapp.fragment.fob

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.view.layout.CountdownBtnLayout
import com.ralvirex.driverapp.view.layout.frame.SwipeToRejectLayout
import com.ralvirex.driverapp.viewmodel.fob.FobEligibleViewModel

class FobEligibleFragment : BaseFragment(), OnBackPressedListener, ContextProvider {

    private lateinit var rootView: View
    private lateinit var title: TextView
    private lateinit var timerBtn: CountdownBtnLayout
    private lateinit var swipeToReject: SwipeToRejectLayout

    private lateinit var viewModel: FobEligibleViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        super.onCreateView(inflater, container, savedInstanceState)

        // The view model is bound and observed before any view is inflated, yet the observer
        // callbacks touch title, rootView and the controls assigned below, so they depend on not
        // firing until this method has returned.
        viewModel = ViewModelProvider(this).get(FobEligibleViewModel::class.java)
        lifecycle.addObserver(viewModel)
        viewModel.setContextProvider(this)
        setUpObservers()

        rootView = inflater.inflate(R.layout.fragment_fob_eligible, container, false)
        title = rootView.findViewById(R.id.fob_eligible_title)
        timerBtn = rootView.findViewById(R.id.fob_eligible_close)
        swipeToReject = rootView.findViewById(R.id.fob_eligible_swipe)

        // The close action runs both when the countdown ends and on a tap; the timer path passes
        // the possibly null activity, while a tap uses requireActivity.
        timerBtn.setOnCountdownFinished {
            viewModel.onCloseClicked(activity)
        }
        timerBtn.setOnClickListener {
            viewModel.onCloseClicked(requireActivity())
        }

        swipeToReject.setMessage(R.string.fob_eligible_swipe_message)

        timerBtn.startTimer()

        return rootView
    }

    override fun onStart() {

        super.onStart()

        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.fob_eligible_background)
    }

    override fun onResume() {
        super.onResume()
        // The listener is added here and removed in onPause, so swipes reach the view model only
        // while the fragment is resumed.
        swipeToReject.addSwipedListener(viewModel)
    }

    override fun onPause() {
        super.onPause()
        swipeToReject.removeSwipedListener(viewModel)
    }

    override fun onStop() {
        super.onStop()

        // reset the status bar colour when leaving this screen
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the provider set in onCreateView so the view model no longer refers to this
        // fragment.
        viewModel.setContextProvider(null)
    }

    override fun getRootView(): View {
        return rootView
    }

    override fun onBackPressed(): Boolean {
        // Passes current visibility so the view model can decide whether to consume the back
        // press.
        return viewModel.onBackClicked(requireActivity(), isVisible)
    }

    override fun log(msg: String) {
        MainApplication.log(msg)
    }

    private fun setUpObservers() {

        viewModel.topPadding.observe(viewLifecycleOwner, Observer { paddingPixels: Int ->
            // set padding for top element in Fragment
            if (UtilMethods.isLandscape()) {
                title.setPadding(0, paddingPixels, 0, 0)
            } else {
                rootView.setPadding(0, paddingPixels, 0, 0)
            }
        })

        viewModel.onFobDisabledActive.observe(viewLifecycleOwner, true, Observer { disabled ->
            swipeToReject.setLock(disabled)
            timerBtn.toggleTimer(!disabled)
        })

    }
}
