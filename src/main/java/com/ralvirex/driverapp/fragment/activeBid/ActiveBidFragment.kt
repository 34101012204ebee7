/*
 * Shows the driver's biddable jobs in a grid, with an autobid card, a loading bar and placeholders
 * for an empty list or a penalty. onCreateView binds the views and then calls setUpList before
 * setUpObservers, because the observers write to the list and adapter that setUpList creates.
 * Adapter callbacks and the autobid card forward user actions to ActiveBidViewModel, and its
 * LiveData streams drive what is shown. Scroll movement is reported to ScrollManager, whose
 * footerHeight comes back as the list's bottom padding. Retry requests from the view model reach
 * the base activity's retry dialog through RetryProvider.
 */
package com.ralvirex.driverapp.fragment.activeBid

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_INCLUSIVE_EXCLUSIVE
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.ActiveBidJobAdapter
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.viewmodel.ActiveBidViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider

import java.util.UUID

class ActiveBidFragment : BaseFragment(), RetryProvider {

    private lateinit var viewModel: ActiveBidViewModel
    lateinit var root: View
    lateinit var loading: ContentLoadingProgressBar
    lateinit var autobid: TextView
    private lateinit var autobidLayout: View
    lateinit var list: RecyclerView
    lateinit var adapter: ActiveBidJobAdapter
    private lateinit var noEntries: View
    private lateinit var onPenalty: View

