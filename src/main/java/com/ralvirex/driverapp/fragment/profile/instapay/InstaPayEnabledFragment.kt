/*
 * Hosts EnterBankDetailsComposable in a ComposeView and hands it an InstaPayEnabledViewModel
 * scoped to this fragment. The view model is also added as an observer of the fragment's
 * lifecycle, so it receives its lifecycle events.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayEnabledViewModel

class InstaPayEnabledFragment : BaseFragment() {

    private lateinit var rootView: View
    lateinit var viewModel: InstaPayEnabledViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(this)[InstaPayEnabledViewModel::class.java]
        lifecycle.addObserver(viewModel)

        rootView = ComposeView(requireContext()).apply {
            // The composition is disposed when the view lifecycle is destroyed rather than on
            // detach.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                EnterBankDetailsComposable(viewModel)
            }
        }

        return rootView
    }

    /**
     * Returns the view built in onCreateView; the lateinit property throws if read earlier.
     */
    override fun getRootView(): View = rootView
}
