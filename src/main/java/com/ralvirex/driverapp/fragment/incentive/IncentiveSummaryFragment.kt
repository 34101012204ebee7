/*
 * Shows a driver's challenge and perk totals, each with its own spinner and holder, driven
 * entirely by LiveData from IncentiveSummaryViewModel. onCreateView inflates the layout, binds the
 * views, then wires clicks and observers, so every view field must be set before the observers
 * run. Loading, error and total emissions for each section all change the same views, so whichever
 * arrives last decides what is shown. While the fragment is resumed it also tints the activity's
 * status bar.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveSummaryViewModel

class IncentiveSummaryFragment: BaseFragment() {

    private lateinit var rootView: View
    private lateinit var viewModel: IncentiveSummaryViewModel
    private lateinit var loadingPerks: ProgressBar
    private lateinit var loadingChallenges: ProgressBar
    private lateinit var perks: TextView
    private lateinit var challenges: TextView
    private lateinit var challengeHolder: View
    private lateinit var perkHolder: View
    private lateinit var ok: View
    private lateinit var header: View


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_incentive_summary, container, false)
        viewModel = ViewModelProvider(this).get(IncentiveSummaryViewModel::class.java)
        // The view model is registered on the fragment's lifecycle, not the view's, so it receives
        // lifecycle events for as long as the fragment exists.
        lifecycle.addObserver(viewModel)

        loadingPerks = rootView.findViewById(R.id.loading_perks)
        loadingChallenges = rootView.findViewById(R.id.loading_challenege)
        perks = rootView.findViewById(R.id.perks_total)
        challenges = rootView.findViewById(R.id.challenge_total)
        challengeHolder = rootView.findViewById(R.id.challenege_holder)
        perkHolder = rootView.findViewById(R.id.perks_holder)
        ok = rootView.findViewById(R.id.ok_button)
        header = rootView.findViewById(R.id.header)
        // These calls must come after the findViewById block because the listeners and observers
        // use the lateinit view fields.
        setupOnClicks()
        setupObservers()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onPause() {
        super.onPause()
        // Undoes the tint from onResume, so the colour applies only while this fragment is
        // resumed.
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    private fun setupOnClicks(){
        ok.setOnClickListener {
            viewModel.onBackClicked(requireActivity())
        }
    }

    private fun setupObservers(){
        // Spinner and total text are opposites: loading true shows the spinner and hides the
        // number, and false does the reverse.
        viewModel.loadingChallenges.observe(viewLifecycleOwner, { loading ->
            loadingChallenges.visibility = if (loading) View.VISIBLE else View.GONE
            challenges.visibility = if (!loading) View.VISIBLE else View.GONE
        })

        viewModel.loadingPerks.observe(viewLifecycleOwner, { loading ->
            loadingPerks.visibility = if (loading) View.VISIBLE else View.GONE
            perks.visibility = if (!loading) View.VISIBLE else View.GONE
        })

        // An error hides the whole challenge holder, but a later total emission makes it visible
        // again.
        viewModel.errorChallenges.observe(viewLifecycleOwner, { error ->
            challengeHolder.visibility = if (!error) View.VISIBLE else View.GONE
        })

        viewModel.errorPerks.observe(viewLifecycleOwner, { error ->
            perkHolder.visibility = if (!error) View.VISIBLE else View.GONE
        })

        // A total emission also clears the loading state directly, so the number shows even if
        // loadingChallenges never emits false.
        viewModel.challenges.observe(viewLifecycleOwner, { total ->
            challengeHolder.visibility = View.VISIBLE
            loadingChallenges.visibility = View.GONE
            challenges.visibility = View.VISIBLE
            challenges.text = total.toString()
        })

        viewModel.perks.observe(viewLifecycleOwner, { total ->
            perkHolder.visibility = View.VISIBLE
            loadingPerks.visibility = View.GONE
            perks.visibility = View.VISIBLE
            perks.text = total.toString()
        })

        // Only positive values are applied, and they replace the left, right and bottom padding
        // with 0. A value of 0 or less leaves the layout's own padding unchanged.
        viewModel.topPadding.observe(viewLifecycleOwner, { padding ->
            if ( padding > 0 ) {
                rootView.setPadding(0, padding, 0, 0)
            }
        })

    }

    /**
     * Only the header takes these insets, so the rest of the layout keeps its own padding.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        header.setPadding(left, top, right, bottom)
    }

    override fun getRootView(): View {
        return rootView
    }
}
