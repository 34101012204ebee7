/*
 * Shows the driver's incentive challenges as a list split into started and not-started groups,
 * each under its own header, with an info panel that can replace the list. onCreateView inflates
 * the layout, binds every view, gets the view model and registers it for lifecycle events, then
 * wires clicks and LiveData observers. Clicks only forward to the view model, and the screen
 * changes only when its LiveData emits. A back-button flag, read in onPause, picks the status bar
 * colour left behind, and onMeterVisible pads both headers.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.ChallengeAdapter
import com.ralvirex.driverapp.adapter.incentive.ChallengeHeaderAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveChallengesListViewModel

class IncentiveChallengesListFragment : BaseFragment() {

    private lateinit var rootView: View

    /**
     * Set only by the back button and never reset, so once true, every later onPause takes the
     * back-navigation branch.
     */
    private var backPressed = false

    lateinit var viewModel: IncentiveChallengesListViewModel
    private lateinit var subTitle: TextView
    private lateinit var title: TextView
    private lateinit var list: RecyclerView
    private lateinit var infoOk: CardView
    private lateinit var showInfo: ImageView
    private lateinit var infoHolder: View
    private lateinit var mainHolder: View
    private lateinit var back: View
    private lateinit var loading: View
    private lateinit var infoHeader: View
    private lateinit var header: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_challenge_list, container, false)
        // Provider scoped to this fragment, so the same view model instance is returned while the
        // fragment's ViewModelStore lives, including across view recreation.
        viewModel = ViewModelProvider(this)[IncentiveChallengesListViewModel::class.java]

        // Lets the view model receive this fragment's lifecycle events.
        lifecycle.addObserver(viewModel)

        subTitle = rootView.findViewById(R.id.sub_title)
        title = rootView.findViewById(R.id.title)
        list = rootView.findViewById(R.id.list)
        infoHolder = rootView.findViewById(R.id.challenge_info)
        mainHolder = rootView.findViewById(R.id.challenge_holder)
        showInfo = rootView.findViewById(R.id.info_icon)
        infoOk = rootView.findViewById(R.id.info_button)
        back = rootView.findViewById(R.id.navigate_back)
        loading = rootView.findViewById(R.id.loading)
        infoHeader = rootView.findViewById(R.id.info_header)
        header = rootView.findViewById(R.id.header)
        list.layoutManager = LinearLayoutManager(requireContext())

        // Must run after all views are bound, since the listeners and observers read the lateinit
        // fields and would throw UninitializedPropertyAccessException otherwise.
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
        // When leaving by the back button and the incentives fragment is still in the fragment
        // manager, the status bar gets the incentive colour; every other pause leaves it
        // transparent.
        if (backPressed) {
            val tag = NavigationViewModel.FragmentDetail.INCENTIVES.tag
            val frag = requireActivity().supportFragmentManager.findFragmentByTag(tag)
            if (frag != null) {
                requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.status_bar_incentive)
            } else {
                requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
            }
        } else {
            requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
        }
    }

    private fun setupOnClicks() {
        infoOk.setOnClickListener {
            viewModel.onInfoCloseClicked()
        }
        showInfo.setOnClickListener {
            viewModel.onInfoClicked()
        }
        back.setOnClickListener {
            backPressed = true
            viewModel.onBackClicked(requireActivity())
        }
    }

    private fun setupObservers() {
        // Each emission builds fresh adapters and swaps the whole list adapter, hiding the spinner
        // first.
        viewModel.challenge.observe(viewLifecycleOwner) {
            loading.visibility = View.GONE
            list.visibility = View.VISIBLE
            // Both group adapters forward clicks through the same view model call with only the
            // position, so the callback itself adds no group information.
            val startedAdapter = ChallengeAdapter { position: Int ->
                viewModel.onChallengeClicked(position, requireActivity())
            }
            // A null list leaves the adapter with whatever items it starts with.
            it.started?.let { it1 -> startedAdapter.items = it1 }

            val notStartedAdapter = ChallengeAdapter { position: Int ->
                viewModel.onChallengeClicked(position, requireActivity())
            }
            it.notStarted?.let { it1 -> notStartedAdapter.items = it1 }

            val adaptersLIst: List<RecyclerView.Adapter<*>>

            if (it.started?.isEmpty() == true && it.notStarted?.isEmpty() == true) {
                adaptersLIst = arrayListOf()
            } else if (it.notStarted?.isEmpty() == true) {
                adaptersLIst = arrayListOf(
                    ChallengeHeaderAdapter(R.string.challenges_title_sub_title),
                    startedAdapter
                )
            } else if (it.started?.isEmpty() == true) {
                adaptersLIst = arrayListOf(
                    ChallengeHeaderAdapter(R.string.challenges_title_sub_title_bottom),
                    notStartedAdapter
                )
            } else {
                adaptersLIst = arrayListOf(
                    ChallengeHeaderAdapter(R.string.challenges_title_sub_title),
                    startedAdapter,
                    ChallengeHeaderAdapter(R.string.challenges_title_sub_title_bottom),
                    notStartedAdapter
                )
            }

            // Null and empty groups are both skipped, since ?.isNotEmpty() == true is false for
            // null. Example: two started and no not-started challenges give [top header, started
            // adapter]; both empty or null give an empty ConcatAdapter and a blank list.
            val challengeAdapters = arrayListOf<RecyclerView.Adapter<*>>()
            if (it.started?.isNotEmpty() == true) {
                challengeAdapters.add(ChallengeHeaderAdapter(R.string.challenges_title_sub_title))
                challengeAdapters.add(startedAdapter)
            }
            if (it.notStarted?.isNotEmpty() == true) {
                challengeAdapters.add(ChallengeHeaderAdapter(R.string.challenges_title_sub_title_bottom))
                challengeAdapters.add(notStartedAdapter)
            }

            list.adapter = ConcatAdapter(challengeAdapters)
        }
        // The info panel and the main holder are never visible together.
        viewModel.showInfo.observe(viewLifecycleOwner) {
            infoHolder.visibility = if (it) View.VISIBLE else View.GONE
            mainHolder.visibility = if (it) View.GONE else View.VISIBLE
        }
        // A false value is ignored, so clearing the error does not hide anything.
        viewModel.error.observe(viewLifecycleOwner) {
            if (it) {
                showError()
            }
        }
        // The value is not checked; any emission shows the spinner, which only new challenge data
        // or an error hides again.
        viewModel.loading.observe(viewLifecycleOwner) {
            loading.visibility = View.VISIBLE
        }
    }

    private fun showError() {
        Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_LONG).show()
        // Hides the spinner so a failed load does not leave it showing.
        loading.visibility = View.GONE
    }

    /**
     * The same padding goes to both headers because either the info panel or the main holder may
     * be on screen.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        infoHeader.setPadding(left, top, right, bottom)
        header.setPadding(left, top, right, bottom)
    }

    /**
     * Returns the view inflated in onCreateView; calling this earlier throws, as rootView is
     * lateinit.
     */
    override fun getRootView(): View {
        return rootView
    }
}
