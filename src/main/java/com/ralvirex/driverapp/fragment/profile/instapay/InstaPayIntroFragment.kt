/*
 * Shows InstaPayIntroComposable for an InstaPayIntroViewModel that is scoped to this fragment and
 * registered as an observer of its lifecycle. It also turns the view model's error flag into a
 * short generic error toast.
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
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayIntroViewModel

class InstaPayIntroFragment : BaseFragment() {

    private lateinit var rootView: View
    lateinit var viewModel: InstaPayIntroViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        viewModel = ViewModelProvider(this)[InstaPayIntroViewModel::class.java]
        lifecycle.addObserver(viewModel)

        rootView = ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))
            setContent {
                InstaPayIntroComposable(viewModel)
            }
        }

        // Tied to the view lifecycle, so it stops with the view. Only a true value shows the
        // toast, and a value that is already true when the view becomes active shows it at once.
        viewModel.error.observe(viewLifecycleOwner) { error ->
            if (error) Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_SHORT).show()
        }

        return rootView
    }

    override fun getRootView(): View = rootView
}
