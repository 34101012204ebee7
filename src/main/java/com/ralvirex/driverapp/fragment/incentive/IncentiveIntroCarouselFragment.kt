/*
 * Shows a swipeable ViewPager2 carousel of intro pages, with a row of indicator dots, a next
 * button and a back control. Clicks are forwarded to the view model, whose goToNextSlide event
 * this fragment observes to either advance the pager or, on the last page, hand off to
 * onFinishedIntro. The page-change callback is registered in onStart and removed in onStop. The
 * status bar is coloured on start and made transparent on stop only after the back control was
 * pressed.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.IncentiveIntroCarouselAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.viewmodel.incentive.IncentiveIntroCarouselViewModel

class IncentiveIntroCarouselFragment : BaseFragment() {

    private lateinit var adapter: IncentiveIntroCarouselAdapter
    private lateinit var dots: LinearLayout
    private lateinit var next: CardView
    private lateinit var pager: ViewPager2
    private lateinit var back: View
    private lateinit var rootView: View
    private lateinit var viewModel: IncentiveIntroCarouselViewModel

    /**
     * Set only by the back click and read in onStop, so a stop for any other reason (such as the
     * app going to the background) leaves the status bar colour unchanged.
     */
    private var backPressed = false

    // Highlights the dot of the selected page and dims the others
    private val callback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            dots.children.forEachIndexed { index, view ->
                view.alpha = if (index == position) 1f else 0.2f
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_incentive_intro_carousel, container, false)
        viewModel = ViewModelProvider(this).get(IncentiveIntroCarouselViewModel::class.java)
        // Registering the view model as a lifecycle observer lets it react to this fragment's
        // lifecycle events.
        lifecycle.addObserver(viewModel)
        back = rootView.findViewById(R.id.navigate_back)
        dots = rootView.findViewById(R.id.dots)
        // Requires the host context to be a FragmentActivity; any other host makes this cast throw
        // ClassCastException.
        adapter = IncentiveIntroCarouselAdapter(context as FragmentActivity)
        pager = rootView.findViewById(R.id.pager)
        next = rootView.findViewById(R.id.next)

        setupPager()
        setupOnClicks()
        setupObservers()

        return rootView
    }

    override fun getRootView(): View {
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unregister in onStop, so dot updates only run while the fragment is
        // started.
        pager.registerOnPageChangeCallback(callback)

        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onStop() {
        super.onStop()
        pager.unregisterOnPageChangeCallback(callback)

        if(backPressed) {
            requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
        }
    }

    private fun setupObservers() {
        viewModel.goToNextSlide.observe(viewLifecycleOwner) {
            // With 3 pages, pressing next on index 2 gives 2 + 1 >= 3, so the intro finishes; on
            // index 1 the pager moves to index 2.
            if (pager.currentItem + 1 >= adapter.itemCount) {
                viewModel.onFinishedIntro(requireActivity())
            } else {
                pager.currentItem = pager.currentItem + 1
            }
        }
    }

    private fun setupPager() {
        pager.adapter = adapter
    }

    private fun setupOnClicks() {
        back.setOnClickListener {
            backPressed = true
            viewModel.onCloseClicked(requireActivity())
        }

        next.setOnClickListener {
            viewModel.onNextPressed()
        }
    }
}
