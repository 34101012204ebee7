/*
 * Shows an auto-bid settings screen whose switch, preferred-zones card and radius card are driven
 * by AutoBidViewModel LiveData, and sends taps back to that view model. onCreateView inflates the
 * layout, registers the view model for lifecycle events and binds every view before setupObservers
 * runs, so the observers never touch an unassigned lateinit field. Toggles by the user go to
 * onAutoBidClicked, while values from the view model are written to the switch with its listener
 * detached. Navigation calls pass the host cast to MainActivity.
 */
package com.ralvirex.driverapp.fragment.autobid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.viewmodel.autobid.AutoBidViewModel

class AutoBidFragment : BaseFragment(), OnBackPressedListener, View.OnClickListener {

    private lateinit var viewModel: AutoBidViewModel
    private lateinit var rootView: View
    private lateinit var navBack: View
    private lateinit var content: View
    private lateinit var preferredView: View
    private lateinit var radiusView: View
    private lateinit var switch: SwitchCompat
    private lateinit var loadingView: ContentLoadingProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(R.layout.fragment_auto_bid, container, false)
        viewModel = ViewModelProvider(this).get(AutoBidViewModel::class.java)
        // The view model is added as an observer of this fragment's lifecycle, so it gets this
        // screen's lifecycle events.
        lifecycle.addObserver(viewModel)
        content = rootView.findViewById(R.id.content_holder)
        navBack = rootView.findViewById(R.id.navigate_back)
        navBack.setOnClickListener(this)
        preferredView = rootView.findViewById(R.id.preferred_zones_card)
        radiusView = rootView.findViewById(R.id.radius_card)
        switch = rootView.findViewById(R.id.enabled_switch)
        loadingView = rootView.findViewById(R.id.loading)
        // The spinner starts hidden and is shown again only while loadingLiveData holds true.
        loadingView.hide()
        switch.setOnCheckedChangeListener { _, isChecked ->
            viewModel.onAutoBidClicked(isChecked)
        }
        setupObservers()
        return rootView
    }

    private fun setupObservers() {
        viewModel.activeLiveData.observe(viewLifecycleOwner) {
            // Detach the listener so the programmatic update is not reported as a user click
            switch.setOnCheckedChangeListener(null)
            switch.isChecked = it
            switch.setOnCheckedChangeListener { _, isChecked ->
                viewModel.onAutoBidClicked(isChecked)
            }
        }

        // The listener is set again on each emission. A card whose value is false is disabled and
        // gets no taps, and its alpha of 0.6 dims it to 60% opacity.
        viewModel.preferredZonesEnabledLiveData.observe(viewLifecycleOwner) {
            preferredView.setOnClickListener(this)
            preferredView.isEnabled = it
            preferredView.alpha = if (it) 1f else 0.6f
        }

        viewModel.radiusBidEnabledLiveData.observe(viewLifecycleOwner) {
            radiusView.setOnClickListener(this)
            radiusView.isEnabled = it
            radiusView.alpha = if (it) 1f else 0.6f
        }

        // The switch is locked while loading, so the user cannot send another toggle until the
        // state turns false.
        viewModel.loadingLiveData.observe(viewLifecycleOwner) { active ->
            switch.isEnabled = !active
            if (active) {
                switch.alpha = 0.6f
                loadingView.show()
            } else {
                switch.alpha = 1f
                loadingView.hide()
            }
        }

        viewModel.topPadding.observe(viewLifecycleOwner) {
            // Only the top padding is replaced; the left, right and bottom values are read back
            // from the view and kept.
            rootView.setPadding(rootView.paddingLeft, it, rootView.paddingRight, rootView.paddingBottom)
        }
    }

    override fun getRootView(): View {
        return rootView
    }

    /**
     * Returning true marks back as handled here; any navigation is left to the view model.
     */
    override fun onBackPressed(): Boolean {
        viewModel.onBackClicked(requireActivity() as MainActivity)
        return true
    }

    override fun onClick(v: View) {
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // MainActivity.
        val activity = requireActivity() as MainActivity
        // Views with ids not matched below are ignored.
        when(v.id){
            R.id.navigate_back -> viewModel.onBackClicked(activity)
            R.id.preferred_zones_card -> viewModel.onZoneClicked(activity)
            R.id.radius_card -> viewModel.onRadiusClicked(activity)
        }
    }

    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onStop() {
        super.onStop()
        // This resets the status bar colour that onStart set for this screen.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }
}
