/*
 * Hosts a Compose bank-details confirmation screen inside a fragment and connects it to its
 * ViewModel. onCreateView creates the ViewModel, registers it on the fragment lifecycle, builds
 * the ComposeView and then subscribes to three ViewModel streams. Success and finished events pass
 * the host activity back to the ViewModel; a true error shows a toast.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.instapay.ConfirmBankDetailsViewModel

class InstaPayConfirmBankDetailsFragment : BaseFragment() {

    private var rootView: View? = null

    lateinit var viewModel: ConfirmBankDetailsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(this).get(ConfirmBankDetailsViewModel::class.java)
        // The ViewModel must implement a lifecycle observer to be registered here, and it follows
        // the fragment's lifecycle rather than the view's.
        lifecycle.addObserver(viewModel)

        rootView = ComposeView(requireContext()).apply {
            // Disposes the composition when the view lifecycle is destroyed, so the UI does not
            // outlive the fragment's view.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                EnterConfirmBankDetailsComposable(viewModel)
            }
        }

        setupObservers()

        return rootView!!
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so the status bar colour is set again each time the fragment
        // becomes visible.
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun getRootView(): View {
        // Throws if called before onCreateView has assigned the view.
        return rootView!!
    }

    private fun setupObservers() {
        // Each observer is tied to viewLifecycleOwner, so it is removed along with the view.
        viewModel.success.observe(viewLifecycleOwner) {
            viewModel.onBackClicked(requireActivity())
        }
        viewModel.error.observe(viewLifecycleOwner) {
            // False error values are ignored, so only a true value shows the toast.
            if (!it) return@observe
            Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_SHORT).show()
        }
        viewModel.finishedSubmittingDetails.observe(viewLifecycleOwner) {
            viewModel.onFinished(requireActivity())
        }
    }
}
