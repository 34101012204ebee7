/*
 * Shows a scrolling list of zones under a header of sort and filter buttons, plus a slide-up
 * command sheet for one chosen zone offering bid, enquiry, vehicle query and plot actions.
 * onCreateView finds the views and builds the adapter and every listener. onResume attaches those
 * listeners to the controllers and the messenger, restores the saved sort order and filters
 * through doSort, and restarts loading indicators for requests kept in UUIDStore; onPause detaches
 * them and stores the request ids again. A tapped zone goes through openCommands, which fills the
 * sheet either straight from zone data or, for version-three zones, from a cached or freshly
 * requested RalvirexZoneDetail, before setupCommands and commonSetUp build the page legend and
 * command rows. Replies to the sheet's requests come back through doAfter, matched by UUID.
 */
package com.ralvirex.driverapp.contents;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ZoneManagerAdapter;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController;
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel;
import com.ralvirex.driverapp.businesslogic.zones.controllers.BusinessLogicZonesController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.controllers.ZoneDistanceController;
import com.ralvirex.driverapp.controllers.ZoneFilterController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.TimedRalvirexZone;
import com.ralvirex.driverapp.state.StateMain;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.MaterialListItem;
import com.ralvirex.driverapp.util.UUIDStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.MaterialListItemView;
import com.ralvirex.driverapp.view.flowlayout.FlowLayout;
import com.ralvirex.driverapp.workfilters.viewmodels.CapabilitiesViewModelKt;
import com.ralvirex.driverservice.RalvirexZoneDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.koin.java.KoinJavaComponent;

public class ZonesOverlayFragment extends Fragment implements RalvirexMessenger.CommandListener {

    /**
     * Keys under which the four action request UUIDs are kept in UUIDStore, paired with this
     * class, from onPause to the next onResume.
     */
    private static final String UUID_QUERY_ZONE = "uuidQueryZone";
    private static final String UUID_VEHICLE_QUERY = "uuidVehicleQuery";
    private static final String UUID_PLOT = "uuidPlot";
    private static final String UUID_BID = "uuidBid";
    /**
     * True while a zone detail request is in flight. While it is set, the version-three branch of
     * openCommands ignores taps, and the zone and status listeners skip rebuilding the sheet.
     * onPause leaves it set, so onResume sends the request again.
     */
    private boolean loadingBidRequest = false;
    /**
     * Id of the pending zone detail request, matched in doAfter and set back to null there once a
     * reply needs no retry.
     */
    private UUID uuidBidDetailRequest;
    /**
     * Latest detail per zone id. onZoneDetailUpdated fills it and onZoneDetailChanged drops one
     * zone from it, so reopening a cached zone skips the network request.
     */
    private Map<Short, RalvirexZoneDetail> lastZoneDetails = new HashMap<>();
    private boolean commandsOpen;
    /**
     * Zone shown on the sheet, -1 when none. It is saved in the instance state bundle, set by the
     * version-three branch of openCommands and reset by closeCommands.
     */
    private short zoneId;
    private int defaultColor;
    /**
     * Highlight colours indexed by page index, used only by the legend that is not version three.
     */
    private int[] colorsArray;
    private LayoutInflater inflater;
    private View rootView;
    private View header;
    private View pickerViewSheath;
    private View commandsPickerContainer;
    private FlowLayout mFlowCapsLayout;
    private LinearLayout zoneSheetCommands;
    private TextView zoneSheetId;
    private TextView zoneSheetName;
    private TextView zoneSheetDistance;
    private LinearLayout zoneSheetSurge;
    private RecyclerView mRecyclerView;
    private ZoneManagerAdapter mZoneAdapter;
    private ZonesController.ZonesListener mZonesListener;
    private ZoneFilterController.ZoneFilterListener mZoneFilterListener;
    private StatusController.Listener mStatusListener;
    private ZoneDistanceController.Listener listener;
    private UUID uuidBid;
    private UUID uuidQueryZone;
    private UUID uuidVehicleQuery;
    private UUID uuidPlot;
    /**
     * Assigned only in doSort. The filter buttons change mCurrentFilters in place and then pass
     * the same set back to doSort, which persists it.
     */
    private ZoneManagerAdapter.COL_TYPE mCurrentSortOrder;
    private Set<ZoneManagerAdapter.COL_TYPE> mCurrentFilters;
    private TextView tvZoneMngSortName1;
    private TextView tvZoneMngSortDist1;
    private View btnZoneMngBid;
    private View btnZoneMngDist;
    private View btnZoneMngName;
    private View btnZoneMngFuture1;
    private View btnZoneMngFuture2;
    private View btnZoneMngCars;
    private TextView advanced1;
    private TextView advanced2;

    /**
     * Tracks whether the header is shown or moving to shown, so hideLayouts and showLayouts start
     * an animation only when the state really changes.
     */
    private boolean layoutsVisible;

    private boolean isCommandsOpen() {
        return commandsOpen;
    }

    /**
     * Runs when a sheet animation ends. A sheet that is not VISIBLE counts as closed: the sheath
     * is hidden and the header buttons are enabled. While the sheet is visible the sheath covers
     * the list and the buttons are disabled, so sort and filters cannot change under an open
     * sheet.
     */
    private void enableHeading() {
        boolean state = (commandsPickerContainer.getVisibility() != View.VISIBLE);
        pickerViewSheath.setVisibility(state ? View.GONE : View.VISIBLE);
        btnZoneMngDist.setEnabled(state);
        btnZoneMngName.setEnabled(state);
        btnZoneMngBid.setEnabled(state);
        btnZoneMngFuture1.setEnabled(state);
        btnZoneMngFuture2.setEnabled(state);
        btnZoneMngCars.setEnabled(state);
    }

