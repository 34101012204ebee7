/*
 * Hosts a Compose form for entering bank details, backed by a ViewModel that also observes the
 * fragment's lifecycle. The fragment draws no UI of its own. It only reacts to three LiveData
 * streams from the ViewModel: success navigates back, a true error shows a toast, and finished
 * submission moves on. Both navigation steps are done by the ViewModel, which is given the
 * activity.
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
import com.ralvirex.driverapp.viewmodel.instapay.EnterBankDetailsViewModel

class EnterBankDetailsFragment : BaseFragment() {

    private lateinit var rootView: View
    lateinit var viewModel: EnterBankDetailsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // ViewModelProvider(this) scopes the ViewModel to the fragment, not to its view. Adding it
        // as an observer of the fragment's lifecycle lets it react to lifecycle events itself.
        viewModel = ViewModelProvider(this).get(EnterBankDetailsViewModel::class.java)
        lifecycle.addObserver(viewModel)

        val view = ComposeView(requireContext()).apply {
            // The composition is disposed when the fragment's view lifecycle is destroyed, so the
            // composable does not outlive the view that hosts it.
            setViewCompositionStrategy(
                ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner)
            )
            setContent {
                EnterBankDetailsComposable(viewModel)
            }
        }
        rootView = view

        // The observers are bound to viewLifecycleOwner, so they are dropped when the view is
        // destroyed. They are registered again on the next onCreateView without stacking up.
        setupObservers()

        return rootView
    }

    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    private fun setupObservers() {
        // Any emitted value triggers back navigation, whatever it contains.
        viewModel.success.observe(viewLifecycleOwner) {
            viewModel.onBackClicked(requireActivity())
        }

        // A false error value is ignored, and only true shows the toast.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if(!error) return@observe

            Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_SHORT).show()
        }
        // Any emitted value moves on to the next step.
        viewModel.finishedSubmittingDetails.observe(viewLifecycleOwner) {
            viewModel.goToNext(requireActivity())
        }
    }

    override fun getRootView(): View = rootView

}
