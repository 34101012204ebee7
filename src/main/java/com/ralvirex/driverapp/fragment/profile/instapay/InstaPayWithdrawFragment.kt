/*
 * Hosts the InstaPay withdraw screen in a fragment whose view is a ComposeView that renders
 * WithdrawComposable. onCreateView creates the view model, registers it as a lifecycle observer,
 * builds the compose view, and then observes withdrawError to show toasts. onStart and onStop swap
 * the activity status bar color while the fragment is started.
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
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayWithdrawViewModel

class InstaPayWithdrawFragment : BaseFragment() {
    private var rootView: View? = null

    lateinit var viewModel: InstaPayWithdrawViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Scoping the view model to this fragment means the same instance backs both the compose
        // content and the error observer.
        viewModel = ViewModelProvider(this)[InstaPayWithdrawViewModel::class.java]

        lifecycle.addObserver(viewModel)

        rootView = ComposeView(requireContext())
            .apply {
                // This ties the composition to the fragment's view lifecycle, so it is disposed
                // when the view is destroyed.
                setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnLifecycleDestroyed(viewLifecycleOwner))

                setContent {
                    WithdrawComposable(
                        viewModel = viewModel,
                    )
                }
            }

        setupObserver()

        return rootView!!
    }

    private fun setupObserver() {
        viewModel.withdrawError.observe(viewLifecycleOwner) {
            if (it.isError) {
                // A null message falls back to the generic error string. Events whose isError is
                // false show nothing.
                if (it.message == null) {
                    Toast.makeText(requireContext(), getString(R.string.error_message), Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(requireContext(), it.message, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()

        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onStop() {
        super.onStop()

        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    /**
     * This throws if it is called before onCreateView has set rootView.
     */
    override fun getRootView(): View {
        return rootView!!
    }
}
