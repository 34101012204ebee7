/*
 * Shows a list of challenges with a loading indicator, an error toast and a growing countdown bar,
 * all driven by LiveData from IncentiveJobChallengesListViewModel. onCreateView inflates the
 * layout, gets the view model, binds the views, then wires clicks, the list and the observers. The
 * view model pushes state and the fragment only renders it. The button press and the end of the
 * countdown go back to the view model along with the activity. While the fragment is resumed, the
 * status bar is tinted.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.ChallengeAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveJobChallengesListViewModel

class IncentiveJobChallengesListFragment : BaseFragment() {
    private lateinit var title: TextView
    private lateinit var list: RecyclerView
    private lateinit var ok: CardView
    private lateinit var viewModel: IncentiveJobChallengesListViewModel
    private lateinit var adapter: ChallengeAdapter
    private lateinit var rootView: View
    private lateinit var loading: View
    private lateinit var countdown: View
    private lateinit var countdownHolder: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_job_challenge_list, container, false)
        viewModel = ViewModelProvider(this).get(IncentiveJobChallengesListViewModel::class.java)
        // The view model is registered against the fragment's lifecycle, not the view's, so it
        // gets events for the whole fragment.
        lifecycle.addObserver(viewModel)
        title = rootView.findViewById(R.id.title)
        list = rootView.findViewById(R.id.list)
        ok = rootView.findViewById(R.id.got_it_button)
        loading = rootView.findViewById(R.id.loading)
        countdown = rootView.findViewById(R.id.count_down_view)
        countdownHolder = rootView.findViewById(R.id.count_down_holder)
        // These calls must come after the views are bound. setupList must run before
        // setupObservers, because the challenges observer writes to adapter.
        setupOnClicks()
        setupList()
        setupObservers()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    /**
     * Throws if called before onCreateView, since rootView is lateinit.
     */
    override fun getRootView(): View {
        return rootView
    }

    private fun setupOnClicks() {
        ok.setOnClickListener {
            this.viewModel.onBackClicked(requireActivity())
        }
    }

    private fun setupList() {
        adapter = ChallengeAdapter()
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
    }

    private fun setupObservers() {
        this.viewModel.error.observe(viewLifecycleOwner) {
            // A false value is ignored, so an earlier toast is not undone.
            if (it) showError()
        }

        this.viewModel.loading.observe(viewLifecycleOwner) {
            loading.visibility = if (it) View.VISIBLE else View.GONE
        }
        this.viewModel.challenges.observe(viewLifecycleOwner) {
            adapter.items = it
            adapter.notifyDataSetChanged()
            // Hides the spinner on every delivery, even an empty list.
            loading.visibility = View.GONE
        }
        this.viewModel.countdown.observe(viewLifecycleOwner) {
            // The bar grows by a tenth of the holder's width per countdown step
            val layoutParams = countdown.layoutParams
            // The division is integer and runs first. With a holder width of 1005, each step is
            // 100, so step 3 gives 300. Before layout the width is 0, so the bar stays 0.
            layoutParams.width = countdownHolder.width / 10 * it
            countdown.layoutParams = layoutParams
        }
        this.viewModel.countdownFinished.observe(viewLifecycleOwner) {
            // The emitted value is ignored, and any emission ends the countdown.
            this.viewModel.onCountdownFinish(requireActivity())
        }
        this.viewModel.topPadding.observe(viewLifecycleOwner) {
            // Each value is added to the current top padding, so two emissions of 24 add 48.
            rootView.setPadding(rootView.paddingLeft, rootView.paddingTop + it, rootView.paddingRight, rootView.paddingBottom)
        }
    }

    private fun showError() {
        Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_LONG).show()
        loading.visibility = View.GONE
    }
}
