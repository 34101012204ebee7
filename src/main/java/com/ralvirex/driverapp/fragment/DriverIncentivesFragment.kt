/*
 * Hosts the driver incentives screen and passes its close and back actions to
 * DriverIncentivesViewModel. onCreateView gets the view model, adds it as a lifecycle observer,
 * inflates the layout, binds the views and subscribes to the status bar colour LiveData. Each
 * colour it emits is written to the activity window. The animation starts in onViewCreated because
 * its view is only looked up in onCreateView.
 */
package com.ralvirex.driverapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.airbnb.lottie.LottieAnimationView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.viewmodel.DriverIncentivesViewModel

class DriverIncentivesFragment : BaseFragment(), OnBackPressedListener {

    private lateinit var rootView: View
    private lateinit var closeBtn: View
    private lateinit var animationView: LottieAnimationView
    private lateinit var viewModel: DriverIncentivesViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        viewModel = ViewModelProvider(this).get(DriverIncentivesViewModel::class.java)
        lifecycle.addObserver(viewModel)
        rootView = inflater.inflate(R.layout.fragment_driver_incentives, container, false)

        // initViews must run before onViewCreated, which reads the lateinit animationView it
        // assigns.
        initViews()
        initObservers()
        return rootView
    }

    override fun getRootView(): View = rootView

    override fun onBackPressed(): Boolean {
        // The fragment's visibility goes to the view model, and its Boolean result reports whether
        // the back press was handled.
        return viewModel.onBackClicked(requireActivity(), isVisible())
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        animationView.playAnimation()
    }

    private fun initObservers() {
        viewModel.statusBarColourLiveData.observe(viewLifecycleOwner) { colour ->
            requireActivity().window.statusBarColor = colour
        }
    }

    private fun initViews() {
        animationView = rootView.findViewById(R.id.driver_incentives_animation)
        closeBtn = rootView.findViewById(R.id.driver_incentives_close)
        closeBtn.setOnClickListener { viewModel.onCloseClicked(requireActivity()) }
    }
}
