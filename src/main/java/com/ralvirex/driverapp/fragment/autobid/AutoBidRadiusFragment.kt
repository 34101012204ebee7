/*
 * Shows a list of auto-bid capabilities that the driver can switch on and off, then saves them.
 * onCreateView inflates the layout, binds a fragment-scoped AutoBidRadiusViewModel and registers
 * it as a lifecycle observer. It then wires the list, the buttons and the LiveData observers.
 * Toggle, back and save events go to the view model. The view model's capability, distance-error,
 * loading and padding streams come back to drive the adapter, toasts, dimming and layout. The
 * fragment also serves as the view model's ContextProvider, giving it the root view and logging.
 */
package com.ralvirex.driverapp.fragment.autobid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.AutoBidRadiusAdapter
import com.ralvirex.driverapp.controllers.AutobidController
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.autobid.AutoBidRadiusViewModel
import com.google.android.material.floatingactionbutton.FloatingActionButton

class AutoBidRadiusFragment : BaseFragment(), OnBackPressedListener, ContextProvider {

    private lateinit var rootView: View
    private lateinit var viewModel: AutoBidRadiusViewModel
    private lateinit var adapter: AutoBidRadiusAdapter
    private lateinit var list: RecyclerView
    private lateinit var loadingView: ContentLoadingProgressBar

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_autobid_radius, container, false)
        loadingView = rootView.findViewById(R.id.loading)

        // The view model is keyed to this fragment, so it outlives view recreation. It receives
        // the fragment as context and follows its lifecycle.
        viewModel = ViewModelProvider(this).get(AutoBidRadiusViewModel::class.java)
        viewModel.setContext(this)
        lifecycle.addObserver(viewModel)
        // setupList must run first because the later lambdas read the lateinit list and adapter,
        // and reading them before assignment would throw.
        setupList()
        setupClickListeners()
        setupObservers()

        return rootView
    }

    private fun setupList() {
        list = rootView.findViewById(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        adapter = AutoBidRadiusAdapter(object : AutoBidRadiusAdapter.AutoBidRadiusListeners {
            override fun enabled(enabled: Boolean, capability: String) {
                viewModel.onCapabilityEnabledClicked(enabled, capability)
            }
        })
        list.adapter = adapter
        // Any scroll, in either direction, hides the soft keyboard.
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                UtilMethods.closeSoftKeyboard(requireActivity())
            }
        })

    }

    private fun setupClickListeners() {
        rootView.findViewById<View>(R.id.navigate_back).setOnClickListener {
            viewModel.onBackClicked(requireActivity() as MainActivity)
        }
        rootView.findViewById<FloatingActionButton>(R.id.floatingActionButton).setOnClickListener {
            // The save action sends whatever capability list the adapter holds at click time.
            viewModel.onSaveClicked(requireActivity() as MainActivity, adapter.capabilities)
        }
    }

    private fun setupObservers() {
        // Each emission replaces the adapter's whole list and redraws every row.
        viewModel.capabilityLiveData.observe(viewLifecycleOwner) {
            adapter.capabilities = it
            adapter.notifyDataSetChanged()
        }
        viewModel.distanceErrorLiveData.observe(viewLifecycleOwner) { distanceError ->
            when (distanceError.state) {
                // Only these two states raise a toast, formatted with the error's max value. Every
                // other state is ignored.
                AutobidController.DistanceError.TOO_CLOSE, AutobidController.DistanceError.TOO_FARE -> {
                    Toast.makeText(
                        requireContext(), getString(
                            R.string.distance_error,
                            distanceError.max
                        ), Toast.LENGTH_SHORT
                    )
                        .show()
                }
                else -> {}
            }
        }
        // While loading, the list is disabled, dimmed to half opacity, and the progress bar is
        // shown. When loading ends, all three are undone.
        viewModel.loadingLiveData.observe(viewLifecycleOwner) {
            list.isEnabled = !it
            if (it) {
                list.alpha = 0.5F
                loadingView.show()
            } else {
                list.alpha = 1F
                loadingView.hide()
            }
        }
        viewModel.topPadding.observe(viewLifecycleOwner){
            // The emitted value is added to the current top padding. For example, 16 plus 24 gives
            // 40, and a second emission of 24 would give 64.
            rootView.setPadding(
                rootView.paddingLeft,
                rootView.paddingTop + it,
                rootView.paddingRight,
                rootView.paddingBottom
            )
        }
    }

    /**
     * This is only valid after onCreateView has assigned rootView.
     */
    override fun getRootView(): View {
        return rootView
    }

    override fun onBackPressed(): Boolean {
        // Back presses take the same path as the on-screen back button.
        viewModel.onBackClicked(requireActivity() as MainActivity)
        return false
    }

    /**
     * Log messages from the view model are forwarded to the application-wide logger.
     */
    override fun log(msg: String) {
        MainApplication.log(msg)
    }
}
