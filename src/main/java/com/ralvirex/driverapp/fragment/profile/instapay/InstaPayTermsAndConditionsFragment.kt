/*
 * Hosts InstaPayTermsAndConditionsComposable for an InstaPayTermsAndConditionViewModel that is
 * scoped to this fragment and registered on its lifecycle. It shows a short generic error toast
 * whenever the view model's error flag is true.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayTermsAndConditionViewModel

class InstaPayTermsAndConditionsFragment : BaseFragment() {

    private lateinit var rootView: View
    lateinit var viewModel: InstaPayTermsAndConditionViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(this)[InstaPayTermsAndConditionViewModel::class.java]
        lifecycle.addObserver(viewModel)

        rootView = ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                InstaPayTermsAndConditionsComposable(viewModel)
            }
        }

        // Tied to the view lifecycle, so it stops with the view. A false value shows nothing, and
        // a value that is already true is shown again to each new view.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error) Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_SHORT).show()
        }

        return rootView
    }

    /**
     * Valid only after onCreateView has set rootView.
     */
    override fun getRootView(): View = rootView
}
