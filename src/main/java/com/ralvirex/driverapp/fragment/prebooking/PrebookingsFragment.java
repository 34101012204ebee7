/*
 * Shows the driver's prebookings in two tabs, assigned jobs (tab 0) and jobs open for bidding (tab
 * 1), through one recycler adapter fed by PrebookingsViewModel. Requests to the view model come
 * from swipe-to-refresh, onResume, controller notifications and the filter panel. The view model's
 * live events return through setupObserver, which calls updateJobs and updateUI to redraw the
 * spinner, tab counts, empty views, filter badge and bidding enablement. A filter panel holds a
 * time range and pickup and drop-off zone lists, and Apply copies them into the fields each
 * bidding-ids request reads. The bidding tab is shown only when the prebooking-bid feature is on
 * and the driver's status allows bidding, and this is rechecked on every status change.
 */
package com.ralvirex.driverapp.fragment.prebooking;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.PrebookingsRecyclerAdapter;
import com.ralvirex.driverapp.adapter.ZonesMultiSelectAdapter;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.controllers.FeatureController;
import com.ralvirex.driverapp.controllers.JobPreviewController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.TimedRalvirexZone;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.interfaces.ContextProvider;
import com.ralvirex.driverapp.interfaces.DialogClickHandling;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverapp.viewmodel.PrebookingsViewModel;
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider;
import com.ralvirex.driverservice.RalvirexStatus;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.google.android.material.tabs.TabLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This fragment shows assigned jobs and slide to bid pre-booking jobs
 */

