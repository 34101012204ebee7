/*
 * Shows a static intro screen with a close button whose clicks go to the view model. The top
 * padding of the content view follows the view model's topPadding value. The status bar is
 * coloured on start and set to transparent in onStop only after close was pressed.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveIntroViewModel

class IncentiveIntroFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var viewModel: IncentiveIntroViewModel

    /**
     * Stays false when the fragment stops for any reason other than the close click, so the status
     * bar colour is then left as set in onStart.
     */
    private var onClosePressed = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_incentive_intro, container, false)
        viewModel = ViewModelProvider(this).get(IncentiveIntroViewModel::class.java)
        lifecycle.addObserver(viewModel)

        rootView.findViewById<View>(R.id.close).apply {
            setOnClickListener {
                onClosePressed = true
                viewModel.onCloseClicked(requireActivity())
            }
            // Gives the close button initial focus when the view is created.
            requestFocus()
        }

        viewModel.topPadding.observe(viewLifecycleOwner) {
            rootView.findViewById<View>(R.id.content).apply {
                // Replaces only the top padding and keeps the other sides at their current values;
                // a null topPadding value throws here because of the non-null assertion.
                setPadding(paddingLeft, it!!, paddingRight, paddingBottom)
            }
        }

        return rootView
    }

    override fun getRootView(): View {
        return rootView
    }

    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onStop() {
        super.onStop()

        if(onClosePressed) {
            requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
        }
    }
}
