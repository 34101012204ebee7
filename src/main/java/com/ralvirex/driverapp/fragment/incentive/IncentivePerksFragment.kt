/*
 * Shows the collected incentive perks in a two-column grid and switches between loading, empty,
 * error and list states from the view model's LiveData. onCreateView binds the views and pads the
 * header around the meter. It then builds the list, subscribes the observers and wires the clicks,
 * in that order, because the observers use the adapter built just before them. Back, info and perk
 * taps are passed to the view model, and the fragment only renders. The status bar colour is set
 * on resume and restored on pause to a colour the view model may change.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.MyPerksCollectedAdapter
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.incentive.IncentivePerksViewModel

class IncentivePerksFragment : BaseFragment() {

    private lateinit var rootView: View
    private lateinit var viewModel : IncentivePerksViewModel
    private lateinit var list : RecyclerView
    private lateinit var noContent : View
    private lateinit var back : View
    private lateinit var loading : View
    private lateinit var info : View
    private lateinit var infoOk : View
    private lateinit var collectedTitle : TextView

    private lateinit var adapterCollected : MyPerksCollectedAdapter

    /**
     * Colour applied to the status bar on pause; it stays transparent until
     * onLeavingStatusBarColor emits.
     */
    private var statusBarColourOnLeave = R.color.transparent

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_my_perks, container, false)
        viewModel = ViewModelProvider(this)[IncentivePerksViewModel::class.java]
        // The view model is registered as an observer of this fragment's lifecycle, so it receives
        // the fragment's lifecycle events.
        lifecycle.addObserver(viewModel)
        list = rootView.findViewById(R.id.list)
        noContent = rootView.findViewById(R.id.no_content)
        // The empty view starts hidden and is shown only by the loading or error observers.
        noContent.visibility = View.GONE
        back = rootView.findViewById(R.id.navigate_back)
        loading = rootView.findViewById(R.id.loading)
        info = rootView.findViewById(R.id.info_icon)
        infoOk = rootView.findViewById(R.id.info_button)
        collectedTitle = rootView.findViewById(R.id.collected_title)
        collectedTitle.visibility = View.GONE

        // The header lookup is nullable, so a layout without a header simply gets no meter
        // padding.
        val layout: View? = rootView.findViewById(R.id.header)

        // Add sufficient padding to avoid the meter
        if(UtilMethods.isMeterVisible){
            // Landscape moves the header right by the meter's width, and portrait moves it down by
            // the meter's height.
            if(UtilMethods.isLandscape()){
                layout?.setPadding(UtilMethods.getInternalMeterWidth(), 0, 0, 0)
            }else{
                layout?.setPadding(0, UtilMethods.getMeterHeight(rootView.context), 0, 0)
            }
        }
        setupList()
        setupObservers()
        setupOnClick()
        return rootView
    }

    private fun setupList() {

        // Each tapped perk is handed to the view model together with the activity.
        adapterCollected = MyPerksCollectedAdapter {
            viewModel.onPerkCollectedClicked(it, requireActivity())
        }
        val perksLayoutManager = GridLayoutManager(requireContext(), 2)
        list.layoutManager = perksLayoutManager
        list.adapter = adapterCollected
    }

    private fun setupObservers() {

        // A true value shows the empty view and a toast, and a false value hides the empty view.
        viewModel.error.observe(viewLifecycleOwner){
            showError(it)
        }

        // When loading ends, the empty view is shown along with the list unless perks have already
        // arrived; it stays visible until a perks update or a false error value hides it.
        viewModel.loading.observe(viewLifecycleOwner){
            list.visibility = if(it) View.GONE else View.VISIBLE
            loading.visibility = if(it) View.VISIBLE else View.GONE
            noContent.visibility =
                if(it || !viewModel.perks.value.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        viewModel.perks.observe(viewLifecycleOwner){
            adapterCollected.items = it
            // The whole grid is redrawn on every emission, whatever changed.
            adapterCollected.notifyDataSetChanged()

            // Arriving perks override any loading or empty state, even if the list is empty.
            loading.visibility = View.GONE
            noContent.visibility = View.GONE
            list.visibility = View.VISIBLE

            // With three perks, the title string is formatted with 3.
            collectedTitle.text = getString(R.string.my_perks_collected, it.size)
            collectedTitle.visibility = View.VISIBLE
        }

        viewModel.onLeavingStatusBarColor.observe(viewLifecycleOwner){
            // The colour is only stored here and takes effect at the next onPause.
            statusBarColourOnLeave = it
        }

        viewModel.showInfo.observe(viewLifecycleOwner){
            info.visibility = if(it) View.VISIBLE else View.GONE
        }
    }

    private fun setupOnClick() {
        back.setOnClickListener {
            viewModel.onBackClicked(requireActivity())
        }

        info.setOnClickListener {
            viewModel.onShowInfoClicked()
        }

        infoOk.setOnClickListener {
            viewModel.onInfoCloseClicked()
        }
    }

    override fun onResume() {
        super.onResume()
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
    }

    override fun onPause() {
        super.onPause()
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), statusBarColourOnLeave)
    }

    /**
     * When false, only the empty view is hidden, and the list and spinner keep their current
     * state. When true, the spinner is also hidden so the error does not sit under a loading
     * indicator.
     */
    private fun showError(shouldShow: Boolean) {
        noContent.visibility = if(shouldShow) View.VISIBLE else View.GONE
        if(!shouldShow) {
            return
        }
        Toast.makeText(requireContext(),
            R.string.error_message,
            Toast.LENGTH_LONG).show()
        loading.visibility = View.GONE
    }

    /**
     * Returns the view inflated in onCreateView, and the lateinit field throws if it is read
     * before then.
     */
    override fun getRootView(): View {
        return rootView
    }
}