public class PrebookingsFragment extends BaseFragment
        implements OnBackPressedListener,
        TabLayout.OnTabSelectedListener,
        JobPreviewController.Listener,
        PrebookingsRecyclerAdapter.PrebookingsListeners,
        ZonesMultiSelectAdapter.ItemSelectedListener,
        View.OnClickListener,
        PreBookingBidController.Listener,
        StatusController.Listener,
        RetryProvider,
        ContextProvider {

    /**
     * Argument key. When it is true, checkShowPrebookingBids opens the bidding tab once and then
     * removes the key, so later calls fall back to the tab remembered by the view model.
     */
    public static final String START_PAGE_BIDDING = "start_page";

    private View rootView;
    private View title;
    private ContentLoadingProgressBar loading;
    private SwipeRefreshLayout refresher;
    /**
     * Empty-state views. When the adapter has no data, updateUI shows the one that matches the tab
     * and hides the other.
     */
    private View prebookingsNoEntriesAssigned, prebookingsNoEntriesBidding;
    private RecyclerView prebookingsRecyclerView;

    private View filterButton;
    private View filterCountContainer;
    private TextView filterCount;

    private View filterContainer;
    private TextView filterTitle;
    private View filterMainContent;
    private TextView filterSelectTime;
    /**
     * The date and time pickers are chained. Picking a date opens the time picker, and cancelling
     * the time picker reopens the date picker.
     */
    private DatePickerDialog filterDateDialog;
    private TimePickerDialog filterTimeDialog;

    private View filterTimeContent;
    private TextView filterFromText, filterToText;

    private RecyclerView filterZoneList;
    private TextView filterSelectPickupZone, filterSelectDropOffZone;
    /**
     * Applied time bounds passed to getBiddableJobs. Null means that side of the range is open.
     */
    Calendar filterFrom, filterTo;
    /**
     * Staged bounds edited by the pickers. Apply copies clones of them into filterFrom/filterTo,
     * Clear nulls them, and cancelling the date picker nulls the one being edited.
     */
    Calendar filterTmpFrom, filterTmpTo;
    /**
     * Applied zone id lists. In the summary text and badge count, null and empty both mean any
     * zone. Only null is sent as null to the request; an empty list becomes an empty array.
     */
    ArrayList<Short> filterPickupZones;
    ArrayList<Short> filterDropOffZones;
    /**
     * Tells the picker callbacks and the date cancel listener which bound is being edited: false
     * for from, true for to.
     */
    private boolean isFilterToSelected;
    /**
     * Number of filter groups that hold a value (time range, pickup zones, drop-off zones), so 0
     * to 3. It drives the badge over the filter button on the bidding tab.
     */
    private byte activeFiltersCount;
    private View filterFunctionalityContainer;
    /**
     * Tells Apply, Clear and the summary label whether the open zone screen edits the drop-off
     * list (true) or the pickup list (false).
     */
    private boolean isFilterDropOff;

    private TabLayout tabManager;

    private PrebookingsViewModel viewModel;

    private PrebookingsRecyclerAdapter adapter;

    private DatePickerDialog.OnDateSetListener onFilterDateSelected;
    private TimePickerDialog.OnTimeSetListener onFilterTimeSelected;

    /**
     * Holds forceRefresh for the delayed getAssignedJobs runnable. The runnable is a single final
     * instance and takes no arguments.
     */
    private boolean forceRefreshForAssignedJobs;

    /**
     * Set to true by notifyNewPreAllocatedJob. While true, refresh and onResume on tab 0 take the
     * forced path, which also clears the job preview cache.
     */
    private boolean hasNewAssigned = false;
    /**
     * Starts true, so the first refresh or resume on the bidding tab fetches bidding ids.
     * notifyNewPreBookingBiddingJob sets it again.
     */
    private boolean hasNewBiddings = true;

    /**
     * Passes only true values of the controller's new-prebooking flag on to
     * backgroundNotifyNewPreBiddingJob; false values are ignored.
     */
    private Observer<Boolean> newPrebookingJobObs = available -> {
        if (available) {
            PreBookingBidController.getInstance().backgroundNotifyNewPreBiddingJob();
        }
    };

    public static Fragment newInstance() {
        return new PrebookingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view model is scoped to the fragment, not to its view, so the selected tab and job
        // lists outlive a recreated view. Registering it as a lifecycle observer lets it react to
        // the fragment's lifecycle events.
        viewModel = new ViewModelProvider(this).get(PrebookingsViewModel.class);
        viewModel.setContextProvider(this);
        viewModel.setRetryProvider(this);
        getLifecycle().addObserver(viewModel);

        rootView = inflater.inflate(R.layout.fragment_prebookings, container, false);
        title = rootView.findViewById(R.id.title_container);
        loading = rootView.findViewById(R.id.loading);

        View navigateBack = rootView.findViewById(R.id.navigate_back);
        navigateBack.setOnClickListener(this);

        refresher = rootView.findViewById(R.id.refresher);
        // On tab 0, a pending new-assigned notice goes through getAssignedJobs(false, true), which
        // clears the preview cache and forces a reload. Otherwise a plain assigned request is
        // made. On tab 1, bidding ids are requested with force only when hasNewBiddings is set;
        // otherwise nothing is requested.
        refresher.setOnRefreshListener(() -> {
            if (viewModel.getSelectedTab() == 0) {
                if (hasNewAssigned) {
                    getAssignedJobs(false, true);
                } else {
                    viewModel.getAssignedJobs(true, false);
                }
            } else {
                if (hasNewBiddings) {
                    getBiddableJobs(true);
                }
            }
        });
        prebookingsNoEntriesAssigned = rootView.findViewById(R.id.prebookings_no_entries_assigned);
        prebookingsNoEntriesBidding = rootView.findViewById(R.id.prebookings_no_entries_bidding);

        prebookingsRecyclerView = rootView.findViewById(R.id.prebookings_recycler_view);
        // The column count comes from an integer resource, so it can differ per screen
        // configuration.
        prebookingsRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), getResources().getInteger(R.integer.columns)));
        // The adapter lives in a fragment field, so a recreated view reuses the existing adapter
        // and its data.
        if (adapter == null) {
            adapter = new PrebookingsRecyclerAdapter(requireContext(), this);
        }
        prebookingsRecyclerView.setAdapter(adapter);

        filterCountContainer = rootView.findViewById(R.id.bidding_filter_count_container);
        filterCount = rootView.findViewById(R.id.bidding_filter_count);

        filterButton = rootView.findViewById(R.id.bidding_filter);
        filterButton.setOnClickListener(this);

        filterContainer = rootView.findViewById(R.id.filter_container);
        filterTitle = rootView.findViewById(R.id.filter_title);
        filterTitle.setOnClickListener(this);

        View filterClose = rootView.findViewById(R.id.filter_close);
        filterClose.setOnClickListener(this);

        filterMainContent = rootView.findViewById(R.id.filter_main_content);

        filterSelectTime = rootView.findViewById(R.id.filter_select_time);
        filterSelectTime.setOnClickListener(this);

        filterSelectPickupZone = rootView.findViewById(R.id.filter_select_zone_pickup);
        filterSelectPickupZone.setOnClickListener(this);

        filterSelectDropOffZone = rootView.findViewById(R.id.filter_select_zone_dropoff);
        filterSelectDropOffZone.setOnClickListener(this);

        /// Time
        filterTimeContent = rootView.findViewById(R.id.filter_time_content);

        filterDateDialog = new DatePickerDialog();
        // Writes year, month and day into the staged calendar picked by isFilterToSelected, then
        // shows the time picker. onClick has already initialised the time picker with
        // onFilterTimeSelected and the staged time.
        onFilterDateSelected = (view, year, month, dayOfMonth) -> {
            final Calendar c = !isFilterToSelected ? filterTmpFrom : filterTmpTo;
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            filterTimeDialog.show(requireActivity().getSupportFragmentManager(), TimePickerDialog.class.getName());
        };
        // The pickers use the dark theme only when the default night mode is exactly
        // MODE_NIGHT_YES. The accent is R.color.accent in that case and R.color.primary otherwise.
        boolean isDarkMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
        int accentColor = getResources().getColor(R.color.primary, requireContext().getTheme());
        if (isDarkMode) {
            accentColor = getResources().getColor(R.color.accent, requireContext().getTheme());
        }
        filterDateDialog.setThemeDark(isDarkMode);
        filterDateDialog.setAccentColor(accentColor);
        // Cancelling the date picker drops the staged value for the side being edited. The next
        // open then starts again from the applied value, or from now.
        filterDateDialog.setOnCancelListener(dialog -> {
            if (!isFilterToSelected) {
                filterTmpFrom = null;
            } else {
                filterTmpTo = null;
            }
        });

        filterTimeDialog = new TimePickerDialog();
        filterTimeDialog.setThemeDark(isDarkMode);
        filterTimeDialog.setAccentColor(accentColor);
        // Completes the staged calendar with hour, minute and second, then shows it in the from or
        // to text as a bold long date followed by a short time. Nothing is applied until Apply is
        // pressed.
        onFilterTimeSelected = (dialog, hourOfDay, minute, second) -> {
            final Calendar c;
            TextView filterDateTextView;
            if (!isFilterToSelected) {
                c = filterTmpFrom;
                filterDateTextView = filterFromText;
            } else {
                c = filterTmpTo;
                filterDateTextView = filterToText;
            }
            c.set(Calendar.HOUR_OF_DAY, hourOfDay);
            c.set(Calendar.MINUTE, minute);
            c.set(Calendar.SECOND, second);

            filterDateTextView.setText(Html.fromHtml("<b>" + String.format("%s",
                    DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(c.getTime())) + "</b>"));
            filterDateTextView.append(String.format(" %s",
                    DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(c.getTime())));
        };
        // Cancelling the time picker goes back to the date picker, initialised with the same
        // staged calendar, so the date already picked is kept.
        filterTimeDialog.setOnCancelListener(dialog -> {
            filterDateDialog.initialize(onFilterDateSelected, !isFilterToSelected ? filterTmpFrom : filterTmpTo);
            filterDateDialog.show(requireActivity().getSupportFragmentManager(), DatePickerDialog.class.getName());
        });

        View filterFromContainer = rootView.findViewById(R.id.filter_from_container);
        filterFromContainer.setOnClickListener(this);
        filterFromText = rootView.findViewById(R.id.filter_from_text);

        View filterToContainer = rootView.findViewById(R.id.filter_to_container);
        filterToContainer.setOnClickListener(this);
        filterToText = rootView.findViewById(R.id.filter_to_text);

        filterZoneList = rootView.findViewById(R.id.filter_zone_recycler_view);
        filterZoneList.setLayoutManager(new LinearLayoutManager(getContext()));
        // The zone adapter reports each selection toggle through onZoneSelected.
        filterZoneList.setAdapter(new ZonesMultiSelectAdapter(getContext(), this));

        filterFunctionalityContainer = rootView.findViewById(R.id.filter_functionality_container);

        View filterClear = rootView.findViewById(R.id.filter_clear);
        filterClear.setOnClickListener(this);

        View filterApply = rootView.findViewById(R.id.filter_apply);
        filterApply.setOnClickListener(this);

        // This must run after rootView and viewModel are set. Selecting a tab here can fire
        // onTabSelected, whose updateUI returns early while the fragment is not resumed. onResume
        // later redraws.
        checkShowPrebookingBids();
        // Removed again in onDestroy.
        getChildFragmentManager().addOnBackStackChangedListener(onBackStackChangedListener);
        setupObserver();

        return rootView;
    }

    private void setupObserver() {
        // All observers are bound to the view lifecycle owner, so they stop with the view and are
        // added again with a recreated view.
        PreBookingBidController.getInstance().getNewPreBookingAvailable()
                .observe(getViewLifecycleOwner(), newPrebookingJobObs);

        viewModel.getOnUpdateUI().observe(getViewLifecycleOwner(), false, unused -> updateUI());

        viewModel.getOnAssignedJobsUpdated().observe(getViewLifecycleOwner(), false, unused -> {
            updateJobs();
            updateUI();
        });

        // Receiving the ids is enough to stop the spinner. The job rows arrive later through
        // getOnBiddingJobsUpdated.
        viewModel.getOnBiddingJobsIdsUpdated().observe(getViewLifecycleOwner(), false, unused -> {
            // bidding ids received - stop the refresh
            refresher.setRefreshing(false);
            updateUI();
        });

        // fetch finished -> update UI
        viewModel.getOnBiddingJobsUpdated().observe(getViewLifecycleOwner(), false, unused -> {
            updateJobs();
            updateUI();
        });

        viewModel.getOnSetRefreshing().observe(getViewLifecycleOwner(), false, isRefreshing -> {
            refresher.setRefreshing(isRefreshing);
        });

        viewModel.getOnShowLoading().observe(getViewLifecycleOwner(), show -> {
            if (loading != null) {
                if (show) {
                    loading.show();
                } else {
                    loading.hide();
                }
            }
        });

        // The error carries a message resource and an optional booking id. With an id, a
        // yes/cancel dialog is shown, and yes repeats the bid through dialogClickForOverride.
        // Without an id, a dialog with only a close action is shown.
        viewModel.getOnBidError().observe(getViewLifecycleOwner(), true, result -> {
            final int errorMsg = result.getFirst();
            DialogClickHandling dialogClick = null;
            if (result.getSecond() != null) {
                dialogClick = dialogClickForOverride(result.getSecond());
            }
            if (dialogClick != null) {
                ((MainActivity) getActivity()).showCustomMessageCloseDialog(R.string.error, errorMsg, R.string.yes, R.string.cancel, dialogClick);
            } else {
                ((MainActivity) getActivity()).showCustomMessageCloseDialog(R.string.error, errorMsg, null);
            }

        });

    }


    /**
     * Rechecks driver status when the last fragment in the child fragment manager is a
     * PrebookingsFragment after a back stack change.
     */
    FragmentManager.OnBackStackChangedListener onBackStackChangedListener = () -> {
        List<Fragment> backTracks = getChildFragmentManager().getFragments();
        if (!backTracks.isEmpty() && (backTracks.get(backTracks.size() - 1) instanceof PrebookingsFragment)) {
            checkForStatusChanges();
        }
    };

    /**
     * The positive button repeats the bid for the same booking with the second argument set to
     * true. The negative button does nothing here.
     */
    private DialogClickHandling dialogClickForOverride(long bookingId) {
        return new DialogClickHandling() {
            @Override
            public void onPositiveClick(MaterialDialog dialog) {
                viewModel.bid(bookingId, true);
            }

            @Override
            public void onNegativeClick(MaterialDialog dialog) {

            }
        };
    }

    /**
     * The tab bar is shown when the prebooking-bid feature is enabled and the driver is either not
     * busy or busy with the bid-busy driver setting on. For example, busy with isBidBusy false
     * hides the bar, removes the tab listener, forces tab 0 and redraws for tab 0.
     */
    private void checkShowPrebookingBids() {
        View tabManagerContainer = rootView.findViewById(R.id.tab_container);
        tabManager = rootView.findViewById(R.id.tab_manager);

        boolean isEnableForCurrentStatus = StatusController.isBusy() && ApiConfiguration.getDriverSettings().isBidBusy();

        if ((FeatureController.Settings.PREBOOKING_BID.isEnabled()) && ((!StatusController.isBusy()) || isEnableForCurrentStatus)) {
            tabManagerContainer.setVisibility(View.VISIBLE);
            tabManager.addOnTabSelectedListener(this);
            // Opening straight on bidding also requests assigned jobs at once, with no delay and
            // no force, so the assigned count is filled too.
            if ((getArguments() != null) && (getArguments().getBoolean(START_PAGE_BIDDING))) {
                this.getAssignedJobs(false, false);
                tabManager.getTabAt(1).select();
                getArguments().remove(START_PAGE_BIDDING);
            } else {
                // A selected tab of -1 in the view model means none was chosen yet, so tab 0 is
                // used.
                tabManager.getTabAt(viewModel.getSelectedTab() != -1 ? viewModel.getSelectedTab() : 0).select();
            }
        } else {
            tabManagerContainer.setVisibility(View.GONE);
            tabManager.removeOnTabSelectedListener(this);
            viewModel.setSelectedTab(0);
            updateUI(viewModel.getSelectedTab());
        }
    }

    @Override
    public void onMeterVisible(int left, int top, int right, int bottom) {
        // The left, right and bottom insets are added to the title's current padding. The top
        // padding is replaced by the top inset plus 30 dp.
        title.setPadding(title.getPaddingLeft() + left, top + (int) UtilMethods.getDPToPixels(30), title.getPaddingRight() + right, title.getPaddingBottom() + bottom);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) requireActivity()).addFragmentBackListener(NavigationViewModel.FragmentDetail.PREBOOKINGS_DETAIL, this);
        JobPreviewController.attach(this);
        PreBookingBidController.getInstance().attach(this);
        // Shows the spinner again when both requests are still in flight on return, for example
        // ones started before a pause.
        if (viewModel.areBiddingAndAssignedRequestsActive()) {
            refresher.setRefreshing(true);
            updateUI();
        }
        // On the assigned tab, a pending new-assigned notice takes the forced, cache-clearing
        // path. Otherwise both lists are loaded, so the bidding tab count is filled as well.
        if (viewModel.getSelectedTab() == 0) {
            //When Assigned Tab and notified new assigned --> get newest assigned jobs
            if (hasNewAssigned) {
                this.getAssignedJobs(false, true);
            } else {
                refresher.setRefreshing(true);
                viewModel.getAssignedJobs(true, false);
                //User is in Assigned jobs tab but bidding has data as well
                getBiddableJobs(false);
            }
        } else {
            // The bidding tab refetches only when new biddings were flagged, but it redraws either
            // way.
            if (hasNewBiddings) {
                getBiddableJobs(false);
            }
            updateUI();
        }
        // Clears the bidding and job preview notifications, since the driver is now looking at the
        // list.
        PreBookingBidController.getInstance().clearJobBiddingNotifications();
        ((MainActivity) requireActivity()).getMainApplication().getService().clearJobPreviewNotifications();
        StatusController.attach(this);
        // The status check runs on every resume, after StatusController is attached.
        this.checkForStatusChanges();
    }

    @Override
    public void onPause() {
        // Stops the spinner and cancels any pending delayed assigned-jobs request, so it cannot
        // run while the fragment is paused.
        this.refresher.setRefreshing(false);
        super.onPause();
        ((MainActivity) requireActivity()).removeFragmentBackListener(NavigationViewModel.FragmentDetail.PREBOOKINGS_DETAIL);
        JobPreviewController.remove(this);
        PreBookingBidController.getInstance().remove(this);
        StatusController.remove(this);
        handler.removeCallbacks(getAssignedJobs);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getChildFragmentManager().removeOnBackStackChangedListener(onBackStackChangedListener);
    }

    public void checkForStatusChanges() {
        viewModel.checkForStatusChanges();
    }

    @Override
    public boolean onBackPressed() {
        //show the bottom tool bar
        ((MainActivity) requireActivity()).getSupportToolBar().show();
        return false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Stores the tab in the view model, stops the spinner, collapses the filter panel and
        // redraws for the new position. Reselecting a tab does the same but leaves the filter
        // panel as it is.
        viewModel.setSelectedTab(tab.getPosition());
        refresher.setRefreshing(false);
        closeExpandedFilters();
        updateUI(viewModel.getSelectedTab());
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        viewModel.setSelectedTab(tab.getPosition());
        refresher.setRefreshing(false);
        updateUI(viewModel.getSelectedTab());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.navigate_back) {
            requireActivity().onBackPressed();
        } else if (v.getId() == R.id.bidding_filter) {
            // open the filters
            filterContainer.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.filter_select_time) {
            // Time screen: grows the panel and swaps in the time content. It shows the applied
            // bounds as a long date with a short time, or "not set" when a bound is null.
            expandFilters();

            filterMainContent.setVisibility(View.GONE);
            filterTimeContent.setVisibility(View.VISIBLE);

            filterTitle.setText(R.string.prebookings_bidding_filter_main_time);

            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
            filterFromText.setText(filterFrom != null ? format.format(filterFrom.getTime()) : getString(R.string.not_set));
            filterToText.setText(filterTo != null ? format.format(filterTo.getTime()) : getString(R.string.not_set));
            filterFunctionalityContainer.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.filter_from_container || v.getId() == R.id.filter_to_container) {
            // The staged calendar is created only when missing, from a clone of the applied value
            // so edits leave it untouched, or from now. The earliest pickable date for from is
            // now. For to, it is the staged or applied from when a from is applied, otherwise now.
            // Example: no applied from but a staged from exists, so the minimum is still now.
            expandFilters();

            Calendar currentCal;
            Calendar minCal;
            if (v.getId() != R.id.filter_to_container) {
                isFilterToSelected = false;
                if (filterTmpFrom == null) {
                    filterTmpFrom = filterFrom != null ? (Calendar) filterFrom.clone() : Calendar.getInstance();
                }
                currentCal = filterTmpFrom;
                minCal = Calendar.getInstance();
            } else {
                isFilterToSelected = true;
                if (filterTmpTo == null) {
                    filterTmpTo = filterTo != null ? (Calendar) filterTo.clone() : Calendar.getInstance();
                }
                currentCal = filterTmpTo;
                minCal = filterFrom != null ? (filterTmpFrom != null ? filterTmpFrom : filterFrom) : Calendar.getInstance();
            }

            filterDateDialog.setMinDate(minCal);
            filterDateDialog.initialize(onFilterDateSelected, currentCal);
            filterDateDialog.show(requireActivity().getSupportFragmentManager(), DatePickerDialog.class.getName());

            // The time picker is prepared here, with the staged time and the system 24-hour
            // setting, before the date callback shows it.
            filterTimeDialog.initialize(onFilterTimeSelected, currentCal.get(Calendar.HOUR_OF_DAY), currentCal.get(Calendar.MINUTE), currentCal.get(Calendar.SECOND), android.text.format.DateFormat.is24HourFormat(getContext()));
        } else if (v.getId() == R.id.filter_select_zone_pickup) {
            // Pickup zone screen. The title reads as one zone for a single selection, and
            // otherwise shows the count, using 0 when the list is null.
            expandFilters();

            isFilterDropOff = false;
            filterMainContent.setVisibility(View.GONE);
            filterTimeContent.setVisibility(View.GONE);

            ArrayList<Short> corespondingZones = null;
            if (v.getId() == R.id.filter_select_zone_dropoff) {
                corespondingZones = filterDropOffZones;
                isFilterDropOff = true;
            } else {
                corespondingZones = filterPickupZones;
            }
            filterTitle.setText(corespondingZones != null && corespondingZones.size() == 1 ? getString(R.string.prebookings_zone_selected_one)
                    : getString(R.string.prebookings_zone_selected_multiple, corespondingZones != null ? corespondingZones.size() : 0));

            filterZoneList.setVisibility(View.VISIBLE);
            ((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).setSelectedZones(corespondingZones);
            filterZoneList.scrollToPosition(0);
            filterFunctionalityContainer.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.filter_select_zone_dropoff) {
            // Drop-off zone screen. It works like the pickup branch but marks isFilterDropOff, so
            // Apply, Clear and the summary target the drop-off list.
            expandFilters();

            filterMainContent.setVisibility(View.GONE);
            filterTimeContent.setVisibility(View.GONE);

            ArrayList<Short> corespondingZones = null;
            if (v.getId() == R.id.filter_select_zone_dropoff) {
                corespondingZones = filterDropOffZones;
                isFilterDropOff = true;
            } else {
                corespondingZones = filterPickupZones;
            }
            filterTitle.setText(corespondingZones != null && corespondingZones.size() == 1 ? getString(R.string.prebookings_zone_selected_one)
                    : getString(R.string.prebookings_zone_selected_multiple, corespondingZones != null ? corespondingZones.size() : 0));

            filterZoneList.setVisibility(View.VISIBLE);
            ((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).setSelectedZones(corespondingZones);
            filterZoneList.scrollToPosition(0);
            filterFunctionalityContainer.setVisibility(View.VISIBLE);
        } else if (v.getId() == R.id.filter_clear) {
            // Clear acts on the open screen right away, without waiting for Apply. On the time
            // screen it clears both staged and applied bounds. On a zone screen it empties the
            // adapter selection and nulls the applied list of the edited side.
            if (filterTimeContent.getVisibility() == View.VISIBLE) {
                filterTmpFrom = null;
                filterFrom = null;
                filterFromText.setText(R.string.not_set);

                filterTmpTo = null;
                filterTo = null;
                filterToText.setText(R.string.not_set);
            } else {
                filterTitle.setText(getString(R.string.prebookings_zone_selected_multiple, 0));
                ((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).clearSelectedZones();
                filterZoneList.scrollToPosition(0);
                if (!isFilterDropOff) {
                    filterPickupZones = null;
                } else {
                    filterDropOffZones = null;
                }
            }
        } else if (v.getId() == R.id.filter_apply) {
            // Apply copies clones of the staged bounds, or a new list built from the adapter's
            // selection, into the applied fields. Then the panel closes and onCloseFilters
            // refreshes the bidding ids.
            if (filterTimeContent.getVisibility() == View.VISIBLE) {
                filterFrom = filterTmpFrom != null ? (Calendar) filterTmpFrom.clone() : null;
                filterTo = filterTmpTo != null ? (Calendar) filterTmpTo.clone() : null;
            } else {
                if (!isFilterDropOff) {
                    filterPickupZones = new ArrayList<>(((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).getSelectedZones());
                } else {
                    filterDropOffZones = new ArrayList<>(((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).getSelectedZones());
                }
            }
            closeExpandedFilters();
            onCloseFilters();
        } else if (v.getId() == R.id.filter_close) {
            // Close skips the copy. Staged time values stay for the next open, while the zone
            // selection is cleared in onCloseFilters.
            closeExpandedFilters();
            onCloseFilters();
        }
    }

    /**
     * When a time or zone screen is open, its summary label is updated and the panel returns to
     * the main screen. When the main screen is open, the badge is recomputed and the panel is
     * hidden. In every case the spinner starts, bidding ids are requested again with the applied
     * filters, and the panel is reset to the main screen.
     */
    private void onCloseFilters() {
        if (filterTimeContent.getVisibility() == View.VISIBLE || filterZoneList.getVisibility() == View.VISIBLE) {
            filterFunctionalityContainer.setVisibility(View.GONE);
            if (filterTimeContent.getVisibility() == View.VISIBLE) {
                // The label shows "any time" only when both bounds are null, and "custom"
                // otherwise.
                filterSelectTime.setText(filterFrom == null && filterTo == null ? R.string.prebookings_bidding_filter_any_time : R.string.custom);
            } else if (filterZoneList.getVisibility() == View.VISIBLE) {
                ArrayList<Short> correspondingZones;
                if (!isFilterDropOff) {
                    correspondingZones = filterPickupZones;
                } else {
                    correspondingZones = filterDropOffZones;
                }

                // Builds the zone summary. Null or empty gives "any zone" and one id gives that
                // zone's name. More ids are sorted ascending, then the lowest id's name is
                // followed by " + n" and the singular or plural word. Example: [7, 3, 5] sorts to
                // [3, 5, 7] and gives the name of zone 3 + " + 2 " plus the plural. If no known
                // zone matches an id, no name is added.
                StringBuilder filterText = new StringBuilder();
                if (correspondingZones != null) {
                    if (correspondingZones.size() == 0) {
                        filterText = new StringBuilder(getString(R.string.prebookings_bidding_filter_any_zone));
                    } else if (correspondingZones.size() == 1) {
                        for (TimedRalvirexZone otherZone : ZonesController.getZones()) {
                            if (otherZone.getZone().ZoneId == correspondingZones.get(0)) {
                                filterText.append(otherZone.getZone().Name);
                            }
                        }
                    } else {
                        correspondingZones.size();
                        // The sort reorders the applied list in place. The Short values unbox to
                        // int, so the subtraction cannot overflow.
                        Collections.sort(correspondingZones, (first, second) -> first - second);
                        for (TimedRalvirexZone otherZone : ZonesController.getZones()) {
                            if (otherZone.getZone().ZoneId == correspondingZones.get(0)) {
                                filterText.append(otherZone.getZone().Name);
                            }
                        }
                        filterText.append(" + ").append(correspondingZones.size() - 1).append(" ")
                                .append(correspondingZones.size() - 1 == 1 ? getString(R.string.prebooking_other_selected_zone)
                                        : getString(R.string.prebooking_other_selected_zones));
                    }
                } else {
                    filterText = new StringBuilder(getString(R.string.prebookings_bidding_filter_any_zone));
                }

                if (!isFilterDropOff) {
                    filterSelectPickupZone.setText(filterText.toString());
                } else {
                    filterSelectDropOffZone.setText(filterText.toString());
                }
                ((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).clearSelectedZones();
            }
        } else if (filterMainContent.getVisibility() == View.VISIBLE) {
            // Example: a from bound set, pickup [4] and an empty drop-off list give 1 + 1 + 0 = 2
            // on the badge.
            activeFiltersCount = 0;
            if (filterFrom != null || filterTo != null) {
                activeFiltersCount++;
            }
            activeFiltersCount = (byte) (activeFiltersCount + (filterPickupZones != null && !filterPickupZones.isEmpty() ? 1 : 0));
            activeFiltersCount = (byte) (activeFiltersCount + (filterDropOffZones != null && !filterDropOffZones.isEmpty() ? 1 : 0));
            if (activeFiltersCount > 0) {
                // show icon with number
                filterCountContainer.setVisibility(View.VISIBLE);
                filterCount.setText(String.valueOf(activeFiltersCount));
            } else {
                filterCountContainer.setVisibility(View.GONE);
            }
            filterContainer.setVisibility(View.GONE);
        }
        refresher.setRefreshing(true);
        updateUI();
        getBiddableJobs(false);
        filterTitle.setText(R.string.prebookings_bidding_filter_title);
        filterMainContent.setVisibility(View.VISIBLE);
        filterTimeContent.setVisibility(View.GONE);
        filterZoneList.setVisibility(View.GONE);
        filterFunctionalityContainer.setVisibility(View.GONE);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. It
     * is used only for the assigned-jobs runnable.
     */
    Handler handler = new Handler();

    /**
     * Starts the spinner and redraws first. The request then runs after 3000 ms when withDelay is
     * set, otherwise on the next loop pass.
     */
    public void getAssignedJobs(boolean withDelay, boolean forceRefresh) {
        refresher.setRefreshing(true);
        updateUI();
        this.forceRefreshForAssignedJobs = forceRefresh;
        handler.postDelayed(getAssignedJobs, withDelay ? 3000L : 0L);
    }

    private final Runnable getAssignedJobs = new Runnable() {
        @Override
        public void run() {
            // Clears the job preview cache before the request, so the reload is not served from
            // stale preview data.
            DataStore.invalidateJobPreviewCache();
            viewModel.getAssignedJobs(true, forceRefreshForAssignedJobs);
        }
    };

    /**
     * Sends the applied zone lists as arrays (null stays null) and the applied time bounds.
     * Filters therefore take effect only after Apply.
     */
    private void getBiddableJobs(boolean isForce) {
        viewModel.getBiddingJobsIds(
                filterPickupZones != null ? filterPickupZones.toArray(new Short[0]) : null,
                filterDropOffZones != null ? filterDropOffZones.toArray(new Short[0]) : null,
                filterFrom,
                filterTo,
                true,
                isForce
        );
    }

    @Override
    public void notifyNewPreAllocatedJob() {
        hasNewAssigned = true;
        viewModel.getAssignedJobs(true, true);
    }

    @Override
    public void notifyNewPreBookingBiddingJob(boolean isNewlyQueued) {
        hasNewBiddings = true;
        getBiddableJobs(false);
        updateUI();
    }

    private void updateUI() {
        updateUI(-1);
    }

    /**
     * Does nothing unless the fragment is resumed. A position of -1 means the tab currently
     * selected in the tab bar. It sets filter button and badge visibility (bidding tab only),
     * bidding tab enablement, adapter data, penalty state, tab counts and empty views.
     */
    private void updateUI(int tabPosition) {
        if (!isResumed()) {
            return;
        }
        if (tabPosition == -1) {
            tabPosition = tabManager.getSelectedTabPosition();
        }
        // show filter only if needed
        filterButton.setVisibility(tabPosition == 1 ? View.VISIBLE : View.GONE);
        if (activeFiltersCount > 0) {
            filterCountContainer.setVisibility(tabPosition == 1 ? View.VISIBLE : View.GONE);
        } else {
            filterCountContainer.setVisibility(View.GONE);
        }

        TabLayout.Tab bidding = tabManager.getTabAt(1);
        boolean isEnableForCurrentStatus = StatusController.isBusy() && ApiConfiguration.getDriverSettings().isBidBusy();

        // The bidding tab is disabled only when the driver is busy and the bid-busy setting is
        // off. Examples: not busy gives true, and busy with bid-busy on gives true.
        boolean enableTab = !(StatusController.isBusy() && !ApiConfiguration.getDriverSettings().isBidBusy());

        if (isEnableForCurrentStatus && StatusController.isBusy()) {
            enableTab = true;
        }

        if (bidding != null) {
            bidding.view.setEnabled(enableTab);
            bidding.view.setClickable(enableTab);
            bidding.view.setAlpha(enableTab ? 1f : 0.5f);
        }

        // The adapter data follows the view model's selected tab. On the bidding tab, rows are
        // enabled only when there is no bidding penalty and the tab is enabled.
        if (viewModel.getSelectedTab() == 0) {
            adapter.setAssignedData(viewModel.getAssignedJobsList());
        } else {
            adapter.setBiddingData(viewModel.getBiddingJobsList());

            final RalvirexStatus driverStatus = StatusController.getStatus();
            if (!viewModel.isOnBiddingPenalty() && enableTab) {
                adapter.enableAll();
            } else {
                adapter.disableAll();
            }
            // A standard penalty is passed to the adapter with the remaining time taken from the
            // driver status; otherwise the adapter is told the penalty is over.
            if (isOnNormalPenalty()) {
                adapter.onStandardPenalty(driverStatus.PenaltyTimeRemaining);
            } else {
                adapter.onStandardPenaltyOver();
            }
        }

        // When the shown list is empty, that tab's count is forced to 0 and the other tab uses its
        // list size. Example: an empty bidding tab with 3 assigned jobs shows assigned 3, to bid
        // 0, and the bidding empty view.
        if (adapter.getData().isEmpty()) {
            switch (tabPosition) {
                case 0:
                    setTabText(
                            tabManager.getTabAt(0),
                            R.string.prebookings_assigned_to_me_multiple_count,
                            0
                    );
                    setTabText(
                            tabManager.getTabAt(1),
                            R.string.prebookings_to_bid_multiple_count,
                            viewModel.getBiddingJobsList().size()
                    );

                    prebookingsNoEntriesAssigned.setVisibility(View.VISIBLE);
                    prebookingsNoEntriesBidding.setVisibility(View.GONE);
                    break;
                case 1:
                    setTabText(
                            tabManager.getTabAt(0),
                            R.string.prebookings_assigned_to_me_multiple_count,
                            viewModel.getAssignedJobsList().size()
                    );
                    setTabText(
                            tabManager.getTabAt(1),
                            R.string.prebookings_to_bid_multiple_count,
                            0
                    );

                    prebookingsNoEntriesBidding.setVisibility(View.VISIBLE);
                    prebookingsNoEntriesAssigned.setVisibility(View.GONE);
                    break;
            }

            prebookingsRecyclerView.setVisibility(View.GONE);
        } else {
            prebookingsNoEntriesAssigned.setVisibility(View.GONE);
            prebookingsNoEntriesBidding.setVisibility(View.GONE);

            setTabText(
                    tabManager.getTabAt(0),
                    R.string.prebookings_assigned_to_me_multiple_count,
                    viewModel.getAssignedJobsList().size()
            );
            setTabText(
                    tabManager.getTabAt(1),
                    R.string.prebookings_to_bid_multiple_count,
                    viewModel.getBiddingJobsList().size()
            );

            prebookingsRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A standard penalty means a non-zero penalty reason and more than zero time remaining.
     */
    private boolean isOnNormalPenalty() {
        final RalvirexStatus driverStatus = StatusController.getStatus();
        return (driverStatus.PenaltyReason != 0 && driverStatus.PenaltyTimeRemaining > 0);
    }

    /**
     * The tab's view must contain a number_of_entries text view. It gets a normal typeface and the
     * formatted count, while the tab itself gets the label.
     */
    private void setTabText(final TabLayout.Tab tab, final int textResId, final int count) {
        tab.setText(textResId);
        final TextView tabTextView = tab.view.findViewById(R.id.number_of_entries);
        tabTextView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        tabTextView.setText(getString(R.string.prebookings_count, count));
    }

    /**
     * Animates toward three quarters of the screen height, for example 1500 px on a 2000 px
     * screen. Values below the current height are skipped, so the panel only grows.
     */
    private void expandFilters() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int height = metrics.heightPixels;
        final ValueAnimator anim = ValueAnimator.ofInt(height - height / 4);
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = filterContainer.getLayoutParams();
            if (val < layoutParams.height) {
                return;
            }
            layoutParams.height = val;
            filterContainer.setLayoutParams(layoutParams);
        });
        anim.setDuration(500);
        anim.start();
    }

    private void closeExpandedFilters() {
        // Always animates from the current height to 350 dp, whether that shrinks or grows the
        // panel.
        final ValueAnimator anim = ValueAnimator.ofInt(filterContainer.getLayoutParams().height, (int) UtilMethods.getDPToPixels(350));
        anim.addUpdateListener(valueAnimator -> {
            int val = (Integer) valueAnimator.getAnimatedValue();
            ViewGroup.LayoutParams layoutParams = filterContainer.getLayoutParams();
            layoutParams.height = val;
            filterContainer.setLayoutParams(layoutParams);
        });
        anim.setDuration(500);
        anim.start();
    }

    @Override
    public void onZoneSelected(short zoneId, boolean selected) {
        short selectedCount = 0;
        if (((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).getSelectedZones() != null) {
            selectedCount = (short) ((ZonesMultiSelectAdapter) filterZoneList.getAdapter()).getSelectedZones().size();
        }
        filterTitle.setText(selectedCount == 1 ? getString(R.string.prebookings_zone_selected_one)
                : getString(R.string.prebookings_zone_selected_multiple, selectedCount));
    }

    @Override
    public void biddingSwiped(Job job, int state) {
        updateUI();
        if (state == 1) {
            viewModel.bid(job.getBookingID(), false);
        } else {
            viewModel.removeBid(job.getBookingID());
        }
    }

    private void updateJobs() {
        // The spinner stays on only while the relevant requests run. With the bid feature on, that
        // is both lists plus bid status; with it off, the assigned list plus bid status.
        if (FeatureController.Settings.PREBOOKING_BID.isEnabled()) {
            refresher.setRefreshing(viewModel.areBiddingAndAssignedRequestsActive() && viewModel.isBiddingStatusRequestActive());
        } else {
            refresher.setRefreshing(viewModel.isAssignedRequestActive() && viewModel.isBiddingStatusRequestActive());
        }
    }

    /**
     * Starts the spinner, selects tab 1 and requests bidding ids with the applied filters.
     */
    public void switchToBiddingTab() {
        refresher.setRefreshing(true);
        tabManager.getTabAt(1).select();
        getBiddableJobs(false);
    }

    @Override
    public void showPenaltyDialog(boolean isBidding) {
        viewModel.showBiddingPenaltyDialog(getFragmentManager(), isBidding);
    }

    @Override
    public void assignedSelected(Job job, boolean bid) {
        viewModel.assignedSelected(job, bid);
    }

    @Override
    public void onStart() {
        // Sets the status bar color while the fragment is started; onStop sets it back to
        // transparent.
        super.onStart();
        requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.app_background_two_color));
    }

    @Override
    public void onStop() {
        super.onStop();
        requireActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
    }

    // Status has changed
    @Override
    public void onStatusChanged() {
        // Rechecks whether the bidding tab may be shown, then redraws so tab enablement and
        // penalty state follow the new status.
        checkShowPrebookingBids();
        updateUI();
    }

    @Override
    public UUID retry(WebAPIConnection.ResponseObject task) {
        return getBaseActivity().retryDialog(task);
    }

    @Override
    public UUID retry(RalvirexMessenger.ResponseObject task) {
        return getBaseActivity().retryDialog(task);
    }

    @Override
    public void retry(WebAPIConnection.ResponseObject task, UUID serviceId) {
        getBaseActivity().retryDialog(task, serviceId);
    }

    @Override
    public void retry(RalvirexMessenger.ResponseObject task, UUID serviceId) {
        getBaseActivity().retryDialog(task, serviceId);
    }

    @Override
    public void log(String message) {
        MainApplication.log(message);
    }
}
