/*
 * Shows a full-screen incentive status screen whose layout depends on which of the view model's
 * LiveData streams emits: a challenge in progress, a perk received, or a super job used.
 * onCreateView inflates the layout, binds every view, then wires the button and the observers. All
 * three content observers write to the same shared views, so the last one to emit decides most of
 * what is shown. A countdown stream sizes a bar, and its finished signal asks the view model to
 * close the screen. The status bar colour is set while the screen is resumed and cleared to
 * transparent on pause.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.updateLayoutParams
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.loadImage
import com.ralvirex.driverapp.view.IncentiveProgressView
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveBookingCompleteViewModel

class IncentiveBookingCompleteFragment : BaseFragment() {

    private lateinit var viewModel: IncentiveBookingCompleteViewModel
    private lateinit var rootView: View
    private lateinit var title: TextView
    private lateinit var subTitleInfo: TextView
    private lateinit var cardHolder: View
    private lateinit var cardTitle: TextView
    private lateinit var cardProgress: TextView
    private lateinit var progressView: IncentiveProgressView
    private lateinit var countdown: View
    private lateinit var countdownHolder: View
    private lateinit var gotIt: View
    private lateinit var image: ImageView
    private lateinit var subTitle: TextView
    private lateinit var rewardEarned: TextView
    private lateinit var imageHolder: View
    private lateinit var contentHolder: View
    /**
     * Computed once when the fragment is constructed and applied as top margins by the perk and
     * super job observers.
     */
    private val subTitleMargin = UtilMethods.pxToDp(16f).toInt()
    private val imageTopMargin = UtilMethods.pxToDp(80f).toInt()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_challenge_procress, container, false)
        // Scoped to this fragment, so the same view model instance is returned after a
        // configuration change.
        viewModel = ViewModelProvider(this).get(IncentiveBookingCompleteViewModel::class.java)
        // Lets the view model receive this fragment's lifecycle events; this needs the view model
        // to be a LifecycleObserver.
        lifecycle.addObserver(viewModel)

        subTitle = rootView.findViewById(R.id.subtitle)
        title = rootView.findViewById(R.id.title)
        subTitleInfo = rootView.findViewById(R.id.subtitle_info)
        cardTitle = rootView.findViewById(R.id.card_title)
        cardProgress = rootView.findViewById(R.id.progress)
        image = rootView.findViewById(R.id.image)
        progressView = rootView.findViewById(R.id.progress_view)
        gotIt = rootView.findViewById(R.id.got_it_button)
        countdown = rootView.findViewById(R.id.count_down_view)
        countdownHolder = rootView.findViewById(R.id.count_down_holder)
        cardHolder = rootView.findViewById(R.id.card_holder)
        rewardEarned = rootView.findViewById(R.id.reward_earned)
        imageHolder = rootView.findViewById(R.id.image_holder)
        contentHolder = rootView.findViewById(R.id.content_holder)

        // Must run after every lateinit view is bound, because LiveData that already holds a value
        // delivers it as soon as it is observed.
        setupOnClicks()
        setupObservers()

        return rootView
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.app_background_two_color))
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.setStatusBarColor(ContextCompat.getColor(requireContext(), R.color.transparent))
    }

    private fun setupOnClicks() {
        gotIt.setOnClickListener {
            viewModel.onGotIt()
        }
    }

    private fun setupObservers() {
        // Challenge in progress: for example, progress 3 with a goal of 10 shows "3 / 10" and
        // passes 3 and 10 to the progress bar.
        viewModel.challenge.observe(viewLifecycleOwner) {
            title.text = it.perk.perkName
            subTitle.text =  getString(R.string.challenge_in_progress)
            cardTitle.text = it.perk.sourceName
            val progress = it.perk.progress
            cardProgress.text = "$progress / ${it.perk.bookingsGoal}"
            progressView.setProgress(progress.toInt(), it.perk.bookingsGoal.toInt())
            progressView.setColour()
            image.loadImage(it.fullImagePath)

            // Sets visibility explicitly for the views that the perk and super job observers may
            // have hidden.
            rewardEarned.visibility = View.GONE
            subTitleInfo.text = getString(R.string.challenge_in_progress_sub_title)
            subTitleInfo.visibility = View.VISIBLE
            subTitle.visibility = View.VISIBLE
            cardHolder.visibility = View.VISIBLE
            title.visibility = View.VISIBLE
            progressView.visibility = View.VISIBLE
        }

        // Perk received: hides the title, the progress bar and the card, and uses the margins to
        // push the subtitle and the image down.
        viewModel.perk.observe(viewLifecycleOwner) {
            title.visibility = View.GONE
            progressView.visibility = View.GONE
            subTitle.text = it.perk.name
            subTitle.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = subTitleMargin }
            imageHolder.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = imageTopMargin }

            image.loadImage(it.fullImagePath)
            cardHolder.visibility = View.GONE
            rewardEarned.visibility = View.VISIBLE
            rewardEarned.text = getString(R.string.incentive_perk_received_title)
            subTitleInfo.text = getString(R.string.incentive_perk_received)
            // Builds a typeface from the current one with NORMAL style, which drops any bold or
            // italic from the layout.
            subTitleInfo.typeface = Typeface.create(subTitleInfo.typeface, Typeface.NORMAL)
        }

        // This stream emits the image path itself, which is handed straight to loadImage.
        viewModel.superJob.observe(viewLifecycleOwner) {
            title.visibility = View.GONE
            cardHolder.visibility = View.GONE
            subTitle.updateLayoutParams<ViewGroup.MarginLayoutParams> { topMargin = subTitleMargin }
            rewardEarned.visibility = View.VISIBLE
            rewardEarned.text = getString(R.string.incentive_perk_used_title)
            subTitle.text = getString(R.string.super_job_used)
            subTitleInfo.text = getString(R.string.super_job_reward)

            image.loadImage(it)
        }

        viewModel.countdown.observe(viewLifecycleOwner) {
            // Bar width is a tenth of the holder's width per remaining step
            val layoutParams = countdown.layoutParams
            // Integer division runs first, so a 505 px holder with a value of 7 gives 50 * 7 = 350
            // px. Before layout the holder's width is 0, so the bar is also 0.
            layoutParams.width = (countdownHolder.width / 10) * it

            // Assigning the params back calls requestLayout; changing the width field alone would
            // not re-measure the view.
            countdown.layoutParams = layoutParams
        }

        viewModel.countdownFinished.observe(viewLifecycleOwner) {
            // The emitted value is ignored; the activity is passed so the view model can end the
            // screen.
            viewModel.onFinishView(requireActivity())
        }
    }

    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        // Applies the four values as padding so the content stays clear of the inset that
        // BaseFragment reports.
        contentHolder.setPadding(left, top, right, bottom)
    }


    /**
     * Valid only after onCreateView; calling it earlier throws
     * UninitializedPropertyAccessException.
     */
    override fun getRootView(): View {
        return rootView
    }
}
