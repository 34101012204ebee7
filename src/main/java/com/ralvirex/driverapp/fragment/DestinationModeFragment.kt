/*
 * Lets the driver pick a destination by switching between three panels (main, search list and
 * confirm) through view visibility, all driven by LiveData from DestinationModeViewModel. Clicks,
 * search-box edits and adapter selections are forwarded to the view model, whose observers then
 * swap panels, fill the list or update usage text. onCreateView must bind every view before
 * setupOnClicks and setupObservers run, since both read lateinit fields. Back presses are routed
 * here only between onResume and onPause, and both the on-screen back view and system back ask the
 * view model first.
 */
package com.ralvirex.driverapp.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.DestinationModeRecyclerViewAdapter
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.AddressSuggestion
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.DestinationModeViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel

/**
 * Implements OnEntrySelected so the list adapter can report a tapped suggestion, and
 * OnBackPressedListener so MainActivity can offer back presses to this fragment.
 */
class DestinationModeFragment : BaseFragment(), DestinationModeRecyclerViewAdapter.OnEntrySelected, OnBackPressedListener {

    private lateinit var rootView: View
    private var mainActivity: MainActivity? = null

    private lateinit var searchBox: EditText
    private lateinit var searchBoxLoader: View
    private lateinit var clearSearchBox: View
    private lateinit var searchList: RecyclerView
    private var listAdapter: DestinationModeRecyclerViewAdapter? = null
    private lateinit var viewModel: DestinationModeViewModel
    private lateinit var usesHolder: View
    private lateinit var homeAddressList: TextView
    private lateinit var homeContainer: View
    private lateinit var uses: TextView
    private lateinit var homeAddressView: TextView
    private lateinit var confirmAddress: TextView
    private lateinit var confirmUses: TextView
    private lateinit var confirm: View
    private lateinit var setDestination: View
    private lateinit var listHomeEntry: View
    private lateinit var listContainer: View
    private lateinit var confirmContainer: View
    private lateinit var mainContainer: View
    private lateinit var back: View
    private var scrollView: ScrollView? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mainActivity = activity as MainActivity?
        viewModel = ViewModelProvider(this).get(DestinationModeViewModel::class.java)
        // Registering the view model as a lifecycle observer lets it receive this fragment's
        // lifecycle events.
        lifecycle.addObserver(viewModel)
        rootView = inflater.inflate(R.layout.fragment_destination_mode, container, false)
        scrollView = rootView.findViewById(R.id.scroll_view)
        mainContainer = rootView.findViewById(R.id.main_container)
        searchBoxLoader = rootView.findViewById(R.id.search_box_loader)
        listHomeEntry = rootView.findViewById(R.id.home_container_list)
        listContainer = rootView.findViewById(R.id.list_container)
        confirmContainer = rootView.findViewById(R.id.confirm_container)
        confirmAddress = rootView.findViewById(R.id.confirm_address)
        searchBox = rootView.findViewById(R.id.search_box)
        clearSearchBox = rootView.findViewById(R.id.search_box_clear)
        searchList = rootView.findViewById(R.id.list)
        searchList.setLayoutManager(LinearLayoutManager(rootView.context))
        listAdapter = DestinationModeRecyclerViewAdapter(this)
        searchList.setAdapter(listAdapter)
        uses = rootView.findViewById(R.id.uses)
        homeContainer = rootView.findViewById(R.id.home_container)
        setDestination = rootView.findViewById(R.id.set_dest)
        confirmUses = rootView.findViewById(R.id.confirm_uses)
        confirm = rootView.findViewById(R.id.confirm)
        usesHolder = rootView.findViewById(R.id.uses_holder)
        homeAddressList = rootView.findViewById(R.id.home_address_list)
        homeAddressView = rootView.findViewById(R.id.home_address)
        back = rootView.findViewById(R.id.navigate_back)
        // Stays hidden unless the perk observer receives a non-null perk.
        back.visibility = View.GONE
        // Listener and observer setup must come after every findViewById above, or the lateinit
        // fields would be unassigned.
        setupOnClicks()
        setupObservers()
        return rootView
    }

    /**
     * The listener is keyed by DESTINATION_MODE_DETAIL and is removed in onPause, so back presses
     * reach this fragment only while it is resumed.
     */
    override fun onResume() {
        super.onResume()
        (activity as MainActivity).addFragmentBackListener(
            NavigationViewModel.FragmentDetail.DESTINATION_MODE_DETAIL,
            this
        )
    }

    override fun onPause() {
        super.onPause()
        (activity as MainActivity).removeFragmentBackListener(
            NavigationViewModel.FragmentDetail.DESTINATION_MODE_DETAIL,
        )
    }

    override fun getRootView(): View {
        return rootView
    }

    private fun setupObservers() {
        // setText("") also fires afterTextChanged, so the view model receives
        // searchTextChanged("") as well.
        viewModel.clearSearch.observe(viewLifecycleOwner) {
            searchBox.setText("")
        }

        // Moves from the main panel to the search list, scrolls to the top and shows or hides the
        // home shortcut in the list.
        viewModel.setCustomDestination.observe(viewLifecycleOwner) {
            scrollView?.scrollTo(0, 0)
            mainContainer.visibility = View.GONE
            listContainer.visibility = View.VISIBLE
            handleHome(listHomeEntry, homeAddressList, it)
        }

        // Allowed custom address shows only the set-destination button; not allowed shows only the
        // home container. When no uses are left, both are hidden whatever the first flag says.
        viewModel.canSetCustomDestination.observe(viewLifecycleOwner) {
            setDestination.visibility =
                if (it.isAllowedCustomAddreass) View.VISIBLE else View.GONE
            homeContainer.visibility =
                if (it.isAllowedCustomAddreass) View.GONE else View.VISIBLE
            if (!it.isAllowedCustomAddreass) {
                handleHome(homeContainer, homeAddressView, it.homeAddress)
            }
            if (!it.hasUsesLeft) {
                setDestination.visibility = View.GONE
                homeContainer.visibility = View.GONE
            }
        }

        viewModel.setUsages.observe(viewLifecycleOwner) { usages ->
            if (usages.hasUsesLeft) {
                confirmUses.text = getString(
                    R.string.destination_mode_description_confirm,
                    usages.usesLeft - 1
                )
                uses.text = getString(
                    R.string.destination_mode_uses,
                    usages.usesLeft,
                    usages.totalUses
                )
            } else {
                // With no uses left, the list panel is forced closed and the main panel shown.
                confirmUses.visibility = View.GONE
                uses.text = getString(R.string.destination_mode_uses_gone)
                mainContainer.visibility = View.VISIBLE
                listContainer.visibility = View.GONE
            }
        }

        // Perk mode hides the usage line and replaces the confirm text with OK. Whichever of this
        // and setUsages fires last decides confirmUses.text.
        viewModel.isFromPerk.observe(viewLifecycleOwner) { isFromPerk ->
            uses.visibility = if (isFromPerk) View.GONE else View.VISIBLE
            if (isFromPerk) {
                confirmUses.text = getString(R.string.ok)
            }
        }

        // Search results end the loading state. They reach the adapter with the flag false, while
        // resultList passes true.
        viewModel.searchResults.observe(viewLifecycleOwner) {
            clearSearchBox.visibility = View.VISIBLE
            searchBoxLoader.visibility = View.GONE
            searchList.visibility = View.VISIBLE
            listAdapter?.setData(false, it)
        }

        viewModel.geoResults.observe(viewLifecycleOwner) { geo ->
            val street = String.format(if (!geo.isFavorite) "%s" else "%s…", geo.body)
            showConfirmScreen(street)
        }

        // From the confirm panel, showHome picks whether to return to the main panel or the list.
        // From the list, it returns to main and empties the search box.
        viewModel.onBackPressHandled.observe(viewLifecycleOwner) { showHome ->
            if (confirmContainer.visibility == View.VISIBLE) {
                confirmContainer.visibility = View.GONE
                if (showHome) {
                    mainContainer.visibility = View.VISIBLE
                } else {
                    listContainer.visibility = View.VISIBLE
                }
            } else {
                listContainer.visibility = View.GONE
                mainContainer.visibility = View.VISIBLE
                searchBox.setText("")
            }
        }

        // A null perk changes nothing. Any perk shows the back view and hides the usage text.
        viewModel.perk.observe(viewLifecycleOwner) {
            if (it == null) {
                return@observe
            }
            back.visibility = View.VISIBLE
            usesHolder.visibility = View.GONE
            confirmUses.visibility = View.GONE
        }

        // While the flag is true, the loader replaces both the clear button and the list.
        viewModel.finishedAddressFromAutoComplete.observe(viewLifecycleOwner) {
            searchBoxLoader.visibility = if (it) View.VISIBLE else View.GONE
            clearSearchBox.visibility = if (it) View.GONE else View.VISIBLE
            searchList.visibility = if (it) View.GONE else View.VISIBLE
        }

        // After clearing, the clear button returns and the list's home entry is re-evaluated
        // against the given address.
        viewModel.onSearchCleared.observe(viewLifecycleOwner) {
            clearSearchBox.visibility = View.VISIBLE
            searchBoxLoader.visibility = View.GONE
            handleHome(listHomeEntry, homeAddressList, it)
        }

        viewModel.resultList.observe(viewLifecycleOwner) {
            searchList.visibility = View.VISIBLE
            listAdapter?.setData(true, it)
        }

        viewModel.confirmEnabled.observe(viewLifecycleOwner) {
            confirm.isEnabled = it
        }

        // Only a true value shows the toast. False is ignored.
        viewModel.perkActivateError.observe(viewLifecycleOwner) {
            if (it) {
                Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun setupOnClicks() {
        back.setOnClickListener {
            // mainVisible is true when the confirm or list panel is showing. If the view model
            // returns false, the press is passed on to the activity's own onBackPressed.
            val mainVisible =
                confirmContainer.visibility == View.VISIBLE || listContainer.visibility == View.VISIBLE
            if (!viewModel.onBackPressed(mainVisible)) {
                (requireActivity() as MainActivity).onBackPressed()
            }
        }

        setDestination.setOnClickListener {
            viewModel.onSetDestinationClicked()
        }

        clearSearchBox.setOnClickListener {
            viewModel.onClearClicked()
        }

        confirm.setOnClickListener {
            viewModel.onConfirmedClicked(requireActivity())
        }
        // Only afterTextChanged acts. It sends the whole current text on every edit, including
        // programmatic clears.
        searchBox.addTextChangedListener( object : TextWatcher{
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                viewModel.searchTextChanged(searchBox.text.toString())
            }

        })
    }

    /**
     * Called by the adapter when a suggestion row is tapped.
     */
    override fun onSelected(selection: AddressSuggestion) {
        viewModel.onAddressClicked(selection)
    }

    /**
     * Used for both the main panel's home container and the list's home entry. Without a usable
     * home, the container is hidden and its click listener removed, so a stale listener cannot
     * fire. Otherwise a tap notifies the view model, scrolls to the top and opens the confirm
     * panel with the home address. The text view is hidden for a null or empty address even though
     * the container stays visible.
     */
    private fun handleHome(
        container: View,
        textView: TextView,
        home: WebAPIConnection.RalvirexAddress?
    ) {
        // A home address is only usable when it has a positive zone
        if (home == null || home.zone == null || home.zone!! <= 0) {
            container.visibility = View.GONE
            container.setOnClickListener(null)
        } else {
            container.visibility = View.VISIBLE
            container.setOnClickListener {
                viewModel.onContainerClicked()
                scrollView!!.scrollTo(0, 0)
                showConfirmScreen(home.address)
            }
            if (home.address.isNullOrEmpty()) {
                textView.visibility = View.GONE
            } else {
                textView.visibility = View.VISIBLE
                textView.text = home.address
            }
        }
    }

    /**
     * Closes the keyboard and leaves the confirm panel as the only visible panel, with the given
     * street as its text.
     */
    private fun showConfirmScreen(street: String?) {
        UtilMethods.closeSoftKeyboard(requireActivity())
        confirmContainer.visibility = View.VISIBLE
        confirmAddress.text = street
        listContainer.visibility = View.GONE
        mainContainer.visibility = View.GONE
    }

    /**
     * Same panel check as the back view's click, plus closing the keyboard. The view model's
     * result is returned to the activity unchanged.
     */
    override fun onBackPressed(): Boolean {
        UtilMethods.closeSoftKeyboard(requireActivity())
        val mainVisible =
            confirmContainer.visibility == View.VISIBLE || listContainer.visibility ==
                    View.VISIBLE
        return viewModel.onBackPressed(mainVisible)
    }
}