    /**
     * Restores commandsOpen and zoneId, defaulting to false and -1, finds the views, and creates
     * the adapter and listeners. None of the controller listeners is attached here; onResume
     * attaches them. If the sheet was open before recreation, it is reopened for the saved zone
     * before the view is returned.
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @NonNull final ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        if (savedInstanceState != null) {
            commandsOpen = savedInstanceState.getBoolean("commandsOpen", false);
            zoneId = savedInstanceState.getShort("zoneId", (short) -1);
        } else {
            commandsOpen = false;
            zoneId = -1;
        }
        layoutsVisible = true;
        // Colours are read once per view creation; the legend methods index colorsArray and use
        // defaultColor for default or other pages.
        colorsArray = getResources().getIntArray(R.array.cap_highlights);
        defaultColor = ContextCompat.getColor(requireContext(), R.color.default_page);
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_zone_overlay_manager, container, false);

        header = rootView.findViewById(R.id.zoneMngHeadings);
        pickerViewSheath = rootView.findViewById(R.id.pickerViewSheath);
        commandsPickerContainer = rootView.findViewById(R.id.commandsContainerView);
        mFlowCapsLayout = rootView.findViewById(R.id.capsFlowLayout);
        zoneSheetCommands = rootView.findViewById(R.id.llZoneSheetCommands);
        zoneSheetId = rootView.findViewById(R.id.tvZoneSheetZoneId);
        zoneSheetName = rootView.findViewById(R.id.tvZoneSheetZoneName);
        zoneSheetName.setSelected(true);
        zoneSheetDistance = rootView.findViewById(R.id.tvZoneSheetZoneDistance);
        zoneSheetSurge = rootView.findViewById(R.id.surge_layout);
        mRecyclerView = rootView.findViewById(R.id.rvZoneMngZones);

        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(container.getContext()));

        advanced1 = rootView.findViewById(R.id.tvAdvancedTime1);
        // The advance booking times are shown as plain integers in the default locale.
        advanced1.setText(String.format(Locale.getDefault(), "%d", Configuration.advancedBookingTime1));
        advanced2 = rootView.findViewById(R.id.tvAdvancedTime2);
        advanced2.setText(String.format(Locale.getDefault(), "%d", Configuration.advancedBookingTime2));

        TextView distType = rootView.findViewById(R.id.tvDistType);
        distType.setText(UtilMethods.distanceUnitString(LocaleConfig.useMiles));

        btnZoneMngDist = rootView.findViewById(R.id.btnZoneMngDist);
        btnZoneMngName = rootView.findViewById(R.id.btnZoneMngName);
        tvZoneMngSortName1 = rootView.findViewById(R.id.tvZoneMngSortName1);
        tvZoneMngSortDist1 = rootView.findViewById(R.id.tvZoneMngSortDist1);
        btnZoneMngBid = rootView.findViewById(R.id.btnZoneMngBid);
        btnZoneMngFuture1 = rootView.findViewById(R.id.btnZoneMngFuture1);
        btnZoneMngFuture2 = rootView.findViewById(R.id.btnZoneMngFuture2);
        btnZoneMngCars = rootView.findViewById(R.id.btnZoneMngCars);

        // A configured time of 0 hides its filter button. The same zero tests pick the legend text
        // format in both setupCommands methods.
        btnZoneMngFuture1.setVisibility(Configuration.advancedBookingTime1 == 0 ? View.GONE : View.VISIBLE);
        btnZoneMngFuture2.setVisibility(Configuration.advancedBookingTime2 == 0 ? View.GONE : View.VISIBLE);
        btnZoneMngDist.setVisibility(ZoneFilterController.getShowDistance() ? View.VISIBLE : View.GONE);

        // The header is shown at the top or bottom of the list, or when a scroll step moves up by
        // more than 10 pixels, and it is hidden when a step moves down by more than 10. A step of
        // dy = 5 changes nothing, dy = -12 shows it, and dy = 15 hides it unless the list is at an
        // end.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Like the other callbacks in this fragment, this returns at once when
                // UtilMethods.isAfterOnSaveInstanceState is true for the activity.
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return;
                }
                if (isAtTop() || isAtBottom() || dy < -10) {
                    showLayouts();
                } else if (dy > 10) {
                    hideLayouts();
                }

            }

            boolean isAtTop() {
                // The casts rely on the LinearLayoutManager set on mRecyclerView above.
                return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
            }

            boolean isAtBottom() {
                // With an empty adapter the target is -1, which matches RecyclerView.NO_POSITION
                // for an empty list, so an empty list counts as at the bottom and keeps the header
                // shown.
                return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition() == mZoneAdapter.getItemCount() - 1;
            }
        });

        // Tapping the dimmed sheath outside the sheet closes it.
        pickerViewSheath.setOnClickListener(view -> {
            if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                return;
            }
            if (isCommandsOpen()) {
                closeCommands();
            }
        });

        // The adapter reports the tapped zone's id, and openCommands decides how the sheet is
        // filled.
        mZoneAdapter = new ZoneManagerAdapter(ZonesController.getZones(), getContext());
        mZoneAdapter.setListener(s -> {
            if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                return;
            }
            openCommands(s);
        });
        mRecyclerView.setAdapter(mZoneAdapter);

        // onZonesUpdated, like the status listener below, refreshes the adapter and then rebuilds
        // an open sheet: from cached detail for version-three data, or from zone data otherwise.
        mZonesListener = new ZonesController.ZonesListener() {
            @Override
            public void onZonesUpdated() {
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return;
                }
                mZoneAdapter.setZones(ZonesController.getZones());
                if (!isCommandsOpen()) {
                    return;
                }

                if (ZonesController.zoneVersionThree()) {
                    RalvirexZoneDetail ralvirexZoneDetail = lastZoneDetails.get(zoneId);

                    // A request in flight or a missing cache entry leaves the sheet as it is,
                    // because onZoneDetailUpdated will rebuild it.
                    if (loadingBidRequest || ralvirexZoneDetail == null) {
                        return;
                    }
                    setupCommands(ralvirexZoneDetail);
                } else {
                    setupCommands(zoneId);
                }
            }

            @Override
            public void onZoneDetailUpdated(RalvirexZoneDetail ralvirexZoneDetail) {
                // Each arriving detail is cached and rendered, and the sheet is opened if it was
                // closed. zoneId and loadingBidRequest are left as they are here; doAfter clears
                // the loading flag.
                lastZoneDetails.put(ralvirexZoneDetail.ZoneId, ralvirexZoneDetail);
                setupCommands(ralvirexZoneDetail);
                if (!isCommandsOpen()) {
                    openCommandView();
                }
            }

            @Override
            public void onZoneDetailChanged(short zoneId) {
                // The cached detail is discarded. Only when the sheet currently shows that zone is
                // a new detail request sent, with the old loading indicator stopped first so only
                // one stays active.
                lastZoneDetails.remove(zoneId);
                if (isCommandsOpen() && ZonesOverlayFragment.this.zoneId == zoneId) {
                    loadingBidRequest = true;
                    getBaseActivity().stopLoading(uuidBidDetailRequest);
                    uuidBidDetailRequest = RalvirexMessenger.sendDetailBidRequest(zoneId);
                    getBaseActivity().startLoading(uuidBidDetailRequest);
                }
            }

            @Override
            public void notifyNewBids(ArrayList<Integer> zoneIds) {
            } // Do nothing!
        };

        // The distance and name buttons act as a pair: after each tap exactly one is selected, and
        // the down-arrow glyph sits on the selected column. Tapping the already selected distance
        // button switches to name order.
        btnZoneMngDist.setOnClickListener(view -> {
            if (btnZoneMngDist.isSelected()) { // curerntly dist sorted so order name
                btnZoneMngDist.setSelected(false);
                btnZoneMngName.setSelected(true);
                tvZoneMngSortName1.setText(R.string.ic_down_arrow);
                tvZoneMngSortDist1.setText(R.string.empty);
                doSort(ZoneManagerAdapter.COL_TYPE.NAME, mCurrentFilters);
            } else {
                btnZoneMngDist.setSelected(true);
                btnZoneMngName.setSelected(false);
                tvZoneMngSortName1.setText(R.string.empty);
                tvZoneMngSortDist1.setText(R.string.ic_down_arrow);
                doSort(ZoneManagerAdapter.COL_TYPE.DISTANCE, mCurrentFilters);
            }
        });

        // Mirror of the distance button: tapping the selected name button switches to distance
        // order.
        btnZoneMngName.setOnClickListener(view -> {
            if (btnZoneMngName.isSelected()) {
                btnZoneMngDist.setSelected(true);
                btnZoneMngName.setSelected(false);
                tvZoneMngSortName1.setText(R.string.empty);
                tvZoneMngSortDist1.setText(R.string.ic_down_arrow);
                doSort(ZoneManagerAdapter.COL_TYPE.DISTANCE, mCurrentFilters);
            } else {
                btnZoneMngDist.setSelected(false);
                btnZoneMngName.setSelected(true);
                tvZoneMngSortName1.setText(R.string.ic_down_arrow);
                tvZoneMngSortDist1.setText(R.string.empty);
                doSort(ZoneManagerAdapter.COL_TYPE.NAME, mCurrentFilters);
            }
        });

        // Each filter button toggles its COL_TYPE in mCurrentFilters and sorts again, keeping the
        // current order.
        btnZoneMngBid.setOnClickListener(view -> {
            if (btnZoneMngBid.isSelected()) {
                btnZoneMngBid.setSelected(false);
                mCurrentFilters.remove(ZoneManagerAdapter.COL_TYPE.BOOKINGS);
            } else {
                btnZoneMngBid.setSelected(true);
                mCurrentFilters.add(ZoneManagerAdapter.COL_TYPE.BOOKINGS);
            }
            doSort(mCurrentSortOrder, mCurrentFilters);
        });

        btnZoneMngFuture1.setOnClickListener(view -> {
            if (btnZoneMngFuture1.isSelected()) {
                btnZoneMngFuture1.setSelected(false);
                // A filter that is off shows its advance time label in the accent colour and one
                // that is on shows it in white; onResume applies the same colours from the saved
                // filters.
                advanced1.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                mCurrentFilters.remove(ZoneManagerAdapter.COL_TYPE.ADVANCED_1);
            } else {
                btnZoneMngFuture1.setSelected(true);
                advanced1.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mCurrentFilters.add(ZoneManagerAdapter.COL_TYPE.ADVANCED_1);
            }
            doSort(mCurrentSortOrder, mCurrentFilters);
        });

        btnZoneMngFuture2.setOnClickListener(view -> {
            if (btnZoneMngFuture2.isSelected()) {
                btnZoneMngFuture2.setSelected(false);
                advanced2.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                mCurrentFilters.remove(ZoneManagerAdapter.COL_TYPE.ADVANCED_2);
            } else {
                btnZoneMngFuture2.setSelected(true);
                advanced2.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mCurrentFilters.add(ZoneManagerAdapter.COL_TYPE.ADVANCED_2);
            }
            doSort(mCurrentSortOrder, mCurrentFilters);
        });

        btnZoneMngCars.setOnClickListener(view -> {
            if (btnZoneMngCars.isSelected()) {
                btnZoneMngCars.setSelected(false);
                mCurrentFilters.remove(ZoneManagerAdapter.COL_TYPE.VEHICLES);
            } else {
                btnZoneMngCars.setSelected(true);
                mCurrentFilters.add(ZoneManagerAdapter.COL_TYPE.VEHICLES);
            }
            doSort(mCurrentSortOrder, mCurrentFilters);
        });

        // New distances go straight to the adapter; the filter listener below decides whether rows
        // are reordered.
        listener = distances -> {
            if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                return;
            }
            mZoneAdapter.setDistances(distances);
        };

        mZoneFilterListener = new ZoneFilterController.ZoneFilterListener() {
            @Override
            public void onZoneDistanceUpdated() {
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return;
                }
                // Visibility is changed, and the root redrawn, only when it differs from the
                // current setting.
                if (ZoneFilterController.getShowDistance()) {
                    if (btnZoneMngDist.getVisibility() != View.VISIBLE) {
                        btnZoneMngDist.setVisibility(View.VISIBLE);
                        rootView.invalidate();
                    }
                } else {
                    if (btnZoneMngDist.getVisibility() == View.VISIBLE) {
                        btnZoneMngDist.setVisibility(View.GONE);
                        rootView.invalidate();
                    }
                }
                // A DISTANCE order is re-sorted with the new distances. Other orders only need a
                // redraw, because distances do not decide their order.
                if (mCurrentSortOrder.equals(ZoneManagerAdapter.COL_TYPE.DISTANCE)) {
                    doSort(ZoneManagerAdapter.COL_TYPE.DISTANCE, mCurrentFilters);
                } else {
                    mZoneAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onReset() {
                // A reset only redraws the rows and keeps the current order and filters.
                mZoneAdapter.notifyDataSetChanged();
            }
        };

        // After recreation the sheet is reopened before any listener is attached. For
        // version-three data with no cached detail this sends a detail request, and the sheet
        // opens when onZoneDetailUpdated arrives after onResume.
        if (isCommandsOpen()) {
            openCommands(zoneId);
        }

        // Status changes rebuild an open sheet, because bid availability depends on the taxi
        // state, using the same rules as onZonesUpdated.
        mStatusListener = () -> {
            if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                return;
            }
            if (!isCommandsOpen()) {
                return;
            }

            if (ZonesController.zoneVersionThree()) {
                RalvirexZoneDetail ralvirexZoneDetail = lastZoneDetails.get(zoneId);

                if (loadingBidRequest || ralvirexZoneDetail == null) {
                    return;
                }
                setupCommands(ralvirexZoneDetail);
            } else {
                setupCommands(zoneId);
            }
        };

        // Paired with the false call in onDestroyView, so the flag covers the life of this view.
        BusinessLogicZonesController.setViewingZones(true);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        BusinessLogicZonesController.setViewingZones(false);
        // Removes the tap listener so the adapter no longer reaches openCommands once the view is
        // gone.
        mZoneAdapter.setListener(null);
        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Only the open flag and zone id are saved; cached details and request ids are not kept in
        // the bundle.
        super.onSaveInstanceState(outState);
        outState.putBoolean("commandsOpen", commandsOpen);
        outState.putShort("zoneId", zoneId);
    }

    /**
     * Attaches every listener and the messenger, restores the sort and filters saved through
     * SettingsController, collapses the meter padding, and restarts indicators for requests still
     * pending at the last pause.
     */
    @Override
    public void onResume() {
        super.onResume();
        ZonesController.attach(mZonesListener);
        ZoneDistanceController.attach(listener);
        ZoneFilterController.attach(mZoneFilterListener);
        StatusController.attach(mStatusListener);

        RalvirexMessenger.attach(this);

        // With no saved order the list sorts by DISTANCE. valueOf needs the stored text to be an
        // exact constant name, which doSort writes with toString.
        String sort = SettingsController.getBidSortOrder();
        if (sort == null) {
            sort = ZoneManagerAdapter.COL_TYPE.DISTANCE.toString();
        }

        ZoneManagerAdapter.COL_TYPE savedColType = ZoneManagerAdapter.COL_TYPE.valueOf(sort);

        // With no saved filters the set is empty, so all four filter buttons start unselected.
        HashSet<String> savedFilters = (HashSet<String>) SettingsController.getBidFilters();
        if (savedFilters == null) {
            savedFilters = new HashSet<>();
        }

        Set<ZoneManagerAdapter.COL_TYPE> selectedFilters = ZoneManagerAdapter.COL_TYPE.toFilterSet(savedFilters);

        // Any saved order other than DISTANCE is shown and applied as NAME order.
        boolean defaultSortDist = (savedColType == ZoneManagerAdapter.COL_TYPE.DISTANCE);

        btnZoneMngDist.setSelected(defaultSortDist);
        btnZoneMngName.setSelected(!defaultSortDist);
        btnZoneMngBid.setSelected(selectedFilters.contains(ZoneManagerAdapter.COL_TYPE.BOOKINGS));
        btnZoneMngFuture1.setSelected(selectedFilters.contains(ZoneManagerAdapter.COL_TYPE.ADVANCED_1));
        btnZoneMngFuture2.setSelected(selectedFilters.contains(ZoneManagerAdapter.COL_TYPE.ADVANCED_2));
        btnZoneMngCars.setSelected(selectedFilters.contains(ZoneManagerAdapter.COL_TYPE.VEHICLES));

        advanced1.setTextColor(ContextCompat.getColor(getContext(), selectedFilters.contains(ZoneManagerAdapter.COL_TYPE.ADVANCED_1) ? R.color.white : R.color.accent));
        advanced2.setTextColor(ContextCompat.getColor(getContext(), selectedFilters.contains(ZoneManagerAdapter.COL_TYPE.ADVANCED_2) ? R.color.white : R.color.accent));

        if (defaultSortDist) {
            tvZoneMngSortName1.setText(R.string.empty);
            tvZoneMngSortDist1.setText(R.string.ic_down_arrow);
        } else {
            tvZoneMngSortName1.setText(R.string.ic_down_arrow);
            tvZoneMngSortDist1.setText(R.string.empty);
        }

        // doSort also saves the order again and makes selectedFilters the mutable mCurrentFilters
        // used by the filter buttons.
        doSort(defaultSortDist ? ZoneManagerAdapter.COL_TYPE.DISTANCE : ZoneManagerAdapter.COL_TYPE.NAME, selectedFilters);

        // The meter padding view is collapsed to zero height with no padding on each resume.
        View padding = rootView.findViewById(R.id.meter_padding);
        padding.setPadding(0, 0, 0, 0);
        ViewGroup.LayoutParams params = padding.getLayoutParams();
        params.height = 0;
        padding.setLayoutParams(params);

        // A non-null id means that request was still waiting for its reply at the last pause, so
        // its loading indicator is started again.
        uuidBid = UUIDStore.getUUID(this.getClass(), UUID_BID);
        uuidQueryZone = UUIDStore.getUUID(this.getClass(), UUID_QUERY_ZONE);
        uuidVehicleQuery = UUIDStore.getUUID(this.getClass(), UUID_VEHICLE_QUERY);
        uuidPlot = UUIDStore.getUUID(this.getClass(), UUID_PLOT);

        if (uuidBid != null) {
            getBaseActivity().startLoading(uuidBid);
        }

        if (uuidQueryZone != null) {
            getBaseActivity().startLoading(uuidQueryZone);
        }

        if (uuidVehicleQuery != null) {
            getBaseActivity().startLoading(uuidVehicleQuery);
        }

        if (uuidPlot != null) {
            getBaseActivity().startLoading(uuidPlot);
        }

        // A zone detail request pending at pause lost its reply, so it is sent again.
        if (loadingBidRequest) {
            uuidBidDetailRequest = RalvirexMessenger.sendDetailBidRequest(zoneId);
            getBaseActivity().startLoading(uuidBidDetailRequest);
        }
    }

