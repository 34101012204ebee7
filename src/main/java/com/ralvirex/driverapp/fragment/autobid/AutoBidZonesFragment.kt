/*
 * Shows a list of autobid zones in which the view model owns the data and actions, while the
 * fragment only renders state and forwards input. onCreateView inflates the layout, creates a view
 * model scoped to this fragment, hands it this fragment as its ContextProvider and registers it on
 * the fragment lifecycle. It then wires the list, the click listeners and the LiveData observers.
 * The back arrow, the system back press and the save button each call the view model with the host
 * MainActivity.
 */
package com.ralvirex.driverapp.fragment.autobid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.AutoBidZoneAdapter
import com.ralvirex.driverapp.data.responce.AutobidZone
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.viewmodel.autobid.AutoBidZoneViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

class AutoBidZonesFragment : BaseFragment(), OnBackPressedListener, ContextProvider {

    private lateinit var viewModel: AutoBidZoneViewModel
    private lateinit var rootView: View
    private lateinit var list: RecyclerView
    private lateinit var loadingView: ContentLoadingProgressBar
    private lateinit var adapter: AutoBidZoneAdapter

    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////// Lifecycle Methods
    //////////////////////////////////////////////////////////////////////////////////////

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_autobid_zone, container, false)

        // Setup view model
        viewModel = ViewModelProvider(this).get(AutoBidZoneViewModel::class.java)
        // The view model can reach getRootView and log below through this fragment.
        viewModel.setContext(this)
        lifecycle.addObserver(viewModel)

        // Setup views
        loadingView = rootView.findViewById(R.id.loading)
        // Must run before setupObservers, which writes to the lateinit adapter and list; in the
        // other order the first emission would throw UninitializedPropertyAccessException.
        setupList()

        // Setup listeners
        setupListeners()

        // Setup observers
        setupObservers()
        return rootView
    }

    private fun setupListeners() {
        rootView.findViewById<View>(R.id.navigate_back).setOnClickListener {
            viewModel.onBackClicked(
                requireActivity() as MainActivity
            )
        }
        rootView.findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            // requireActivity throws if the fragment is detached, and the cast fails under any
            // host other than MainActivity.
            viewModel.onSaveClicked(
                requireActivity() as MainActivity
            )
        }
    }

    private fun setupList() {
        list = rootView.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        adapter = AutoBidZoneAdapter(object : AutoBidZoneAdapter.AutoBidEnabledListeners {
            override fun enabled(zone: AutobidZone, enabled: Boolean) {
                // The enabled flag from the row is not forwarded; the view model receives only the
                // zone and decides the new state itself.
                viewModel.onZoneClicked(zone)
            }
        })
        list.adapter = adapter
        list.addOnItemTouchListener(object : RecyclerView.SimpleOnItemTouchListener() {
            // Returning true while the list is disabled swallows touches before they reach rows,
            // so zones cannot be toggled during loading.
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = !rv.isEnabled
        })
    }

    private fun setupObservers() {
        viewModel.zonesLiveData.observe(
            viewLifecycleOwner,
            { zones ->
                adapter.zones = zones
                // Every emission rebinds the whole list.
                adapter.notifyDataSetChanged()
            })
        viewModel.loadingLiveData.observe(
            viewLifecycleOwner,
            { loading ->
                list.isEnabled = !loading
                // For example, loading true disables the list, dims it to half opacity and shows
                // the progress bar, and false reverses all three.
                if (loading) {
                    list.alpha = 0.5f
                    loadingView.show()
                } else {
                    list.alpha = 1f
                    loadingView.hide()
                }
            })
        viewModel.topPadding.observe(
            viewLifecycleOwner,
            { top -> rootView.setPadding(rootView.paddingLeft, rootView.paddingTop + top, rootView.paddingRight, rootView.paddingBottom) })
    }

    /**
     * Returns the layout inflated in onCreateView, so it may only be called after that has run.
     */
    override fun getRootView(): View {
        return rootView
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// OnBackPressedListener
    //////////////////////////////////////////////////////////////////////////////////////

    override fun onBackPressed(): Boolean {
        viewModel.onBackClicked(requireActivity() as MainActivity)
        // The view model performs the navigation, and false is passed back to whatever dispatches
        // the back press.
        return false
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// Logger
    //////////////////////////////////////////////////////////////////////////////////////

    override fun log(msg: String) {
        // Sends messages to the application-wide logger.
        MainApplication.log(msg)
    }

}
