/*
 * Shows a screen where the user either picks a known device or registers a new one by nickname and
 * ID, and then shows a success or failure panel. onCreateView inflates the layout, creates the
 * view model, binds the views, sends every click to the view model and observes its LiveData.
 * Those observers switch between four panels and also drive the loading spinner, error toasts, the
 * device list, the device title and the top padding. onStart and onStop swap the status bar colour
 * and, when fromSettings is set, hide and then show the action bar. Retry requests from the view
 * model go to the host activity's retry dialog.
 */
package com.ralvirex.driverapp.clover

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider

import java.util.UUID

class CloverConnectFragment: BaseFragment(), RetryProvider {
    /**
     * Scoped to this fragment through ViewModelProvider(this) and also added as a lifecycle
     * observer, so it receives the fragment's lifecycle events.
     */
    private lateinit var viewModel: CloverConnectViewModel
    private lateinit var rootView: View
    /**
     * Stays null until onStart saves the current colour, and onStop restores it only when it is
     * non-null.
     */
    private var oldStatusBarColour: Int? = null
    /**
     * Must be set before onStart runs, because onStart and onStop read it to hide and then show
     * the action bar.
     */
    var fromSettings = false
    private lateinit var connectExistLayout: View
    private lateinit var connectExistClose: View
    private lateinit var connectExistList: RecyclerView
    private lateinit var connectExistingDevice: View
    private lateinit var connectExistingNewDevice: View
    private lateinit var layout: View
    private lateinit var loadingView: View
    private lateinit var deviceNickName: EditText
    private lateinit var deviceId: EditText
    private lateinit var close: View
    private lateinit var newDeviceConnect: View
    private lateinit var deviceIdTick: View
    private lateinit var successLayout: View
    private lateinit var successStartShift: View
    private lateinit var successDeviceName: TextView
    private lateinit var successDeviceNameClose: View
    private lateinit var successClose: View
    private lateinit var failLayout: View
    private lateinit var failClose: View
    private lateinit var failTryAgain: View
    private lateinit var rootLayout: View

    /**
     * Returns the view inflated in onCreateView. Calling it earlier throws, since rootView is
     * lateinit.
     */
    override fun getRootView(): View {
        return rootView
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootView = inflater.inflate(R.layout.fragment_clover_connect, container, false)
        viewModel = ViewModelProvider(this)[CloverConnectViewModel::class.java]
        // getContext returns requireActivity(), which throws if the view model asks for a context
        // while the fragment is detached.
        viewModel.setContextProvider(object : ContextProvider {
            override fun getContext(): Context {
                return requireActivity()
            }

            override fun log(msg: String?) {
                MainApplication.log(msg)
            }

        })
        lifecycle.addObserver(viewModel)
        viewModel.setRetryProvider(this)
        // setupView must run first, because setupOnClicks and setupObservers use the lateinit
        // views it assigns.
        setupView(rootView)
        setupOnClicks()
        setupObservers()
        return rootView
    }

    private fun setupView(view: View) {
        // Reassigns the same view that onCreateView has already stored.
        rootView = view
        loadingView = view.findViewById(R.id.loading)
        connectExistLayout = view.findViewById(R.id.clover_connect_existing)
        connectExistClose = view.findViewById(R.id.clover_connect_existing_close)
        connectExistList = view.findViewById(R.id.clover_connect_existing_list)
        connectExistingDevice = view.findViewById(R.id.clover_connect_existing_connect)
        connectExistingNewDevice = view.findViewById(R.id.clover_connect_existing_connect_new)
        layout = view.findViewById(R.id.content_holder)
        deviceId = view.findViewById(R.id.clover_connect_device_id)
        deviceIdTick = view.findViewById(R.id.clover_connect_confirm)
        deviceNickName = view.findViewById(R.id.clover_connect_device_nickname)
        close = view.findViewById(R.id.close)
        newDeviceConnect = view.findViewById(R.id.connect)
        successLayout = view.findViewById(R.id.clover_connect_success)
        successStartShift = view.findViewById(R.id.clover_connect_success_start_shift)
        successDeviceName = view.findViewById(R.id.clover_connect_success_device_name)
        successDeviceNameClose =
            view.findViewById(R.id.clover_connect_success_device_name_close)
        successClose = view.findViewById(R.id.clover_connect_success_close)
        failLayout = view.findViewById(R.id.clover_connect_fail)
        failClose = view.findViewById(R.id.clover_connect_fail_close)
        failTryAgain = view.findViewById(R.id.clover_connect_fail_button)
        rootLayout = view.findViewById(R.id.root)

        // Only the layout manager is set here. The adapter is attached later, on each emission of
        // devices.
        connectExistList.layoutManager = LinearLayoutManager(requireContext())
    }

