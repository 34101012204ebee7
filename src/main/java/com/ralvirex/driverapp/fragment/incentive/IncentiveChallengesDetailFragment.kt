/*
 * Shows one incentive challenge: a header with its name and description, a progress card, a perk
 * title and image, and an overlay listing the perk's conditions. onCreateView inflates the layout,
 * binds every view, attaches an IncentiveDetailAdapter to the list, and only then wires clicks and
 * observers, so all lateinit fields are set before any callback runs. Taps are passed to
 * IncentiveChallengeDetailViewModel, and screen content is written only by the observers of its
 * challenge and showConditions streams.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.IncentiveDetailAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.util.loadImage
import com.ralvirex.driverapp.view.IncentiveProgressView
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveChallengeDetailViewModel

class IncentiveChallengesDetailFragment: BaseFragment() {

    /**
     * Set to true on a back tap, just before the view model handles navigation.
     */
    private var backPressed = false

    private lateinit var rootView: View
    private lateinit var viewModel: IncentiveChallengeDetailViewModel

    private lateinit var subTitle: TextView
    private lateinit var title: TextView
    private lateinit var header: View
    private lateinit var back: View
    private lateinit var cardTitle: TextView
    private lateinit var cardSubTitle: TextView
    private lateinit var cardProgress: TextView
    private lateinit var cardTotal: TextView
    private lateinit var image: ImageView
    private lateinit var reward: View
    private lateinit var list: RecyclerView
    private lateinit var progressView: IncentiveProgressView
    private lateinit var close: View
    private lateinit var conHolder: View
    private lateinit var perkInfoTitle: TextView
    private lateinit var perkInfoDesc: TextView
    private lateinit var perkInfoImage: ImageView
    private lateinit var frozenHolder: View
    private lateinit var perkTitle: TextView

    private lateinit var adapter: IncentiveDetailAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_challenge_detail, container, false)
        // Scoped to this fragment. It is also added as a lifecycle observer so it receives the
        // fragment's lifecycle events.
        viewModel = ViewModelProvider(this).get(IncentiveChallengeDetailViewModel::class.java)
        lifecycle.addObserver(viewModel)
        subTitle = rootView.findViewById(R.id.sub_title)
        title = rootView.findViewById(R.id.title)
        header = rootView.findViewById(R.id.header)
        back = rootView.findViewById(R.id.navigate_back)
        cardTitle = rootView.findViewById(R.id.card_title)
        cardSubTitle = rootView.findViewById(R.id.card_sub_text)
        conHolder = rootView.findViewById(R.id.con_holder)
        // The conditions overlay starts hidden; only the showConditions observer can make it
        // visible.
        conHolder.visibility = View.GONE
        cardProgress = rootView.findViewById(R.id.progress)
        cardTotal = rootView.findViewById(R.id.total)
        image = rootView.findViewById(R.id.image)
        reward = rootView.findViewById(R.id.reward)
        list = rootView.findViewById(R.id.list)
        progressView = rootView.findViewById(R.id.progress_view)
        close = rootView.findViewById(R.id.close)
        frozenHolder = rootView.findViewById(R.id.frozen_holder)
        perkTitle = rootView.findViewById(R.id.perk_title)
        perkInfoTitle = rootView.findViewById(R.id.perk_info_title)
        perkInfoDesc = rootView.findViewById(R.id.perk_info_desc)
        perkInfoImage = rootView.findViewById(R.id.perk_info_image)

        list.layoutManager = LinearLayoutManager(requireContext())
        // The adapter starts empty and gets its items from the showConditions observer.
        adapter = IncentiveDetailAdapter()
        list.adapter = adapter

        setupOnClicks()
        setupObservers()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the colour is applied again each time the fragment returns to
        // the foreground.
        requireActivity().window.statusBarColor = ContextCompat.getColor(
            requireContext(),
            R.color.app_background_two_color
        )
    }

    private fun setupOnClicks() {
        back.setOnClickListener {
            backPressed = true
            viewModel.onBackClicked(requireActivity())
        }
        reward.setOnClickListener {
            viewModel.onRewardDetailsClicked()
        }
        close.setOnClickListener {
            viewModel.onCloseRewardDetailsClicked()
        }
    }

    private fun setupObservers() {
        // A null challenge leaves whatever was shown before.
        viewModel.challenge.observe(viewLifecycleOwner) { challenge ->
            if(challenge == null) {
                return@observe
            }

            title.text = challenge.name
            subTitle.text = challenge.description

            // Only a progress of exactly 0 picks the "not started" text; any other value, negative
            // included, picks the encouraging one.
            if(challenge.progress == 0) {
                cardSubTitle.text = getString(R.string.you_haven_t_started_yet)
            } else {
                cardSubTitle.text = getString(R.string.you_are_doing_great)
            }

            val perk = challenge.perk
            // With no perk, perkTitle keeps its previous text.
            if(perk != null) {
                // The amount is appended only when the formatted text is non-empty and bonusAmount
                // is above 0, with null counted as 0. For example, name "Fuel", formatted "5.00"
                // and amount 500 give "Fuel (5.00)", while amount 0 or null gives "Fuel".
                if(perk.bonusAmountFormatted.isNotEmpty()
                    && (perk.bonusAmount ?: 0L) > 0L) {
                    val name = "${perk.name} (${perk.bonusAmountFormatted})"
                    perkTitle.text = name
                } else {
                    perkTitle.text = perk.name
                }
            }
            cardProgress.text = challenge.progress.toString()
            cardTotal.text = challenge.total.toString()
            progressView.setProgress(challenge.progress, challenge.total)
            // setColour is called after every setProgress.
            progressView.setColour()
            image.loadImage(challenge.fullImagePath)

            frozenHolder.visibility = if(challenge.frozen) View.VISIBLE else View.GONE
            // Grey out the image while the challenge is frozen
            if(frozenHolder.visibility == View.VISIBLE) {
                // Saturation 0 makes the matrix map each pixel to grey.
                val matrix = ColorMatrix().apply { setSaturation(0f) }
                val filter = ColorMatrixColorFilter(matrix)
                image.colorFilter = filter
            } else {
                // Clearing the filter restores the colours when a later emission is no longer
                // frozen.
                image.colorFilter = null
            }
        }

        viewModel.showConditions.observe(viewLifecycleOwner) { condition ->
            conHolder.visibility = if(condition.show) View.VISIBLE else View.GONE
            // A null name or description is shown as empty text, so values from an earlier
            // emission are not left behind.
            perkInfoTitle.text = condition.perkName ?: ""
            perkInfoDesc.text = condition.perkDesc ?: ""

            // The image is hidden when the path is null or empty; otherwise it is shown and
            // loaded.
            if(condition.fullImagePath.isNullOrEmpty()) {
                perkInfoImage.visibility = View.GONE
            } else {
                perkInfoImage.visibility = View.VISIBLE
                perkInfoImage.loadImage(condition.fullImagePath)
            }

            val conditionList = condition.conditions
            // A null condition list leaves the adapter's current items in place.
            if(conditionList != null) {
                // Conditions whose description is null or empty are dropped, and the whole list is
                // then redrawn.
                adapter.items = conditionList.filter { !it.description.isNullOrEmpty() }
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        // Replaces all four paddings of the header with the given values.
        header.setPadding(left, top, right, bottom)
    }

    override fun getRootView(): View? {
        // rootView is lateinit, so calling this before onCreateView throws
        // UninitializedPropertyAccessException.
        return rootView
    }

}
