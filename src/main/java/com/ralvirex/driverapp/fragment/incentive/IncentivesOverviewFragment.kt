/*
 * Shows the incentives overview screen and wires its views to an IncentiveOverviewViewModel.
 * onCreateView inflates the layout, binds every lateinit view, pads the header around the meter,
 * then calls setupOnClicks and setupObservers, which need those views already bound. Taps on the
 * navigation, challenges and rewards views go to the view model along with the activity. The view
 * model's loading, error and challenges LiveData switch the spinner and the active-challenges
 * text. While resumed, the status bar takes the incentive colour, and it is set back to
 * transparent on pause.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveOverviewViewModel

class IncentivesOverviewFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var viewModel: IncentiveOverviewViewModel

    private lateinit var menu: View
    private lateinit var content: View
    private lateinit var loading: ContentLoadingProgressBar
    private lateinit var challengesActive: TextView
    private lateinit var challenges: View
    private lateinit var rewards: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_incentive_overview, container, false)
        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // survives configuration changes, and the observer registration lets it react to lifecycle
        // events.
        viewModel = ViewModelProvider(this).get(IncentiveOverviewViewModel::class.java)
        lifecycle.addObserver(viewModel);
        menu = rootView.findViewById(R.id.navigation)
        content = rootView.findViewById(R.id.content_holder)
        loading = rootView.findViewById(R.id.loading)
        challengesActive = rootView.findViewById(R.id.active_challenges)
        challenges = rootView.findViewById(R.id.challenges)
        rewards = rootView.findViewById(R.id.rewards)
        val header = rootView.findViewById<View>(R.id.header)
        // Keep the header clear of the meter, beside it in landscape and below it in portrait
        if (UtilMethods.isMeterVisible) {
            if (UtilMethods.isLandscape()) {
                header?.setPadding(UtilMethods.getInternalMeterWidth(), 0, 0, 0)
            } else {
                header?.setPadding(
                    0,
                    UtilMethods.getMeterHeight(rootView.context),
                    0,
                    0
                )
            }
        }
        setupOnClicks()
        setupObservers()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.status_bar_incentive)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    private fun setupOnClicks() {
        menu.setOnClickListener {
            viewModel.onBackClicked(requireActivity())
        }
        challenges.setOnClickListener {
            viewModel.onChallengesClicked(requireActivity())
        }
        rewards.setOnClickListener {
            viewModel.onPerkClicked(requireActivity())
        }
    }

    private fun setupObservers() {
        // Observing with viewLifecycleOwner stops delivery when the view is destroyed, so a
        // recreated view does not pile up duplicate observers.
        viewModel.loading.observe(viewLifecycleOwner) {
            loading.visibility = if (it) View.VISIBLE else View.GONE
            // INVISIBLE rather than GONE keeps the text's space in the layout while it is hidden.
            challengesActive.visibility = if (it) View.INVISIBLE else View.VISIBLE
        }

        viewModel.error.observe(viewLifecycleOwner) {
            showError(it)
        }

        viewModel.challenges.observe(viewLifecycleOwner) {
            challengesActive.visibility = View.VISIBLE
            // The challenges value fills the format argument of the active_challenges string.
            challengesActive.text = getString(R.string.active_challenges, it)
        }
    }

    private fun showError(show : Boolean) {
        // A false value does nothing, so no visibility is restored here; a later challenges
        // emission is what shows the text again.
        if(!show) return
        loading.visibility = View.GONE
        challengesActive.visibility = View.INVISIBLE
    }

    /**
     * rootView is lateinit, so calling this before onCreateView throws
     * UninitializedPropertyAccessException.
     */
    override fun getRootView(): View {
        return rootView
    }
}
