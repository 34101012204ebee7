/*
 * Shows one incentive perk's details and lets the driver activate it by swiping. onCreateView
 * inflates the layout, creates the view model and registers it as a lifecycle observer, binds the
 * views, then wires the list, the LiveData observers and the touch handlers. From then on the view
 * model drives the screen through its loading, error, perk, swipe-enabled and activation streams,
 * and an activation removes the fragment. The backPressed flag is set by the back button or a
 * completed swipe, read by onPause, and cleared by showError.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.IncentiveDetailAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.util.loadImage
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout
import com.ralvirex.driverapp.view.layout.listener.OnLayoutSwipedListener
import com.ralvirex.driverapp.viewmodel.incentive.IncentivePerkDetailsViewModel

class IncentivePerkDetailsFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var viewModel: IncentivePerkDetailsViewModel
    private lateinit var adapter: IncentiveDetailAdapter
    private lateinit var list: RecyclerView
    private lateinit var back: View
    private lateinit var loading: View
    private lateinit var swipeableLayout: SwipeToAcceptLayout
    private lateinit var challengeTitle: TextView
    private lateinit var subTitle: TextView
    private lateinit var title: TextView
    private lateinit var image: ImageView
    private lateinit var header: View
    /**
     * True once the fragment is leaving by back or by activation, so onPause leaves the status bar
     * colour alone.
     */
    private var backPressed = false
    /**
     * Makes a single drag past the threshold call activatePerk only once. It is cleared whenever
     * the swipe falls back to 90% or less.
     */
    private var swiped = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_my_perks_details, container, false)
        viewModel = ViewModelProvider(this).get(
            IncentivePerkDetailsViewModel::class.java
        )
        // Lets the view model receive this fragment's lifecycle events, which requires it to be a
        // LifecycleObserver.
        lifecycle.addObserver(viewModel)

        with(rootView){
            list = findViewById(R.id.list)
            back = findViewById(R.id.navigate_back)
            loading = findViewById(R.id.loading)
            swipeableLayout = findViewById(R.id.swipeable_layout)
            swipeableLayout.setMessage(R.string.swipe_to_use)
            challengeTitle = findViewById(R.id.challenge_name)
            subTitle = findViewById(R.id.sub_title)
            title = findViewById(R.id.title)
            image = findViewById(R.id.image)
            header = findViewById(R.id.header)

        }
        // The swipe starts enabled and unlocked until swipeEnabled emits a value.
        swipeableLayout.setDisabled(false)
        swipeableLayout.setLock(false)
        swipeableLayout.setColour(R.color.status_bar_incentive)
        setupList()
        setupObservers()
        setupOnClick()
        return rootView
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.statusBarColor = ContextCompat.getColor(
            requireContext(),
            R.color.app_background_two_color
        )
    }


    override fun onPause() {
        super.onPause()
        // While leaving, the status bar keeps its current colour instead of turning transparent.
        if (backPressed) return
        requireActivity().window.statusBarColor = ContextCompat.getColor(
            requireContext(),
            R.color.transparent
        )
    }

    private fun setupList() {
        adapter = IncentiveDetailAdapter()
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
    }

    private fun setupObservers() {
        viewModel.error.observe(viewLifecycleOwner, ::showError)
        viewModel.loading.observe(viewLifecycleOwner){
            loading.visibility = if(it) View.VISIBLE else View.GONE
            // The spinner and the swipe control are never shown together.
            swipeableLayout.visibility = if(it) View.GONE else View.VISIBLE
        }
        viewModel.perk.observe(viewLifecycleOwner){
            // A perk arriving also ends the loading state, whatever the loading stream last said.
            loading.visibility = View.GONE
            swipeableLayout.visibility = View.VISIBLE
            adapter.items = it.conditions
            adapter.notifyDataSetChanged()
            list.visibility = View.VISIBLE

            // A null bonusAmount counts as 0. With bonusAmountFormatted "5.00" and bonusAmount 5,
            // the name "Fuel" becomes "Fuel (5.00)". An empty string or an amount of 0 shows only
            // the name.
            if(it.bonusAmountFormatted.isNotEmpty() && (it.bonusAmount?:0L) != 0L){
                title.text = "${it.name} (${it.bonusAmountFormatted})"
            } else {
                title.text = it.name
            }

            subTitle.text = it.description
            challengeTitle.text = it.sourceName
            image.loadImage(it.fullImagePath)
        }

        viewModel.swipeEnabled.observe(viewLifecycleOwner){
            // Disabling and locking always move together, both driven by the same flag.
            swipeableLayout.setDisabled(!it)
            swipeableLayout.setLock(!it)
        }

        // Each emission removes this fragment from the activity.
        viewModel.onPerkActivated.observe(viewLifecycleOwner){
            viewModel.removeFragment(requireActivity())
        }
    }

    private fun setupOnClick() {
        back.setOnClickListener {
            backPressed = true
            viewModel.onBackClicked(requireActivity())
        }
        swipeableLayout.addSwipedListener(object: OnLayoutSwipedListener{
            override fun onLayoutSwiped(activity: BaseActivity?, percent: Float) {
                // Only progress above 90% counts as a swipe. A value of 0.95 triggers activation,
                // while exactly 0.9 does not and re-arms the guard.
                if(percent <= 0.9f){
                    swiped = false
                    return
                }

                if(swiped) return
                swiped = true
                // The layout is locked against further drags, and backPressed is set so the coming
                // removal keeps the status bar colour.
                swipeableLayout.setLock(true)
                backPressed = true
                viewModel.activatePerk()
            }

            override fun onLayoutSwiped(swipe: SwipeToAcceptLayout?, activity: BaseActivity?) {
                // Not required
            }

            override fun onLayoutSwiped(isSwiping: Boolean?) {
                // Not required
            }
        })
    }

    /**
     * Only true values act. The toast is shown, the swipe control comes back reset, and
     * backPressed is cleared so a later pause restores the transparent bar.
     */
    private fun showError(show: Boolean) {
        if (!show) return
        Toast.makeText(
            requireContext(),
            R.string.error_message,
            Toast.LENGTH_LONG
        ).show()
        loading.visibility = View.GONE
        swipeableLayout.visibility = View.VISIBLE
        swipeableLayout.reset()
        backPressed = false
    }

    /**
     * Pads the header by the insets the base fragment reports, keeping it clear of the meter.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        header.setPadding(left, top, right, bottom)
    }

    override fun getRootView(): View {
        return rootView
    }
}