    /**
     * The cast assumes the host is a BaseActivity. getActivity returns null while the fragment is
     * detached.
     */
    private BaseActivity getBaseActivity() {
        return (BaseActivity) getActivity();
    }

    /**
     * The messenger is removed first so doAfter gets no more replies. The ids are saved to
     * UUIDStore and their indicators stopped without clearing the ids, which lets onResume restore
     * both. loadingBidRequest is left set so onResume resends the detail request.
     */
    @Override
    public void onPause() {
        super.onPause();

        RalvirexMessenger.remove(this);
        ZonesController.remove(mZonesListener);
        ZoneDistanceController.remove(listener);
        ZoneFilterController.remove(mZoneFilterListener);
        StatusController.remove(mStatusListener);

        UUIDStore.addUUID(this.getClass(), UUID_BID, uuidBid);
        UUIDStore.addUUID(this.getClass(), UUID_QUERY_ZONE, uuidQueryZone);
        UUIDStore.addUUID(this.getClass(), UUID_VEHICLE_QUERY, uuidVehicleQuery);
        UUIDStore.addUUID(this.getClass(), UUID_PLOT, uuidPlot);

        if (uuidBid != null) {
            getBaseActivity().stopLoading(uuidBid);
        }

        if (uuidQueryZone != null) {
            getBaseActivity().stopLoading(uuidQueryZone);
        }

        if (uuidVehicleQuery != null) {
            getBaseActivity().stopLoading(uuidVehicleQuery);
        }

        if (uuidPlot != null) {
            getBaseActivity().stopLoading(uuidPlot);
        }

        if (loadingBidRequest) {
            getBaseActivity().stopLoading(uuidBidDetailRequest);
        }
    }

