/*
 * Shows the driver profile screen: it inflates the layout, puts the driver's name from
 * Configuration in the title, and sends each card tap and the back arrow to a
 * DriverProfileViewModel along with the host activity. Three LiveData streams from that view model
 * control the licence and details notification icons and whether the bank details card is shown.
 * Document changes are passed on to the view model, and onMeterVisible pads the header. Every view
 * field is lateinit and set only in onCreateView, so onMeterVisible and getRootView throw if
 * called before it runs.
 */
package com.ralvirex.driverapp.fragment.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.interfaces.OnDocumentUpdatedListener
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.viewmodel.DriverProfileViewModel
import com.ralvirex.driverapp.viewmodel.DriverProfileViewModel.STATE

class DriverProfileFragment : BaseFragment(), OnBackPressedListener,
    OnDocumentUpdatedListener {


    private lateinit var rootView: View
    private lateinit var viewModel: DriverProfileViewModel
    private lateinit var notificationLicences: ImageView
    private lateinit var notificationDetails: ImageView
    private lateinit var instaPay: View
    private lateinit var header: View


    /**
     * Called to have the fragment instantiate its user interface view.
     *
     * @param inflater The LayoutInflater object that can be used to inflate any views in the fragment.
     * @param container If non-null, this is the parent view that the fragment's UI should be attached to.
     * The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
     * @return Return the View for the fragment's UI.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {

        // ViewModelProvider(this) scopes the view model to this fragment, so the same instance
        // survives configuration changes while the fragment exists.
        viewModel =
            ViewModelProvider(this).get(DriverProfileViewModel::class.java)

        // Registering the view model as a lifecycle observer lets it react to this fragment's
        // lifecycle events without the fragment forwarding them.
        lifecycle.addObserver(viewModel)

        rootView = inflater.inflate(R.layout.fragment_profile_main, container, false)
        rootView.findViewById<TextView>(R.id.title).text = Configuration.driverDetails.name

        rootView.findViewById<TextView>(R.id.detail_title).setText(R.string.driver_details)
        rootView.findViewById<TextView>(R.id.detail_desc)
            .setText(R.string.driver_details_description)

        rootView.findViewById<TextView>(R.id.licence_title).setText(R.string.licence)
        rootView.findViewById<TextView>(R.id.licence_desc)
            .setText(R.string.licence_driver_description)

        rootView.findViewById<View>(R.id.navigate_back).setOnClickListener {
            viewModel.onBackClicked(requireActivity())
        }

        rootView.findViewById<View>(R.id.detail_card).setOnClickListener {
            viewModel.onDetailsClicked(requireActivity())
        }

        rootView.findViewById<View>(R.id.licence_card).setOnClickListener {
            viewModel.onLicenceCardClicked(requireActivity())
        }

        // Kept in a field because the canEnterBankAccountDetails observer toggles its visibility
        // later.
        instaPay = rootView.findViewById<View>(R.id.insta_pay_card)
        instaPay.setOnClickListener {
            viewModel.onSetBakDetailsClicked(requireActivity())
        }


        notificationLicences = rootView.findViewById<ImageView>(R.id.licence_notification)
        notificationDetails = rootView.findViewById<ImageView>(R.id.detail_notification)
        header = rootView.findViewById<View>(R.id.header)



        // This call must stay after the icon, header and instaPay fields are assigned, because
        // LiveData delivers a held value as soon as the view lifecycle starts and the observers
        // write to those fields.
        setupObservers()

        return rootView
    }

    /**
     * The four values replace the header's padding from the layout rather than adding to it.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        header.setPadding(left, top, right, bottom)
    }

    private fun setupObservers() {


        // Reject and Warning both show the icon with their own drawable and tint, Fine hides it,
        // and any other value, null included, leaves the icon unchanged.
        viewModel.licencesState.observe(viewLifecycleOwner) { state ->
            when (state) {
                STATE.Reject -> setToReject(notificationLicences)
                STATE.Warning -> setToWarning(notificationLicences)
                STATE.Fine -> {
                    notificationLicences.visibility = View.GONE
                }

                else -> {}
            }
        }

        viewModel.detailsState.observe(viewLifecycleOwner) { state ->
            when (state) {
                STATE.Reject -> setToReject(notificationDetails)
                STATE.Warning -> setToWarning(notificationDetails)
                STATE.Fine -> {
                    notificationDetails.visibility = View.GONE
                }

                else -> {}
            }
        }

        // The not-null assertion throws if the LiveData ever holds null.
        viewModel.canEnterBankAccountDetails.observe(viewLifecycleOwner) { able ->

            instaPay.visibility = if (able!!) View.VISIBLE else View.GONE


        }

    }

    /**
     * The status bar takes the screen's background colour while the fragment is started, and
     * onStop resets it to transparent.
     */
    override fun onStart() {
        super.onStart()
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.app_background_two_color)

    }

    override fun onStop() {
        super.onStop()
        requireActivity().window.statusBarColor =
            ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    /**
     * The colour goes on the background tint, so the drawable sits on a red-tinted background
     * rather than being recoloured.
     */
    private fun setToReject(view: ImageView) {
        view.visibility = View.VISIBLE
        view.setImageResource(R.drawable.circle_rejected)
        view.backgroundTintList = ContextCompat.getColorStateList(requireContext(), R.color.red)
    }


    private fun setToWarning(view: ImageView) {
        view.visibility = View.VISIBLE
        view.setImageResource(R.drawable.ic_detail_notification)
        view.backgroundTintList =
            ContextCompat.getColorStateList(requireContext(), R.color.profile_alert)
    }


    /**
     * Only forwards the change, and the view model recomputes whatever state it holds.
     */
    override fun onDocumentChange() {
        viewModel.onDocumentChanged()
    }

    override fun getRootView(): View {
        return rootView
    }

    /**
     * Always returns false and never calls the view model, so only the on-screen back arrow
     * reaches onBackClicked.
     */
    override fun onBackPressed(): Boolean {
        return false
    }

}
