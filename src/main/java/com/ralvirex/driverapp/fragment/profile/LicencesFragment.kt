/*
 * Shows a list of driver licences, vehicle licences or both, with the kind picked by a type passed
 * in the fragment arguments. newInstance stores the type and a vehicle number, and onCreateView
 * reads them back, builds the adapter and subscribes to the view model's two licence streams. Each
 * update from either stream, and each document-change callback, makes the adapter reload for the
 * stored type. Tapping a licence opens the matching detail screen through MainActivity, and going
 * back tells the profile fragments underneath to refresh.
 */
package com.ralvirex.driverapp.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.LicencesAdapter
import com.ralvirex.driverapp.data.Licence
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.interfaces.OnDocumentUpdatedListener
import com.ralvirex.driverapp.viewmodel.LicencesViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

class LicencesFragment: BaseFragment(), OnBackPressedListener, View.OnClickListener, LicencesAdapter.OnClickListener,
    OnDocumentUpdatedListener {

    private lateinit var rootView: View
    private lateinit var licencesList: RecyclerView
    private lateinit var type: LicencesType
    private lateinit var adapter: LicencesAdapter
    /**
     * Set only when onStart really changed the colour, so onStop resets the status bar only after
     * this fragment altered it.
     */
    private var didChangeStatusBar = false

    /**
     * Null only when the fragment has no arguments; instances built by newInstance hold the passed
     * number, or -1 when none was given.
     */
    private var vehicleNumber: Long? = null
    private lateinit var viewModel: LicencesViewModel
    private lateinit var header: View

    enum class LicencesType {
        Vehicle, Driver, Both
    }

    companion object {

        private const val PARAM_TYPE = "type"
        private const val PARAM_VEHICLE_NUMBER = "number"

        @JvmStatic
        fun newInstance(type: LicencesType, vehicleNumber: Long = -1L): LicencesFragment {
            val fragment = LicencesFragment()
            val bundle = Bundle()
            bundle.putSerializable(PARAM_TYPE, type)
            bundle.putLong(PARAM_VEHICLE_NUMBER, vehicleNumber)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_licences, container, false)

        rootView.findViewById<View>(R.id.navigate_back).setOnClickListener(this)

        // Falls back to Both when arguments are absent or hold no type, so the adapter then lists
        // both kinds.
        type = (arguments?.getSerializable(PARAM_TYPE) ?: LicencesType.Both) as LicencesType
        // Bundle.getLong returns 0 when the key is missing, so a fragment made without newInstance
        // but with arguments gets 0 here.
        vehicleNumber = arguments?.getLong(PARAM_VEHICLE_NUMBER)

        licencesList = rootView.findViewById(R.id.licences)
        licencesList.layoutManager = LinearLayoutManager(context)
        adapter = LicencesAdapter(context, type, this)
        licencesList.adapter = adapter

        header = rootView.findViewById(R.id.header)

        // Scoped to this fragment, so the same view model instance survives configuration changes
        // while the fragment lives.
        viewModel = ViewModelProvider(this)[LicencesViewModel::class.java]
        setupObservers()

        return rootView
    }

    private fun setupObservers() {
        // Bound to viewLifecycleOwner so the observers stop when the view is destroyed; the
        // emitted list is ignored because the adapter reloads by type itself.
        viewModel.driverLicenses.observe(viewLifecycleOwner) {
            refreshLicences()
        }
        viewModel.vehicleLicenses.observe(viewLifecycleOwner) {
            refreshLicences()
        }
    }

    override fun onStart() {
        super.onStart()
        // Switch the status bar to this screen's background colour, remembering to reset it on stop
        if (requireActivity().window.statusBarColor != resources.getColor(R.color.app_background_two_color, requireActivity().theme)) {
            didChangeStatusBar = true
            requireActivity().window.statusBarColor = resources.getColor(R.color.app_background_two_color, requireActivity().theme)
        }
    }

    override fun onStop() {
        super.onStop()
        if (didChangeStatusBar) {
            // Resets to the transparent colour, not to the colour that was showing before onStart.
            requireActivity().window.statusBarColor = resources.getColor(R.color.transparent, requireActivity().theme)
            didChangeStatusBar = false
        }
    }

    override fun getRootView(): View {
        return rootView
    }

    /**
     * Loops over every fragment in the activity's manager, so each fragment whose tag matches
     * neither profile detail triggers a removeFragment call.
     */
    override fun onBackPressed(): Boolean {
        // Let the underlying profile screens refresh their documents; otherwise drop the expired licences screen
        activity!!.supportFragmentManager.fragments.forEach { fragment ->
            if (fragment.tag != null && fragment.tag == NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAIL.tag) {
                (fragment as DriverProfileFragment).onDocumentChange()
            } else if (fragment.tag != null && fragment.tag == NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAIL.tag) {
                (fragment as VehicleProfileFragment).updateUi()
            } else {
                (activity as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.EXPIRED_LICENSES)
            }
        }
        // Returns false on every path.
        return false
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Sends the header back button through the activity's back handling, which reaches
            // onBackPressed above.
            R.id.navigate_back -> requireActivity().onBackPressed()
        }
    }

    fun refreshLicences() {
        adapter.refreshLicences(type)
    }

    /**
     * With type Vehicle every licence opens the vehicle screen with vehicleNumber, and with Driver
     * every licence opens the driver screen. With Both, the choice depends on each licence's
     * isDriverDocument flag. Nothing happens if the fragment is detached.
     */
    override fun onLicenceSelected(licence: Licence, status: LicencesAdapter.Status, description: String?, pendingLicenceNumber: String?, pendingExpiryDate: String?) {
        (activity as MainActivity?)?.also { activity ->
            when (type) {
                LicencesType.Driver -> activity.showDriverLicence(licence, status, description, pendingLicenceNumber, pendingExpiryDate)
                LicencesType.Vehicle -> activity.showVehicleLicence(vehicleNumber, licence, status, description, pendingLicenceNumber, pendingExpiryDate)
                LicencesType.Both -> {
                    if (licence.isDriverDocument)
                        activity.showDriverLicence(licence, status, description, pendingLicenceNumber, pendingExpiryDate)
                    else
                        activity.showVehicleLicence(vehicleNumber, licence, status, description, pendingLicenceNumber, pendingExpiryDate)
                }
            }
        }
    }

    /**
     * Same effect as refreshLicences; reached through the OnDocumentUpdatedListener interface.
     */
    override fun onDocumentChange() {
        adapter.refreshLicences(type)
    }

    /**
     * Pads the header by the four given values so its content clears the area those values
     * describe.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        header.setPadding(left, top, right, bottom)
    }
}