    /**
     * Slides the header up by its own height and fades it out over 300 ms. No end listener is set,
     * so the header stays in the layout.
     */
    private void hideLayouts() {
        if (layoutsVisible) {
            header.animate()
                    .translationY(-header.getHeight())
                    .alpha(0.0f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());

            layoutsVisible = false;
        }
    }

    private void showLayouts() {
        if (!layoutsVisible) {
            header.animate()
                    .translationY(0)
                    .alpha(1.0f)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());

            layoutsVisible = true;
        }
    }

    /**
     * Persists the order and filters, logs a Bid_Filters event, stores both as current, re-sorts
     * the adapter and scrolls to the first row. For NAME with {BOOKINGS} the event holds
     * Sort=NAME, BOOKINGS=true and false for ADVANCED_1, ADVANCED_2 and VEHICLES.
     */
    private void doSort(ZoneManagerAdapter.COL_TYPE colType, Set<ZoneManagerAdapter.COL_TYPE> filterType) {
        SettingsController.setBidSortOrder(colType.toString());
        SettingsController.setBidFilters(ZoneManagerAdapter.COL_TYPE.toStringSet(filterType));

        Bundle params = new Bundle();
        params.putString("Sort", colType.name());
        params.putBoolean(ZoneManagerAdapter.COL_TYPE.BOOKINGS.name(), filterType.contains(ZoneManagerAdapter.COL_TYPE.BOOKINGS));
        params.putBoolean(ZoneManagerAdapter.COL_TYPE.ADVANCED_1.name(), filterType.contains(ZoneManagerAdapter.COL_TYPE.ADVANCED_1));
        params.putBoolean(ZoneManagerAdapter.COL_TYPE.ADVANCED_2.name(), filterType.contains(ZoneManagerAdapter.COL_TYPE.ADVANCED_2));
        params.putBoolean(ZoneManagerAdapter.COL_TYPE.VEHICLES.name(), filterType.contains(ZoneManagerAdapter.COL_TYPE.VEHICLES));
        MainApplication.getAnswers().logEvent("Bid_Filters", params);

        mCurrentSortOrder = colType;
        mCurrentFilters = filterType;
        mZoneAdapter.sort(colType, filterType);
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Claims a reply by returning true when its id matches one of this fragment's requests,
     * checked in a fixed order: zone detail, bid, enquiry, vehicle query, plot. In each case the
     * indicator is stopped and, on retry, the id from retryDialog is tracked and its indicator
     * started. Nothing here fills the sheet; onZoneDetailUpdated does.
     */
    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject ro) {
        if (UtilMethods.isMessage(uuidBidDetailRequest, ro)) {
            getBaseActivity().stopLoading(uuidBidDetailRequest);

            // On retry loadingBidRequest stays true, so taps on other zones are still ignored
            // until a reply with no retry clears it.
            if (ro.isRetry()) {
                loadingBidRequest = true;
                uuidBidDetailRequest = getBaseActivity().retryDialog(ro);
                getBaseActivity().startLoading(uuidBidDetailRequest);
            } else {
                uuidBidDetailRequest = null;
                loadingBidRequest = false;
            }

            return true;
        } else if (UtilMethods.isMessage(uuidBid, ro)) {
            getBaseActivity().stopLoading(uuidBid);

            // Cleared before the retry check so that a finished request leaves null, which onPause
            // then stores.
            uuidBid = null;
            if (ro.isRetry()) {
                uuidBid = getBaseActivity().retryDialog(ro);
                getBaseActivity().startLoading(uuidBid);
            }

            return true;
        } else if (UtilMethods.isMessage(uuidQueryZone, ro)) {
            getBaseActivity().stopLoading(uuidQueryZone);

            uuidQueryZone = null;
            if (ro.isRetry()) {
                uuidQueryZone = getBaseActivity().retryDialog(ro);
                getBaseActivity().startLoading(uuidQueryZone);
            }

            return true;
        } else if (UtilMethods.isMessage(uuidVehicleQuery, ro)) {
            getBaseActivity().stopLoading(uuidVehicleQuery);

            uuidVehicleQuery = null;
            if (ro.isRetry()) {
                uuidVehicleQuery = getBaseActivity().retryDialog(ro);
                getBaseActivity().startLoading(uuidVehicleQuery);
            }

            return true;
        } else if (UtilMethods.isMessage(uuidPlot, ro)) {
            getBaseActivity().stopLoading(uuidPlot);

            uuidPlot = null;
            if (ro.isRetry()) {
                uuidPlot = getBaseActivity().retryDialog(ro);
                getBaseActivity().startLoading(uuidPlot);
            }

            return true;
        } else {
            // Replies for other listeners are not claimed.
            return false;
        }
    }

    /**
     * For version-three data a tap is ignored while a detail request is loading. Otherwise the
     * zone is recorded and the sheet is built from cached detail, or a detail request is sent and
     * the sheet opens later in onZoneDetailUpdated. Other data is built from zone data and opened
     * at once, leaving this.zoneId unchanged.
     */
    private void openCommands(short zoneId) {
        if (ZonesController.zoneVersionThree()) {
            if (loadingBidRequest) {
                return;
            }
            this.zoneId = zoneId;

            RalvirexZoneDetail ralvirexZoneDetail = lastZoneDetails.get(zoneId);

            if (ralvirexZoneDetail != null) {
                setupCommands(ralvirexZoneDetail);
                openCommandView();
            } else {
                loadingBidRequest = true;
                getBaseActivity().stopLoading(uuidBidDetailRequest);
                uuidBidDetailRequest = RalvirexMessenger.sendDetailBidRequest(zoneId);
                getBaseActivity().startLoading(uuidBidDetailRequest);
            }
        } else {
            setupCommands(zoneId);
            openCommandView();
        }
    }

    /**
     * A sheet left INVISIBLE by closeCommands first moves down by the calendar_height dimension
     * and goes transparent, then slides up and fades in over 300 ms. A sheet still visible, for
     * example halfway through closing, animates from where it is. commandsOpen is set at once, not
     * when the animation ends.
     */
    private void openCommandView() {
        if (commandsPickerContainer.getVisibility() == View.INVISIBLE) {
            commandsPickerContainer.setAlpha(0.0f);
            commandsPickerContainer.setTranslationY(getResources().getDimension(R.dimen.calendar_height));
            commandsPickerContainer.setVisibility(View.VISIBLE);
        }

        pickerViewSheath.setVisibility(View.VISIBLE);

        // The view's single animator is reused, so this listener replaces the one set by
        // closeCommands and a close that is still running never makes the sheet INVISIBLE.
        commandsPickerContainer.animate()
                .translationY(0)
                .alpha(1.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        commandsPickerContainer.setVisibility(View.VISIBLE);
                        enableHeading();
                    }
                })
                .setInterpolator(new DecelerateInterpolator());

        commandsOpen = true;
    }

    /**
     * Resets zoneId at once, then slides the sheet down by its own height and fades it out over
     * 300 ms. It ends INVISIBLE, and that visibility is the state enableHeading and
     * openCommandView test. commandsOpen is cleared before the animation finishes.
     */
    private void closeCommands() {
        zoneId = -1;
        commandsPickerContainer.animate()
                .translationY(commandsPickerContainer.getHeight())
                .alpha(0.0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        commandsPickerContainer.setVisibility(View.INVISIBLE);
                        enableHeading();
                    }
                })
                .setInterpolator(new DecelerateInterpolator());

        commandsOpen = false;
    }

    /**
     * Builds one legend tile for each page that has any booking, advance booking or shown vehicle,
     * then fills the sheet header and commands. Bid availability here depends only on the taxi
     * state and isBidBusy. Plot availability is whether the driver's plot zones contain this zone
     * id.
     */
    private void setupCommands(RalvirexZoneDetail ralvirexZoneDetail) {
        boolean bidAvailable = TaxiStateController.getState() instanceof StateMain || ApiConfiguration.getDriverSettings().isBidBusy();

        mFlowCapsLayout.removeAllViews();

        boolean displaysVehicles = ZonesController.showVehiclesOnPages();

        // pageIndex grows for every page, including skipped ones, so it stays aligned with the
        // index of the work filter's capability list.
        int pageIndex = 0;
        for (final RalvirexZoneDetail.Page zonePage : ralvirexZoneDetail.Pages) {
            // The last page holds the bookings of all other pages
            final boolean isOtherPage = ralvirexZoneDetail.Pages.indexOf(zonePage) == ralvirexZoneDetail.Pages.size() - 1;

            final int bookings = zonePage.Bookings;
            final int advanced1 = zonePage.AdvancedBookings1;
            final int advanced2 = zonePage.AdvancedBookings2;
            // Vehicles count as 0 when ZonesController does not show them on pages, so they
            // neither create a tile nor reach the text formats.
            final int vehicles = displaysVehicles ? zonePage.Vehicles : 0;

            if (bookings > 0 || advanced1 > 0 || advanced2 > 0 || vehicles > 0) {
                View view = inflater.inflate(R.layout.page_legend_item, null, false);

                TextView title = view.findViewById(R.id.legend_title);
                TextView value = view.findViewById(R.id.legend_value);
                View legendBack = view.findViewById(R.id.legend_background);

                if (!isOtherPage) {
                    WorkFiltersController workFiltersController = KoinJavaComponent.get(WorkFiltersController.class);

                    // The capability at the page's index gives the tile colour. Its name is
                    // replaced on that capability object by the name of any available capability
                    // with the same code, and the last match wins.
                    CapabilitiesModel capability = workFiltersController.getWorkFilter().getCapabilities().get(pageIndex);
                    legendBack.setBackgroundColor(CapabilitiesViewModelKt.getColour(capability.colour));
                    for (CapabilitiesModel model : workFiltersController.getAvailableCapabilities()) {
                        if (model.code.equals(capability.code)) {
                            capability.name = model.name;
                        }
                    }
                    title.setText(capability.name);
                } else {
                    // The others tile uses the default page colour and primary text colour for
                    // both labels.
                    legendBack.setBackgroundColor(defaultColor);
                    title.setText(R.string.legend_title_others);
                    title.setTextColor(requireContext().getResources().getColor(R.color.text_primary));
                    value.setTextColor(requireContext().getResources().getColor(R.color.text_primary));
                }

                // The format resource depends on how many values are shown: zone_bookings_format_2
                // for one, _1 for two, plain zone_bookings_format for three, and _3 for four. With
                // vehicles shown, advancedBookingTime1 = 0 and advancedBookingTime2 non-zero, the
                // values bookings, advanced2 and vehicles use the three-value format.
                if (displaysVehicles) {
                    if (Configuration.advancedBookingTime1 == 0 && Configuration.advancedBookingTime2 == 0) {
                        value.setText(getString(R.string.zone_bookings_format_1, bookings, vehicles));
                    } else if (Configuration.advancedBookingTime1 == 0) {
                        value.setText(getString(R.string.zone_bookings_format, bookings, advanced2, vehicles));
                    } else if (Configuration.advancedBookingTime2 == 0) {
                        value.setText(getString(R.string.zone_bookings_format, bookings, advanced1, vehicles));
                    } else {
                        value.setText(getString(R.string.zone_bookings_format_3, bookings, advanced1, advanced2, vehicles));
                    }
                } else {
                    if (Configuration.advancedBookingTime1 == 0 && Configuration.advancedBookingTime2 == 0) {
                        value.setText(getString(R.string.zone_bookings_format_2, bookings));
                    } else if (Configuration.advancedBookingTime1 == 0) {
                        value.setText(getString(R.string.zone_bookings_format_1, bookings, advanced2));
                    } else if (Configuration.advancedBookingTime2 == 0) {
                        value.setText(getString(R.string.zone_bookings_format_1, bookings, advanced1));
                    } else {
                        value.setText(getString(R.string.zone_bookings_format, bookings, advanced1, advanced2));
                    }
                }

                mFlowCapsLayout.addView(view);
            }
            pageIndex++;
        }

        // The zone id from the detail is used for the sheet header and commands, not the zoneId
        // field.
        commonSetUp(ralvirexZoneDetail.ZoneId, bidAvailable, ApiConfiguration.getDriverSettings().getPlotZones().contains(ralvirexZoneDetail.ZoneId));
    }

    /**
     * This path is for data that is not version three. Bid here requires showBid, plus StateMain
     * or isBidBusy. If the zone id is unknown, it returns and leaves the sheet's previous contents as
     * they were.
     */
    private void setupCommands(final short zoneId) {
        final DriverSettings driverSettings = ApiConfiguration.getDriverSettings();

        // With showBid true, a state that is not StateMain and isBidBusy false, the bid row is
        // left out.
        boolean bidAvailable = driverSettings.showBid() && (TaxiStateController.getState() instanceof StateMain || driverSettings.isBidBusy());

        TimedRalvirexZone zone = ZonesController.getZoneFromId(zoneId);
        if (zone == null) {
            return;
        }
        // Tiles follow the page order from ZoneFilterController, and pages with no bookings of any
        // kind are skipped. Vehicles are not shown on this path, so the values use at most the
        // three-value format.
        List<DriverSettings.Page> pagesInOrder = ZoneFilterController.getOrderedBroadcastPages();
        mFlowCapsLayout.removeAllViews();

        for (DriverSettings.Page page : pagesInOrder) {
            int bookings = ZonesController.getBookings(zone, page);
            int advanced1 = ZonesController.getAdvancedBookings1(zone, page);
            int advanced2 = ZonesController.getAdvancedBookings2(zone, page);

            if (bookings > 0 || advanced1 > 0 || advanced2 > 0) {
                View view = inflater.inflate(R.layout.page_legend_item, null, false);

                // The MULTIPLY filter tints the tile background with defaultColor for the default
                // page, or with the highlight colour at the page's own index.
                view.findViewById(R.id.legend_background).getBackground().setColorFilter(page.isDefaultPage() ? defaultColor : colorsArray[page.getIndex()], PorterDuff.Mode.MULTIPLY);

                TextView title = view.findViewById(R.id.legend_title);
                title.setText(page.getName());

                TextView value = view.findViewById(R.id.legend_value);
                if (Configuration.advancedBookingTime1 == 0 && Configuration.advancedBookingTime2 == 0) {
                    value.setText(getString(R.string.zone_bookings_format_2, bookings));
                } else if (Configuration.advancedBookingTime1 == 0) {
                    value.setText(getString(R.string.zone_bookings_format_1, bookings, advanced2));
                } else if (Configuration.advancedBookingTime2 == 0) {
                    value.setText(getString(R.string.zone_bookings_format_1, bookings, advanced1));
                } else {
                    value.setText(getString(R.string.zone_bookings_format, bookings, advanced1, advanced2));
                }

                mFlowCapsLayout.addView(view);
            }
        }

        commonSetUp(zoneId, bidAvailable, driverSettings.getPlotZones().contains(zoneId));
    }

    /**
     * Fills the sheet header (id, name, surge marker, distance) and rebuilds the command rows. The
     * surge row shows for any surge value above -1, so 0 shows it and -1 hides it.
     */
    private void commonSetUp(short zoneId, boolean bidAvailable, boolean plotAvailable) {
        zoneSheetSurge.setVisibility(ZonesController.getSurge(zoneId) > -1 ? View.VISIBLE : View.GONE);

        zoneSheetId.setText(getString(R.string.simple_number_format, zoneId));
        zoneSheetName.setText(ZonesController.getZoneNameFromId(zoneId));

        Float distanceValue = ZoneDistanceController.getDistance(zoneId);

        String distanceText;
        // A zone with no known distance shows "?" when there is no location either and "-" when
        // there is one. Otherwise the converted distance has one decimal and the unit, so a value
        // that converts to 1.26 shows "1.3" and the unit text.
        if (distanceValue == null && LocationController.getLocation() == null) {
            distanceText = "?";
        } else if (distanceValue == null) {
            distanceText = "-";
        } else {
            distanceText = String.format(Locale.getDefault(), "%.1f%s", UtilMethods.distanceFromMetres(distanceValue, LocaleConfig.useMiles), getString(UtilMethods.distanceUnitString(LocaleConfig.useMiles)));
        }

        zoneSheetDistance.setText(distanceText);

        // Rows are cleared and added again on each call, in the order bid, enquire, vehicle query,
        // plot, each filling the sheet's width.
        zoneSheetCommands.removeAllViews();
        LinearLayout.LayoutParams commandLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (bidAvailable) {
            // Each action row stops the indicator of its previous request, sends a new request for
            // this zone, tracks the returned id for doAfter, starts its indicator and closes the
            // sheet. The bid row does not log a Button_Pressed event as the other three do.
            MaterialListItem bidItem = new MaterialListItem(R.string.bid, R.string.ic_check_box, R.color.select, () -> {
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                getBaseActivity().stopLoading(uuidBid);
                uuidBid = RalvirexMessenger.sendBid(zoneId);
                getBaseActivity().startLoading(uuidBid);
                closeCommands();
                return null;
            });

            MaterialListItemView bidItemView = new MaterialListItemView(getContext(), null, bidItem);
            bidItemView.setLayoutParams(commandLayoutParams);
            zoneSheetCommands.addView(bidItemView);
        }

        if (ApiConfiguration.getDriverSettings().showZoneEnquiry()) {
            MaterialListItem enquireItem = new MaterialListItem(R.string.enquire, R.string.ic_help, R.color.green, () -> {
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                Bundle params = new Bundle();
                params.putString("Zone_Sheet", "Enquire");
                MainApplication.getAnswers().logEvent("Button_Pressed", params);
                getBaseActivity().stopLoading(uuidQueryZone);
                uuidQueryZone = RalvirexMessenger.queryZone(zoneId);
                getBaseActivity().startLoading(uuidQueryZone);
                closeCommands();
                return null;
            });

            MaterialListItemView enquireItemView = new MaterialListItemView(getContext(), null, enquireItem);
            enquireItemView.setLayoutParams(commandLayoutParams);
            zoneSheetCommands.addView(enquireItemView);
        }

        if (ApiConfiguration.getDriverSettings().showZoneVehicleQuery()) {
            MaterialListItem vehicleQueryItem = new MaterialListItem(R.string.vehicle_query, R.string.ic_car, R.color.steel_blue, () -> {
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                Bundle params = new Bundle();
                params.putString("Zone_Sheet", "Vehicle Query");
                MainApplication.getAnswers().logEvent("Button_Pressed", params);
                getBaseActivity().stopLoading(uuidVehicleQuery);
                uuidVehicleQuery = RalvirexMessenger.sendVehicleQuery(zoneId);
                getBaseActivity().startLoading(uuidVehicleQuery);
                closeCommands();
                return null;
            });

            MaterialListItemView vehicleQueryItemView = new MaterialListItemView(getContext(), null, vehicleQueryItem);
            vehicleQueryItemView.setLayoutParams(commandLayoutParams);
            zoneSheetCommands.addView(vehicleQueryItemView);
        }

        // The plot row needs web API version 27 or above, a zone in the driver's plot zones, and
        // showPlotWhileBusy all true.
        if (ApiConfiguration.webApiVersion >= 27 && plotAvailable && ApiConfiguration.getDriverSettings().showPlotWhileBusy()) {
            MaterialListItem plotItem = new MaterialListItem(R.string.plot_in_zone, R.string.ic_plot, R.color.purple, () -> {
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                Bundle params = new Bundle();
                params.putString("Zone_Sheet", "Plot In Zone");
                MainApplication.getAnswers().logEvent("Button_Pressed", params);
                getBaseActivity().stopLoading(uuidPlot);
                uuidPlot = RalvirexMessenger.plotInZone(zoneId);
                getBaseActivity().startLoading(uuidPlot);
                closeCommands();
                return null;
            });

            MaterialListItemView plotItemView = new MaterialListItemView(getContext(), null, plotItem);
            plotItemView.setLayoutParams(commandLayoutParams);
            zoneSheetCommands.addView(plotItemView);
        }
    }

    /**
     * Returns true when the back press closed an open sheet, and false when the sheet was already
     * closed so the caller can handle it.
     */
    public boolean onBackPressed() {
        if (isCommandsOpen()) {
            closeCommands();
            return true;
        }
        return false;
    }
}