    private fun setupObservers() {
        // Observers are bound to viewLifecycleOwner, so they stop when the view is destroyed, even
        // if the view model lives on.
        viewModel.loading.observe(viewLifecycleOwner) {
            loadingView.visibility = if (it) View.VISIBLE else View.GONE
        }
        viewModel.state.observe(viewLifecycleOwner) {
            handleState(it)
        }
        viewModel.error.observe(viewLifecycleOwner) {
            Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show()
        }
        viewModel.devices.observe(viewLifecycleOwner) {
            // A new adapter is built on every emission. A click passes the device to the view
            // model and then redraws the whole list with notifyDataSetChanged, so changes the view
            // model makes on click show up.
            connectExistList.adapter = CloverConnectAdapter(it) {
                viewModel.onDeviceClicked(it)
                connectExistList.adapter?.notifyDataSetChanged()
            }
        }
        viewModel.selectedDeviceTitle.observe(viewLifecycleOwner) {
            successDeviceName.text = it
        }
        // Only the top padding is replaced; the left, right and bottom padding keep their current
        // values.
        viewModel.topPadding.observe(viewLifecycleOwner) {
            rootLayout.setPadding(
                rootLayout.paddingLeft,
                it,
                rootLayout.paddingRight,
                rootLayout.paddingBottom
            )
        }
    }

    /**
     * Each panel is visible only when the state equals its value, so at most one panel shows. For
     * example, FailedToConnect shows failLayout and hides the other three, and a state that
     * matches none of the four hides them all.
     */
    private fun handleState(state: CloverConnectViewModel.State) {
        connectExistLayout.visibility = if (state == CloverConnectViewModel.State.HasKnowDevices) View.VISIBLE else View.GONE
        layout.visibility = if (state == CloverConnectViewModel.State.NoKnowDevices) View.VISIBLE else View.GONE
        successLayout.visibility = if (state == CloverConnectViewModel.State.SuccessfullySelectedDevice) View.VISIBLE else View.GONE
        failLayout.visibility = if (state == CloverConnectViewModel.State.FailedToConnect) View.VISIBLE else View.GONE
    }

    private fun setupOnClicks() {
        successStartShift.setOnClickListener {
            viewModel.onStartShiftClicked(requireActivity())
        }
        successClose.setOnClickListener {
            viewModel.onSuccessCloseClicked(requireActivity())
        }
        connectExistClose.setOnClickListener {
            viewModel.onCloseClicked(requireActivity())
        }
        successDeviceNameClose.setOnClickListener {
            viewModel.onDeviceNameCloseClicked()
        }
        newDeviceConnect.setOnClickListener {
            // Passes the raw field text without any checks here. The soft keyboard is closed after
            // the call.
            viewModel.addDevice(
                deviceNickName.text.toString(),
                deviceId.text.toString(),
                requireActivity()
            )
            UtilMethods.closeSoftKeyboard(requireActivity())
        }
        connectExistingDevice.setOnClickListener {
            viewModel.onConnectToExistingDeviceClicked(requireActivity())
        }
        connectExistingNewDevice.setOnClickListener {
            viewModel.showConnectNewDeviceClicked()
        }
        close.setOnClickListener {
            viewModel.onCloseClicked(requireActivity())
        }
        failClose.setOnClickListener {
            viewModel.onFailCloseClicked()
        }
        failTryAgain.setOnClickListener {
            viewModel.onTryAgainClicked()
        }
        // Handles every editor action the same way, because the action ID and event are ignored.
        // Returning true consumes the action.
        deviceNickName.setOnEditorActionListener { _, _, _ ->
            viewModel.addDevice(deviceNickName.text.toString(), deviceId.text.toString(), requireActivity())
            UtilMethods.closeSoftKeyboard(requireActivity())
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // Saved on every start, so onStop restores the colour that was in place just before this
        // screen became visible.
        oldStatusBarColour = requireActivity().window.statusBarColor
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.app_background_two_color)
        // The cast throws ClassCastException if the host activity is not a BaseActivity.
        if (fromSettings) {
            (requireActivity() as BaseActivity).supportActionBar?.hide()
        }
    }

    override fun onStop() {
        super.onStop()
        // Skipped if onStart never stored a colour, which leaves the current status bar colour as
        // it is.
        oldStatusBarColour?.let {
            requireActivity().window.statusBarColor = it
        }
        if (fromSettings) {
            (requireActivity() as BaseActivity).supportActionBar?.show()
        }
    }

    /**
     * Returns the UUID produced by the host activity's retry dialog, or null when baseActivity is
     * null.
     */
    override fun retry(response: WebAPIConnection.ResponseObject): UUID? {
        return baseActivity?.retryDialog(response)
    }

    override fun retry(response: RalvirexMessenger.ResponseObject): UUID? {
        return baseActivity?.retryDialog(response)
    }

    /**
     * Passes a known UUID to the dialog. This overload has no result, and nothing happens when
     * baseActivity is null.
     */
    override fun retry(response: WebAPIConnection.ResponseObject, uuid: UUID) {
        baseActivity?.retryDialog(response, uuid)
    }

    override fun retry(response: RalvirexMessenger.ResponseObject, uuid: UUID) {
        baseActivity?.retryDialog(response, uuid)
    }

}
