/*
 * Renders an incentive challenge title and a horizontal row of icons from the view model's
 * incentives data, and passes yes/no taps to that view model along with the hosting activity. The
 * view model is created and attached to the fragment lifecycle before the list, observer and click
 * handlers that use it are set up.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.ChallengeJobIconsAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveRecoverJobViewModel

class IncentiveRecoverJobFragment : BaseFragment() {

    private lateinit var rootView: View

    private lateinit var list: RecyclerView
    private lateinit var yes: View
    private lateinit var no: View
    private lateinit var name: TextView

    private lateinit var viewModel: IncentiveRecoverJobViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_recover_job, container, false)

        // Scoped to this fragment and added as a lifecycle observer, so it receives the fragment's
        // lifecycle events.
        viewModel = ViewModelProvider(this)[IncentiveRecoverJobViewModel::class.java]
        lifecycle.addObserver(viewModel)

        list = rootView.findViewById(R.id.iconList)
        yes = rootView.findViewById(R.id.yes)
        no = rootView.findViewById(R.id.no)
        name = rootView.findViewById(R.id.challenge_title)

        setupList()
        setupObservers()
        setupOnClick()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, which resets the status bar color to transparent when the fragment
        // leaves the foreground.
        requireActivity().window.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.app_background_two_color))
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.transparent))
    }

    private fun setupList() {
        list.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        list.addItemDecoration(ChallengeJobIconsAdapter.ItemDecorator(80))
    }

    private fun setupObservers() {
        // Tied to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.incentives.observe(viewLifecycleOwner) { incentives ->
            name.text = if (incentives.isSuperJob) {
                getString(R.string.super_job)
            } else if (incentives.images.size > 1) {
                getString(R.string.mutli_challenge)
            } else {
                incentives.challengeName
            }

            // Each emission builds a fresh adapter, replacing any earlier list contents.
            val adapter = ChallengeJobIconsAdapter()
            adapter.items = incentives.images
            list.adapter = adapter
        }
    }

    private fun setupOnClick() {
        yes.setOnClickListener {
            viewModel.onYesClicked(requireActivity())
        }

        no.setOnClickListener {
            viewModel.onNoClicked(requireActivity())
        }
    }

    /**
     * Throws if called before onCreateView has assigned rootView.
     */
    override fun getRootView(): View = rootView
}