    override fun getRootView(): View? = root

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // The view model is scoped to this fragment and added as a lifecycle observer, so it
        // receives this fragment's lifecycle events.
        viewModel = ViewModelProvider(this).get(ActiveBidViewModel::class.java)
        lifecycle.addObserver(viewModel)
        root = inflater.inflate(R.layout.fragment_active_bid, container, false)
        loading = root.findViewById(R.id.loading)
        autobid = root.findViewById<TextView>(R.id.autobid_text)
        autobidLayout = root.findViewById(R.id.autobid)
        noEntries = root.findViewById(R.id.no_entries)
        onPenalty = root.findViewById(R.id.no_penalty)
        val cactus = root.findViewById<ImageView>(R.id.cactus).apply {
            // Only the explicit night and day modes set a drawable; any other night-mask value
            // keeps the layout's own image.
            when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_YES -> setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_cactus_dark_mode)
                )
                Configuration.UI_MODE_NIGHT_NO -> setImageDrawable(
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_cactus)
                )
            }

        }
        root.findViewById<CardView>(R.id.autobid).setOnClickListener {
            // The cast requires that the fragment is hosted by MainActivity.
            viewModel.onAutoBidClicked(context as MainActivity)
        }

        setUpList()
        setUpObservers()


        return root
    }

    private fun setUpList() {
        list = root.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager =
                GridLayoutManager(requireContext(), resources.getInteger(R.integer.columns))
        }
        adapter = ActiveBidJobAdapter(object : ActiveBidJobAdapter.ActiveBidClickListeners {
            override fun bid(job: Job) {
                viewModel.onBookingClicked(job, context as MainActivity)
            }

            // A revealed direction of 1 places a bid, and every other value removes the job.
            override fun biddingSwiped(job: Job, directionRevealed: Int) {
                if (directionRevealed == 1) {
                    viewModel.onBidForJobClicked(job)
                } else {
                    viewModel.onJobRemovedClicked(job)
                }
            }

            // The adapter asks per booking id, so the view model decides whether each row can
            // still be bid on.
            override fun canBid(bookingId: Long): Boolean {
                return viewModel.canBid(bookingId)
            }

        })
        list.adapter = adapter
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                handleListScroll(dy)

            }
        })
    }

    // Tells ScrollManager whether to stop scrolling, based on the list edges and scroll direction
    private fun handleListScroll(dy: Int) {
        // Each scroll event first clears the at-top flag, before any edge or direction check runs.
        ScrollManager.isAtTop(false)
        val lm = (list.layoutManager as GridLayoutManager)

        // findViewByPosition returns null for rows not laid out, so each edge check runs only
        // while that edge row is on screen.
        val lastItem = lm.findViewByPosition(adapter.itemCount - 1)
        val firstItem = lm.findViewByPosition(0)
        var stopScrolling = false
        if (lastItem != null) {
            val params = lastItem.layoutParams as RecyclerView.LayoutParams
            val bottom = lm.getDecoratedBottom(lastItem) + params.bottomMargin

            val frameHeight = lm.height - lm.paddingBottom

            // Stops when the last row ends less than 20px below the visible bottom; for example, a
            // bottom of 1010 with a frameHeight of 1000 gives 10, which stops.
            if (bottom - frameHeight < 20) {
                stopScrolling = true
            }
        }

        if (firstItem != null) {
            val params = firstItem.layoutParams as RecyclerView.LayoutParams
            val top = (lm.getDecoratedTop(firstItem) - params.topMargin) - lm.paddingTop
            // The first row counts as at the top while less than 20px of it is above the top
            // padding; a top of -15 stops and a top of -25 does not.
            if (top > -20) {
                stopScrolling = true
            }
        }

        // an upward scroll stops scrolling
        if (dy < -20) {
            stopScrolling = true
        }
        // Any edge or upward stop takes priority; onScroll fires only for a downward dy above 20,
        // so dy 10 away from both edges changes nothing.
        if (stopScrolling) {
            ScrollManager.onStopScrolling()
        } else if (dy > 20) {
            ScrollManager.onScroll()
        }
    }

    private fun setUpObservers() {
        viewModel.setRetryProvider(this)
        // The footer height becomes the list's bottom padding, so the last rows can scroll clear
        // of the footer.
        ScrollManager.footerHeight.observe(viewLifecycleOwner) {
            list.setPadding(
                list.paddingLeft,
                list.paddingTop,
                list.paddingRight,
                it
            )
        }
        viewModel.jobsLiveData.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }
        viewModel.loadingDetailsLiveData.observe(viewLifecycleOwner) {
            if (it) {
                loading.show()
            } else {
                loading.hide()
            }
        }
        // Builds "title on/off" with only the on/off word in bold; start is taken after the title
        // and its trailing space are appended.
        viewModel.autobidActiveLiveData.observe(viewLifecycleOwner) {
            val title = getString(R.string.autobid_title)
            val onOff = if (it) getString(R.string.on) else getString(R.string.off)
            val span = SpannableStringBuilder()
            span.append("$title ")
            val boldSpan = StyleSpan(Typeface.BOLD)
            var start = span.length
            span.append(onOff)
            span.setSpan(boldSpan, start, span.length, SPAN_INCLUSIVE_EXCLUSIVE)
            autobid.text = span
        }
        viewModel.autobidStateLiveData.observe(viewLifecycleOwner) {
            when (it) {
                // Only AVAILABLE shows the autobid card; null, loading, offline and not-available
                // states all hide it.
                AutobidController.State.AVAILABLE -> autobidLayout.visibility = View.VISIBLE
                null,
                AutobidController.State.LOADING,
                AutobidController.State.OFFLINE,
                AutobidController.State.NOT_AVAILABLE -> autobidLayout.visibility = View.GONE
            }
        }

        viewModel.contentState.observe(viewLifecycleOwner) {
            when (it) {
                ActiveBidViewModel.BookingState.HasContent -> {
                    list.visibility = View.VISIBLE
                    onPenalty.visibility = View.GONE
                    noEntries.visibility = View.GONE
                }
                ActiveBidViewModel.BookingState.NoContent -> {
                    list.visibility = View.GONE
                    onPenalty.visibility = View.GONE
                    noEntries.visibility = View.VISIBLE
                }
                // A penalty shows the penalty view and the no-entries view together and hides the
                // list.
                ActiveBidViewModel.BookingState.Penalty -> {
                    list.visibility = View.GONE
                    onPenalty.visibility = View.VISIBLE
                    noEntries.visibility = View.VISIBLE
                }
                else -> {}
            }
        }
    }

    /**
     * Each retry overload forwards to the base activity's retryDialog; when baseActivity is null,
     * the UUID-returning forms return null and the others do nothing.
     */
    override fun retry(response: WebAPIConnection.ResponseObject): UUID? {
        return baseActivity?.retryDialog(response)
    }

    override fun retry(response: RalvirexMessenger.ResponseObject): UUID? {
        return baseActivity?.retryDialog(response)
    }

    override fun retry(response: WebAPIConnection.ResponseObject, uuid: UUID) {
        baseActivity?.retryDialog(response, uuid)
    }

    override fun retry(response: RalvirexMessenger.ResponseObject, uuid: UUID) {
        baseActivity?.retryDialog(response, uuid)
    }

}
