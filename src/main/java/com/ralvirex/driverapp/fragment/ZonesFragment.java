/*
 * Shows the zones as a list that can be sorted and filtered, each with its booking and vehicle
 * counts, plus a bottom sheet of commands for one zone: bid, enquire, vehicle query and plot.
 * Tapping a row calls openCommands. Under the version-three zone format it first needs a zone
 * detail, which it requests from the messenger and caches in lastZoneDetails; otherwise it draws
 * the sheet from live zone data straight away. Listeners for the zone, distance, filter and status
 * controllers redraw the list and the open sheet. They are attached in onResume and removed in
 * onPause, and onResume also reloads the saved sort order and filters and applies them through
 * doSort. Each outgoing request keeps a UUID that drives a loading indicator and is matched in
 * doAfter when its response arrives.
 */
package com.ralvirex.driverapp.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ZoneManagerAdapter;
import com.ralvirex.driverapp.adapter.ZoneManagerAdapter.COL_TYPE;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController;
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel;
import com.ralvirex.driverapp.businesslogic.zones.controllers.BusinessLogicZonesController;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.controllers.ZoneDistanceController;
import com.ralvirex.driverapp.controllers.ZoneFilterController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.TimedRalvirexZone;
import com.ralvirex.driverapp.fragment.activeBid.ScrollManager;
import com.ralvirex.driverapp.interfaces.AnalyticsScreenReporter;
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

import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;
import org.koin.java.KoinJavaComponent;

/**
 * Provides access to the Zones fragment
 */
public class ZonesFragment extends BaseFragment implements RalvirexMessenger.CommandListener, AnalyticsScreenReporter{

    /**
     * Argument key for a list of zone IDs that have new bids. The list is read only when the
     * fragment is created without saved state, and onStart uses it once to scroll to the first
     * matching zone.
     */
    public static final String NEW_BIDS = "NEW_BIDS";
    /**
     * Keys under which the four command request UUIDs are parked in UUIDStore in onPause and read
     * back in onResume, so a request still in flight keeps its loading indicator across a pause.
     */
    private static final String UUID_BID = "uuidBid";
    private static final String UUID_PLOT = "uuidPlot";
    private static final String UUID_QUERY_ZONE = "uuidQueryZone";
    private static final String UUID_VEHICLE_QUERY = "uuidVehicleQuery";

    private View rootView;
    private RecyclerView mRecyclerView;
    private ZoneManagerAdapter mZoneAdapter;
    private View header;
    private View commandsPickerContainer;
    private View commandsContainerViewCard;
    private LayoutInflater inflater;

    private FlowLayout mFlowCapsLayout;

    /**
     * True from openCommandView until closeCommands. It is saved in the instance state, and most
     * listener callbacks skip redrawing the sheet while it is false.
     */
    private boolean commandsOpen;

    /**
     * Zone IDs taken from the arguments. onStart sets this to null once it has used them.
     */
    private ArrayList<Integer> newBids;

    private TextView zoneSheetDistance;
    private LinearLayout zoneSheetCommands, zoneSheetSurge;
    private TextView zoneSheetId, zoneSheetName;
    private View pickerViewSheath;

    private ZonesController.ZonesListener mZonesListener;
    private ZoneDistanceController.Listener mZoneDistanceListener;
    private ZoneFilterController.ZoneFilterListener mZoneFilterListener;
    private StatusController.Listener mStatusListener;

    /**
     * Whether the header is shown. hideLayouts and showLayouts check it so they only start an
     * animation when the state actually changes.
     */
    private boolean layoutsVisible;

    private View btnZoneMngDist, btnZoneMngName, btnZoneMngBid, btnZoneMngFuture1, btnZoneMngFuture2, btnZoneMngCars;
    private TextView advanced1, advanced2;

    private TextView tvZoneMngSortName1, tvZoneMngSortDist1;

    /**
     * Set only by doSort. The filter buttons change mCurrentFilters in place and then pass the
     * same set back to doSort together with mCurrentSortOrder.
     */
    private COL_TYPE mCurrentSortOrder;
    private Set<COL_TYPE> mCurrentFilters;

    /**
     * The zone whose sheet is open or whose detail is being loaded. A value of -1 means none;
     * closeCommands resets it to -1, and it is saved in the instance state.
     */
    private short zoneId;
    /**
     * Highlight colours indexed by page.getIndex() in the legend built from a zone ID; the default
     * page uses defaultColor instead.
     */
    private @ColorInt int[] colorsArray;
    private @ColorInt int defaultColor;
    /**
     * True while a zone detail request is outstanding. While it is true, openCommands ignores taps
     * and the redraws from cached details are skipped; doAfter clears it once the final response
     * arrives.
     */
    private boolean loadingBidRequest = false;
    private UUID uuidBid;
    private UUID uuidQueryZone;
    private UUID uuidVehicleQuery;
    private UUID uuidPlot;
    /**
     * ID of the outstanding zone detail request. Its indicator is stopped before each new request
     * is sent, so only the newest one is shown as loading.
     */
    private UUID uuidBidDetailRequest;
    /**
     * Zone details keyed by zone ID. onZoneDetailUpdated fills the map and onZoneDetailChanged
     * drops an entry, so the next open of that zone fetches a fresh detail.
     */
    private Map<Short, RalvirexZoneDetail> lastZoneDetails = new HashMap<>();

    /**
     * Inflate the desired layout.
     * @param layoutInflater The layout inflater for this fragment
     * @param container The container where this layout will be placed
     * @param savedState The saved instance state
     * @return The view representing this fragment
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedState) {
        // Kept because setupCommands inflates a legend item for each page long after this method
        // has returned.
        inflater = layoutInflater;
        Bundle bundle = getArguments();
        // New bids are taken only on a fresh creation. After a restore they were already used, so
        // a recreated fragment does not jump to them a second time.
        if (savedState == null && bundle != null){
            newBids = bundle.getIntegerArrayList(NEW_BIDS);
        } else{
            newBids = null;
        }
        // Restores the sheet state. If the sheet was open, it is reopened near the end of this
        // method through openCommands.
        if (savedState != null){
            commandsOpen = savedState.getBoolean("commandsOpen", false);
            zoneId = savedState.getShort("zoneId", (short) -1);
        } else{
            commandsOpen = false;
            zoneId = -1;
        }
        // A new view has its header in place and not translated, so the flag starts as true to
        // match it.
        layoutsVisible = true;
        colorsArray = getResources().getIntArray(R.array.cap_highlights);
        defaultColor = ContextCompat.getColor(requireContext(), R.color.default_page);
        rootView = layoutInflater.inflate(R.layout.fragment_zones_manager, container, false);
        header = rootView.findViewById(R.id.zoneMngHeadings);
        pickerViewSheath = rootView.findViewById(R.id.pickerViewSheath);
        commandsPickerContainer = rootView.findViewById(R.id.commandsContainerView);
        commandsContainerViewCard = rootView.findViewById(R.id.commandsContainerViewCard);
        mFlowCapsLayout = rootView.findViewById(R.id.capsFlowLayout);
        zoneSheetCommands = rootView.findViewById(R.id.llZoneSheetCommands);
        zoneSheetId = rootView.findViewById(R.id.tvZoneSheetZoneId);
        zoneSheetName = rootView.findViewById(R.id.tvZoneSheetZoneName);
        zoneSheetName.setSelected(true); //Forces ellipsis and scrolling effect.
        zoneSheetDistance = rootView.findViewById(R.id.tvZoneSheetZoneDistance);
        zoneSheetSurge = rootView.findViewById(R.id.surge_layout);
        mRecyclerView = rootView.findViewById(R.id.rvZoneMngZones);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(container.getContext());
        mRecyclerView.setLayoutManager(layoutManager);

        advanced1 = rootView.findViewById(R.id.tvAdvancedTime1);
        // Shows the two advanced booking times from Configuration as plain integers, formatted
        // with the default locale.
        advanced1.setText(String.format(Locale.getDefault(), "%d", Configuration.advancedBookingTime1));
        advanced2 = rootView.findViewById(R.id.tvAdvancedTime2);
        advanced2.setText(String.format(Locale.getDefault(), "%d", Configuration.advancedBookingTime2));

        TextView tv_dist_type = rootView.findViewById(R.id.tvDistType);
        tv_dist_type.setText(UtilMethods.distanceUnitString(LocaleConfig.useMiles));

        btnZoneMngDist = rootView.findViewById(R.id.btnZoneMngDist);
        btnZoneMngName = rootView.findViewById(R.id.btnZoneMngName);

        tvZoneMngSortName1 = rootView.findViewById(R.id.tvZoneMngSortName1);
        tvZoneMngSortDist1 = rootView.findViewById(R.id.tvZoneMngSortDist1);

        btnZoneMngBid = rootView.findViewById(R.id.btnZoneMngBid);
        btnZoneMngFuture1 = rootView.findViewById(R.id.btnZoneMngFuture1);
        btnZoneMngFuture2 = rootView.findViewById(R.id.btnZoneMngFuture2);
        btnZoneMngCars = rootView.findViewById(R.id.btnZoneMngCars);
        // A configured advanced time of zero hides that column's filter button. The same zero
        // checks pick the legend format in both setupCommands methods.
        btnZoneMngFuture1.setVisibility((Configuration.advancedBookingTime1 == 0) ? View.GONE : View.VISIBLE);
        btnZoneMngFuture2.setVisibility((Configuration.advancedBookingTime2 == 0) ? View.GONE : View.VISIBLE);
        btnZoneMngDist.setVisibility(ZoneFilterController.getShowDistance() ? View.VISIBLE : View.GONE);

        // The header shows when the list is at its top or bottom or is scrolled up by more than 10
        // pixels, and hides when scrolled down by more than 10 pixels. Moves between -10 and 10
        // change nothing, so small jitter does not flicker the header. For example, dy=5 does
        // nothing, while dy=12 in the middle of the list hides the header.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy){
                if(!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())){
                    // Reports to the shared ScrollManager whether the first row is visible, on
                    // every scroll event.
                    ScrollManager.INSTANCE.isAtTop(isAtTop());
                    if(isAtTop() || isAtBottom() || dy < -10){
                        showLayouts();
                        ScrollManager.INSTANCE.onStopScrolling();
                    }else if(dy > 10){
                        hideLayouts();
                        ScrollManager.INSTANCE.onScroll();
                    }
                }
            }
            boolean isAtTop(){
                return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
            }

            boolean isAtBottom(){
                // Compares the last visible position with the last index. With an empty adapter
                // the last index is -1, and RecyclerView.NO_POSITION is also -1, so an empty list
                // counts as being at the bottom and keeps the header shown.
                return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition() == (mZoneAdapter.getItemCount() - 1);
            }
        });

        // The sheath covers the list while the sheet is open, and a tap on it closes the sheet.
        pickerViewSheath.setOnClickListener(view -> {
                    if(!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())){
                        if (isCommandsOpen()) {
                            closeCommands();
                        }
                    }
                }
        );

        // The adapter starts with the current zones. onZonesUpdated later replaces them through
        // setZones.
        mZoneAdapter = new ZoneManagerAdapter(ZonesController.getZones(), getContext());

        // A row tap hands its zone ID to openCommands, unless the activity has already saved its
        // state.
        mZoneAdapter.setListener(zoneId -> {
            if(!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())){
                reportEvent("ViewZone");
                openCommands(zoneId);
            }
        });

        mRecyclerView.setAdapter(mZoneAdapter);
        mZonesListener = new ZonesController.ZonesListener() {
            @Override
            public void onZonesUpdated() {
                if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return;
                }
                // The list is refreshed on every zone update, but the sheet is redrawn only when
                // it is open.
                mZoneAdapter.setZones(ZonesController.getZones());
                if (!isCommandsOpen()) {
                    return;
                }
                // Under version three the sheet is redrawn from the cached detail. It is skipped
                // while a detail request is pending or nothing is cached, because
                // onZoneDetailUpdated draws it once the reply arrives. Other formats redraw from
                // the zone ID, using live zone counts.
                if (ZonesController.zoneVersionThree()) {
                    RalvirexZoneDetail detail = lastZoneDetails.get(zoneId);
                    if (loadingBidRequest || detail == null) {
                        return;
                    }
                    setupCommands(detail);
                } else {
                    setupCommands(zoneId);
                }
            }

            @Override
            public void notifyNewBids(ArrayList<Integer> bids) {
                // Speaks the bid alert text followed by each zone's name in lower case. QUEUE_ADD
                // plays the announcements one after another instead of each cutting off the one
                // before, and zones with a null or empty name are left out.
                TextToSpeech tts = ((MainActivity) getActivity()).getTextToSpeech();
                if (SettingsController.getTtsEnabled() && tts != null) {
                    String ttsString = getString(R.string.bid_alert);
                    for (Integer zone : bids) {
                        String area = ZonesController.getZoneFromId(zone.shortValue()).getZone().Name;
                        if (area != null && !area.isEmpty()) {
                            String announcement = String.format("%s %s", ttsString, area.toLowerCase());
                            // Clears any progress listener, so no earlier listener receives
                            // callbacks for these utterances.
                            tts.setOnUtteranceProgressListener(null);
                            tts.speak(announcement, TextToSpeech.QUEUE_ADD, null, "newBid");
                        }
                    }
                }
            }

            @Override
            public void onZoneDetailUpdated(@NotNull RalvirexZoneDetail details) {
                // Caches the detail and draws the sheet from it, then opens the sheet if needed.
                // This is how the reply to a request sent by openCommands finally shows the sheet.
                lastZoneDetails.put(details.ZoneId,details);
                setupCommands(details);

                if (!isCommandsOpen()) {
                    openCommandView();
                }
            }

            @Override
            public void onZoneDetailChanged(short idZone) {
                // Drops the stale detail. If that zone's sheet is open, it asks for a fresh detail
                // and sets loadingBidRequest so other redraws wait for the reply; the old
                // indicator is stopped first.
                lastZoneDetails.remove(idZone);
                if(isCommandsOpen() && zoneId == idZone) {
                    loadingBidRequest = true;
                    getBaseActivity().stopLoading(uuidBidDetailRequest);
                    uuidBidDetailRequest = RalvirexMessenger.sendDetailBidRequest(idZone);
                    getBaseActivity().startLoading(uuidBidDetailRequest);
                }
            }
        };

        // Distance and name are mutually exclusive sort orders. Tapping the selected one switches
        // to the other, the down arrow moves to the active column, and the current filters are
        // kept.
        btnZoneMngDist.setOnClickListener(v -> {
            reportEvent("SortByDistance");
            if (btnZoneMngDist.isSelected()) {
                //Then set it to be unselected.
                btnZoneMngDist.setSelected(false);
                btnZoneMngName.setSelected(true);
                tvZoneMngSortName1.setText(R.string.ic_down_arrow);
                tvZoneMngSortDist1.setText(R.string.empty);
                doSort(COL_TYPE.NAME, mCurrentFilters);
            } else {
                btnZoneMngDist.setSelected(true);
                btnZoneMngName.setSelected(false);
                tvZoneMngSortName1.setText(R.string.empty);
                tvZoneMngSortDist1.setText(R.string.ic_down_arrow);
                doSort(COL_TYPE.DISTANCE, mCurrentFilters);
            }
        });
        btnZoneMngName.setOnClickListener(v -> {
            reportEvent("SortByZoneName");
            if (btnZoneMngName.isSelected()) {
                //Then set it to be unselected.
                btnZoneMngDist.setSelected(true);
                btnZoneMngName.setSelected(false);
                tvZoneMngSortName1.setText(R.string.empty);
                tvZoneMngSortDist1.setText(R.string.ic_down_arrow);
                doSort(COL_TYPE.DISTANCE, mCurrentFilters);
            } else {
                btnZoneMngDist.setSelected(false);
                btnZoneMngName.setSelected(true);
                tvZoneMngSortName1.setText(R.string.ic_down_arrow);
                tvZoneMngSortDist1.setText(R.string.empty);
                doSort(COL_TYPE.NAME, mCurrentFilters);
            }
        });
        // Each filter button adds or removes its column in mCurrentFilters, then re-sorts while
        // keeping the current order.
        btnZoneMngBid.setOnClickListener(v -> {
            reportEvent("SortByAvailableNow");
            if (btnZoneMngBid.isSelected()) {
                //Then set it to be unselected.
                btnZoneMngBid.setSelected(false);
                mCurrentFilters.remove(COL_TYPE.BOOKINGS);
            } else {
                btnZoneMngBid.setSelected(true);
                mCurrentFilters.add(COL_TYPE.BOOKINGS);
            }

            doSort(mCurrentSortOrder, mCurrentFilters);
        });
        btnZoneMngFuture1.setOnClickListener(v -> {
            reportEvent("SortByAdvanced1");
            if (btnZoneMngFuture1.isSelected()) {
                //Then set it to be unselected.
                btnZoneMngFuture1.setSelected(false);
                // The label uses the accent colour when its filter is off and white when it is on,
                // the same rule onResume applies.
                advanced1.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                mCurrentFilters.remove(COL_TYPE.ADVANCED_1);
            } else {
                btnZoneMngFuture1.setSelected(true);
                advanced1.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mCurrentFilters.add(COL_TYPE.ADVANCED_1);
            }

            doSort(mCurrentSortOrder, mCurrentFilters);
        });
        btnZoneMngFuture2.setOnClickListener(v -> {
            reportEvent("SortByAdvanced2");
            if (btnZoneMngFuture2.isSelected()) {
                //Then set it to be unselected.
                btnZoneMngFuture2.setSelected(false);
                advanced2.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
                mCurrentFilters.remove(COL_TYPE.ADVANCED_2);
            } else {
                btnZoneMngFuture2.setSelected(true);
                advanced2.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                mCurrentFilters.add(COL_TYPE.ADVANCED_2);
            }

            doSort(mCurrentSortOrder, mCurrentFilters);
        });

        btnZoneMngCars.setOnClickListener(v -> {
            reportEvent("SortByVehicle");
            if (btnZoneMngCars.isSelected()) {
                //Then set it to be unselected.
                btnZoneMngCars.setSelected(false);
                mCurrentFilters.remove(COL_TYPE.VEHICLES);
            } else {
                btnZoneMngCars.setSelected(true);
                mCurrentFilters.add(COL_TYPE.VEHICLES);
            }
            doSort(mCurrentSortOrder, mCurrentFilters);
        });

        // New zone distances go straight to the adapter, unless the activity has already saved its
        // state.
        mZoneDistanceListener = distances -> {
            if(!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())){
                mZoneAdapter.setDistances(distances);
            }
        };

        mZoneFilterListener = new ZoneFilterController.ZoneFilterListener() {
            @Override
            public void onZoneDistanceUpdated() {
                if(!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())){
                    if(ZoneFilterController.getShowDistance()){ //Ensure button is displayed
                        if(btnZoneMngDist.getVisibility() != View.VISIBLE){
                            btnZoneMngDist.setVisibility(View.VISIBLE);
                            rootView.invalidate();
                        }
                    }else{ //Ensure button is NOT displayed
                        if(btnZoneMngDist.getVisibility() == View.VISIBLE){
                            btnZoneMngDist.setVisibility(View.GONE);
                            rootView.invalidate();
                        }
                    }
                    // A distance update while the list is sorted by distance re-sorts it by
                    // distance. Any other order only redraws with the new distances.
                    if (mCurrentSortOrder.equals(COL_TYPE.DISTANCE)) {
                        doSort(COL_TYPE.DISTANCE, mCurrentFilters);
                    } else {
                        mZoneAdapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onReset() {
                // Redraws the rows, leaving sort order and filters as they are.
                mZoneAdapter.notifyDataSetChanged();
            }
        };

        // Reopens a sheet restored from saved state. Under version three the cache of this new
        // instance is empty, so this sends a detail request and the sheet appears when the reply
        // arrives.
        if (isCommandsOpen()) {
            openCommands(zoneId);
        }

        // Uses the same redraw rules as onZonesUpdated, so the sheet's commands follow changes to
        // the working status.
        mStatusListener = () -> {
            if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                return;
            }
            if (!isCommandsOpen()) {
                return;
            }
            if (ZonesController.zoneVersionThree()) {
                RalvirexZoneDetail detail = lastZoneDetails.get(zoneId);
                if (loadingBidRequest || detail == null) {
                    return;
                }
                setupCommands(detail);
            } else {
                setupCommands(zoneId);
            }
        };
        // Marks zones as being viewed for the lifetime of this view; onDestroyView clears the
        // flag.
        BusinessLogicZonesController.setViewingZones(true);

        // The list and the sheet get bottom padding equal to the footer height, so the last rows
        // and commands stay above the footer. Observing with the view lifecycle owner ends the
        // updates when the view is destroyed.
        ScrollManager.INSTANCE.getFooterHeight().observe(getViewLifecycleOwner(), height -> {
            mRecyclerView.setPadding(
                    mRecyclerView.getPaddingLeft(),
                    mRecyclerView.getPaddingTop(),
                    mRecyclerView.getPaddingRight(),
                    height
            );
            commandsContainerViewCard.setPadding(
                    commandsContainerViewCard.getPaddingLeft(),
                    commandsContainerViewCard.getPaddingTop(),
                    commandsContainerViewCard.getPaddingRight(),
                    height
            );
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears the view flag and detaches the row listener before the view is released.
        BusinessLogicZonesController.setViewingZones(false);
        mZoneAdapter.setListener(null);
        super.onDestroyView();
    }

    private void reportEvent(@NonNull String action) {
        AnalyticsController.getInstance().logAction(this, action);
    }

    /**
     * The header buttons are enabled only while the sheet is not VISIBLE, and the sheath is shown
     * exactly when they are disabled. Both animation end callbacks call this, so the buttons
     * switch only after the slide has finished.
     */
    private void enableHeading() {
        boolean enabled = commandsPickerContainer.getVisibility() != View.VISIBLE;
        pickerViewSheath.setVisibility(enabled ? View.GONE : View.VISIBLE);
        btnZoneMngDist.setEnabled(enabled);
        btnZoneMngName.setEnabled(enabled);
        btnZoneMngBid.setEnabled(enabled);
        btnZoneMngFuture1.setEnabled(enabled);
        btnZoneMngFuture2.setEnabled(enabled);
        btnZoneMngCars.setEnabled(enabled);
    }

    /**
     * Scroll to position of item on zone.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The list is cleared before posting, so a later onStart does not scroll again.
        if (newBids != null) {
            final ArrayList<Integer> bids = newBids;
            newBids = null;
            // Posted so the search and jump run after onResume has sorted the list.
            mRecyclerView.post(() -> {
                // Finds the first zone, in the adapter's current order, whose ID is in bids, and
                // scrolls to it; with no match it scrolls to the top. The short ID is cast to int
                // so that contains compares against Integer values. For example, bids [12] with
                // zones ordered [5, 12, 3] gives index 1.
                ArrayList<TimedRalvirexZone> zones = mZoneAdapter.getZones();
                int index = 0;
                for (int i = 0; i < zones.size(); i++) {
                    if (bids.contains((int) zones.get(i).getZone().ZoneId)) {
                        index = i;
                        break;
                    }
                }
                mRecyclerView.scrollToPosition(index);
            });
        }
    }

    private boolean isCommandsOpen() {
        return commandsOpen;
    }

    /**
     * Saves whether the commands sheet is open and the selected zone.
     * @param savedState The bundle to save the state into.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // These keys match the ones read back in onCreateView.
        savedState.putBoolean("commandsOpen", commandsOpen);
        savedState.putShort("zoneId", zoneId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while the fragment is resumed, so no updates arrive while it
        // is paused. The doSort call below brings the list up to date.
        ZonesController.attach(mZonesListener);
        ZoneDistanceController.attach(mZoneDistanceListener);
        ZoneFilterController.attach(mZoneFilterListener);
        StatusController.attach(mStatusListener);
        RalvirexMessenger.attach(this);

        String sortOrderStr = SettingsController.getBidSortOrder();
        // Reads the stored sort order name and falls back to DISTANCE when nothing is stored. Enum
        // valueOf throws IllegalArgumentException for a name that is not in COL_TYPE.
        COL_TYPE bidSortOrder = COL_TYPE.valueOf((sortOrderStr != null) ? sortOrderStr : COL_TYPE.DISTANCE.toString());

        Set<String> sortSetStr = SettingsController.getBidFilters();
        Set<COL_TYPE> bidSortFilters = COL_TYPE.toFilterSet((sortSetStr != null) ? sortSetStr : new HashSet<>());

        // Only DISTANCE and NAME are told apart: any other stored order is passed to doSort below
        // as NAME.
        boolean isSortByDist = bidSortOrder == COL_TYPE.DISTANCE;

        btnZoneMngDist.setSelected(isSortByDist);
        btnZoneMngName.setSelected(!isSortByDist);
        btnZoneMngBid.setSelected(bidSortFilters.contains(COL_TYPE.BOOKINGS));
        btnZoneMngFuture1.setSelected(bidSortFilters.contains(COL_TYPE.ADVANCED_1));
        btnZoneMngFuture2.setSelected(bidSortFilters.contains(COL_TYPE.ADVANCED_2));
        btnZoneMngCars.setSelected(bidSortFilters.contains(COL_TYPE.VEHICLES));

        advanced1.setTextColor(ContextCompat.getColor(getContext(), bidSortFilters.contains(COL_TYPE.ADVANCED_1) ? R.color.white : R.color.accent));
        advanced2.setTextColor(ContextCompat.getColor(getContext(), bidSortFilters.contains(COL_TYPE.ADVANCED_2) ? R.color.white : R.color.accent));

        if(isSortByDist){
            tvZoneMngSortName1.setText(R.string.empty);
            tvZoneMngSortDist1.setText(R.string.ic_down_arrow);
        }else{
            tvZoneMngSortName1.setText(R.string.ic_down_arrow);
            tvZoneMngSortDist1.setText(R.string.empty);
        }

        // doSort also writes the settings back and logs the filter event each time the fragment
        // resumes.
        doSort(isSortByDist ? COL_TYPE.DISTANCE : COL_TYPE.NAME, bidSortFilters);

        // Takes back the UUIDs parked at the last pause, so requests still in flight show their
        // loading indicators again and their responses still match in doAfter.
        uuidBid = UUIDStore.getUUID(getClass(), UUID_BID);
        uuidQueryZone = UUIDStore.getUUID(getClass(), UUID_QUERY_ZONE);
        uuidVehicleQuery = UUIDStore.getUUID(getClass(), UUID_VEHICLE_QUERY);
        uuidPlot = UUIDStore.getUUID(getClass(), UUID_PLOT);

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
    }

    @Override
    public void onPause() {
        super.onPause();
        RalvirexMessenger.remove(this);
        ZonesController.remove(mZonesListener);
        ZoneDistanceController.remove(mZoneDistanceListener);
        ZoneFilterController.remove(mZoneFilterListener);
        StatusController.remove(mStatusListener);

        // Parks the request UUIDs for the next resume and stops their indicators. Because this
        // fragment has been removed from the messenger, doAfter does not run for their responses
        // while paused.
        UUIDStore.addUUID(getClass(), UUID_BID, uuidBid);
        UUIDStore.addUUID(getClass(), UUID_QUERY_ZONE, uuidQueryZone);
        UUIDStore.addUUID(getClass(), UUID_VEHICLE_QUERY, uuidVehicleQuery);
        UUIDStore.addUUID(getClass(), UUID_PLOT, uuidPlot);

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
    }

    /**
     * Slides the header up by its own height while fading it out over 300 ms; the flag stops the
     * animation restarting on every scroll event.
     */
    private void hideLayouts() {
        if (layoutsVisible) {

            header.animate()
                    .translationY(-header.getHeight())
                    .alpha(0.0f)
                    .setDuration(300L)
                    .setInterpolator(new DecelerateInterpolator());
            layoutsVisible = false;
        }
    }

    /**
     * Reverses hideLayouts by sliding the header back to its place and fading it in.
     */
    private void showLayouts() {
        if (!layoutsVisible) {
            header.animate()
                    .translationY(0.0F)
                    .alpha(1.0F)
                    .setDuration(300L)
                    .setInterpolator(new DecelerateInterpolator());
            layoutsVisible = true;
        }
    }

    /**
     * Sort the Zone list
     *
     * @param sortOrder  sort items in the list using this column as the sort order
     * @param filterCols only show the zones whose columns are included in this set - other columns get a value of zero
     */
    private void doSort(COL_TYPE sortOrder, Set<COL_TYPE> filterCols) {
        // Saves the choice, then logs the sort name and one boolean for each filter column. For
        // example, sorting by distance with only bookings selected logs Sort=DISTANCE,
        // BOOKINGS=true and the other three flags false.
        SettingsController.setBidSortOrder(sortOrder.toString());
        SettingsController.setBidFilters(COL_TYPE.toStringSet(filterCols));

        Bundle bundle = new Bundle();
        bundle.putString("Sort", sortOrder.name());
        bundle.putBoolean(COL_TYPE.BOOKINGS.name(), filterCols.contains(COL_TYPE.BOOKINGS));
        bundle.putBoolean(COL_TYPE.ADVANCED_1.name(), filterCols.contains(COL_TYPE.ADVANCED_1));
        bundle.putBoolean(COL_TYPE.ADVANCED_2.name(), filterCols.contains(COL_TYPE.ADVANCED_2));
        bundle.putBoolean(COL_TYPE.VEHICLES.name(), filterCols.contains(COL_TYPE.VEHICLES));
        MainApplication.getAnswers().logEvent("Bid_Filters", bundle);

        mCurrentSortOrder = sortOrder;
        // The set passed in is kept as is, and the filter buttons later change this same instance.
        mCurrentFilters = filterCols;
        mZoneAdapter.sort(sortOrder, filterCols);
        mRecyclerView.scrollToPosition(0); //For the newly sorted list to show from top/beginning.
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject messenger) {
        // Returns true when the response belongs to one of this fragment's requests, and false so
        // that other listeners can handle it. Each branch stops the indicator; on a retry, the ID
        // returned by retryDialog is tracked and shown as loading instead.
        if (UtilMethods.isMessage(uuidBidDetailRequest, messenger)) {
            getBaseActivity().stopLoading(uuidBidDetailRequest);
            // On a retry, loadingBidRequest stays true. It is cleared only on a final result,
            // which lets openCommands and the redraws go ahead again.
            if(messenger.isRetry()) {
                loadingBidRequest = true;
                uuidBidDetailRequest = getBaseActivity().retryDialog(messenger);
                getBaseActivity().startLoading(uuidBidDetailRequest);
            }else{
                uuidBidDetailRequest = null;
                loadingBidRequest = false;
            }
            return true;
        }

        // For the four command requests the ID is cleared first, and replaced only when the
        // response asks for a retry.
        if (UtilMethods.isMessage(uuidBid, messenger)) {
            getBaseActivity().stopLoading(uuidBid);
            uuidBid = null;
            if (messenger.isRetry()) {
                uuidBid = getBaseActivity().retryDialog(messenger);
                getBaseActivity().startLoading(uuidBid);
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidQueryZone, messenger)) {
            getBaseActivity().stopLoading(uuidQueryZone);
            uuidQueryZone = null;
            if (messenger.isRetry()) {
                uuidQueryZone = getBaseActivity().retryDialog(messenger);
                getBaseActivity().startLoading(uuidQueryZone);
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidVehicleQuery, messenger)) {
            getBaseActivity().stopLoading(uuidVehicleQuery);
            uuidVehicleQuery = null;
            if (messenger.isRetry()) {
                uuidVehicleQuery = getBaseActivity().retryDialog(messenger);
                getBaseActivity().startLoading(uuidVehicleQuery);
            }
            return true;
        }
        if (UtilMethods.isMessage(uuidPlot, messenger)) {
            getBaseActivity().stopLoading(uuidPlot);
            uuidPlot = null;
            if (messenger.isRetry()) {
                uuidPlot = getBaseActivity().retryDialog(messenger);
                getBaseActivity().startLoading(uuidPlot);
            }
            return true;
        }
        return false;
    }

    /**
     * Under version three a zone detail is needed first. The tap is ignored while a detail request
     * is pending; a cached detail opens the sheet at once; otherwise a request is sent and
     * onZoneDetailUpdated opens the sheet later. Other formats draw from the zone ID and open
     * straight away.
     */
    private void openCommands(short zoneId) {
        if (ZonesController.zoneVersionThree()) {
            if (loadingBidRequest) {
                return;
            }
            this.zoneId = zoneId;
            RalvirexZoneDetail detail = lastZoneDetails.get(zoneId);
            if (detail != null) {
                setupCommands(detail);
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

    private void openCommandView() {
        // When the sheet is INVISIBLE, as closeCommands leaves it, it is placed below by the
        // calendar_height dimension and made transparent before it animates into place.
        if (commandsPickerContainer.getVisibility() == View.INVISIBLE) {
            commandsPickerContainer.setAlpha(0.0F);
            commandsPickerContainer.setTranslationY(getResources().getDimension(R.dimen.calendar_height));
            commandsPickerContainer.setVisibility(View.VISIBLE);
        }

        // The sheath is shown at once, so taps on the list are caught while the sheet is still
        // sliding in.
        pickerViewSheath.setVisibility(View.VISIBLE);

        commandsPickerContainer.animate()
                .translationY(0.0f)
                .alpha(1.0f)
                .setDuration(300L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        commandsPickerContainer.setVisibility(View.VISIBLE);
                        enableHeading();
                    }
                })
                .setInterpolator(new DecelerateInterpolator());

        // Set before the animation ends, so a callback arriving mid-animation already treats the
        // sheet as open.
        this.commandsOpen = true;
    }

    private void closeCommands() {
        // Resetting the zone stops later zone callbacks from redrawing or refetching for a sheet
        // that is closed. The sheet then slides down by its own height.
        this.zoneId = -1;
        commandsPickerContainer.animate()
                .translationY(commandsPickerContainer.getHeight())
                .alpha(0.0f)
                .setDuration(300L)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        super.onAnimationEnd(animator);
                        commandsPickerContainer.setVisibility(View.INVISIBLE);
                        enableHeading();
                    }
                })
                .setInterpolator(new DecelerateInterpolator());

        this.commandsOpen = false;
    }

    private void setupCommands(RalvirexZoneDetail detail) {
        // Bid is offered in the main state, or when the driver settings allow bidding while busy.
        boolean showBid = TaxiStateController.getState() instanceof StateMain
                || ApiConfiguration.getDriverSettings().isBidBusy();

        // The legend is rebuilt from scratch on each call.
        mFlowCapsLayout.removeAllViews();
        boolean showVehicles = ZonesController.showVehiclesOnPages();
        int index = 0;
        for(RalvirexZoneDetail.Page page : detail.Pages){
            // The last page in detail.Pages is the default page, labelled as others. Every other
            // page is matched by position to the work filter's capabilities, so page i uses
            // capability i. For example, with three pages, pages 0 and 1 use capabilities 0 and 1,
            // and page 2 is the default.
            boolean isDefaultPage = detail.Pages.indexOf(page) == detail.Pages.size() - 1;
            byte bookings = page.Bookings;
            byte advanced1 = page.AdvancedBookings1;
            byte advanced2 = page.AdvancedBookings2;
            // When vehicles are not shown the count is zero, so vehicles alone never make a legend
            // item appear.
            byte vehicles = (showVehicles) ? page.Vehicles : 0;
            // Only pages with at least one count above zero get a legend item.
            if (bookings > 0 || advanced1 > 0 || advanced2 > 0 || vehicles > 0){
                final View pageItem = inflater.inflate(R.layout.page_legend_item, null, false);
                TextView title = pageItem.findViewById(R.id.legend_title);
                TextView data = pageItem.findViewById(R.id.legend_value);
                View view = pageItem.findViewById(R.id.legend_background);
                if(!isDefaultPage){
                    WorkFiltersController workFiltersController = KoinJavaComponent.get(WorkFiltersController.class);
                    CapabilitiesModel capabilityForItem = workFiltersController.getWorkFilter().getCapabilities().get(index);

                    view.setBackgroundColor(CapabilitiesViewModelKt.getColour(capabilityForItem.colour));

                    // Copies in the display name of the available capability with the same code;
                    // when several match, the last one wins. This changes the name on the work
                    // filter's capability object itself.
                    for (CapabilitiesModel availableCap : workFiltersController.getAvailableCapabilities()) {
                        if (availableCap.code.equals(capabilityForItem.code)) {
                            capabilityForItem.name = availableCap.name;
                        }
                    }
                    title.setText(capabilityForItem.name);
                }else{
                    view.setBackgroundColor(defaultColor);
                    title.setText(R.string.legend_title_others);
                    title.setTextColor(requireContext().getResources().getColor(R.color.text_primary));
                    data.setTextColor(requireContext().getResources().getColor(R.color.text_primary));
                }

                // The format depends on which advanced times are configured, and a column set to
                // zero is left out. For example, with time1 at zero and time2 set, and vehicles
                // shown, the text is bookings, advanced2 and vehicles in zone_bookings_format.
                if(showVehicles){
                    if(Configuration.advancedBookingTime1 == 0 && Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format_1, bookings, vehicles));
                    }else if(Configuration.advancedBookingTime1 == 0){
                        data.setText(getString(R.string.zone_bookings_format,bookings, advanced2, vehicles));
                    }else if(Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format,bookings, advanced1, vehicles));
                    }else{
                        data.setText(getString(R.string.zone_bookings_format_3, bookings, advanced1, advanced2, vehicles));
                    }
                }else{
                    if(Configuration.advancedBookingTime1 == 0 && Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format_2, bookings));
                    }else if(Configuration.advancedBookingTime1 == 0){
                        data.setText(getString(R.string.zone_bookings_format_1, bookings, advanced2));
                    }else if(Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format_1, bookings, advanced1));
                    }else{
                        data.setText(getString(R.string.zone_bookings_format,bookings, advanced1, advanced2));
                    }
                }
                mFlowCapsLayout.addView(pageItem);
            }
            // The index grows for every page, including pages that get no item, so the match
            // between pages and capabilities by position stays aligned.
            index += 1;
        }

        // Plot is offered only for zones listed in the driver's plot zones.
        boolean canPlot = ApiConfiguration.getDriverSettings().getPlotZones().contains(detail.ZoneId);
        commonSetUp(detail.ZoneId, showBid, canPlot);
    }

    private void setupCommands(short idZone) {
        // This path decides bid visibility from the driver settings alone.
        boolean showBid = ApiConfiguration.getDriverSettings().showBid();

        TimedRalvirexZone zoneToShow = ZonesController.getZoneFromId(idZone);
        // For an unknown zone the sheet is left as it was.
        if (zoneToShow == null) {
            return; //Just return since nothing is drawn.
        }
        // Goes through the broadcast pages in the filter controller's order and takes each count
        // per page from the zone controller.
        List<DriverSettings.Page> orderedBroadcastPage = ZoneFilterController.getOrderedBroadcastPages();
        mFlowCapsLayout.removeAllViews();
        boolean showVehicles = ZonesController.showVehiclesOnPages();
        for(DriverSettings.Page page : orderedBroadcastPage){
            int bookings = ZonesController.getBookings(zoneToShow, page);
            int advanced1 = ZonesController.getAdvancedBookings1(zoneToShow, page);
            int advanced2 = ZonesController.getAdvancedBookings2(zoneToShow, page);
            int vehicles = 0;
            if(showVehicles){
                // Broadcast version 3 and above has vehicle counts per page. Earlier versions have
                // only the zone total, so every page shows the same vehicle count.
                if(ZonesController.getBroadcastVersion() >= 3){
                    vehicles = ZonesController.getVehicles(zoneToShow, page);
                }else {
                    vehicles = ZonesController.getVehicles(zoneToShow).getAmount();
                }
            }
            if (bookings > 0 || advanced1 > 0 || advanced2 > 0 || vehicles > 0){
                final View pageItem = inflater.inflate(R.layout.page_legend_item, null, false);
                // The default page is tinted with defaultColor and the other pages with the
                // highlight at their page index, multiplied onto the item's background drawable.
                pageItem.findViewById(R.id.legend_background).getBackground().setColorFilter(page.isDefaultPage() ? defaultColor : colorsArray[page.getIndex()], PorterDuff.Mode.MULTIPLY);
                TextView title = pageItem.findViewById(R.id.legend_title);
                title.setText(page.getName());
                TextView data = pageItem.findViewById(R.id.legend_value);

                if(showVehicles){
                    if(Configuration.advancedBookingTime1 == 0 && Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format_1, bookings, vehicles));
                    }else if(Configuration.advancedBookingTime1 == 0){
                        data.setText(getString(R.string.zone_bookings_format,bookings, advanced2, vehicles));
                    }else if(Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format,bookings, advanced1, vehicles));
                    }else{
                        data.setText(getString(R.string.zone_bookings_format_3, bookings, advanced1, advanced2, vehicles));
                    }
                }else{
                    if(Configuration.advancedBookingTime1 == 0 && Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format_2, bookings));
                    }else if(Configuration.advancedBookingTime1 == 0){
                        data.setText(getString(R.string.zone_bookings_format_1, bookings, advanced2));
                    }else if(Configuration.advancedBookingTime2 == 0){
                        data.setText(getString(R.string.zone_bookings_format_1, bookings, advanced1));
                    }else{
                        data.setText(getString(R.string.zone_bookings_format,bookings, advanced1, advanced2));
                    }
                }
                mFlowCapsLayout.addView(pageItem);
            }
        }

        boolean canPlot = ApiConfiguration.getDriverSettings().getPlotZones().contains(idZone);
        commonSetUp(idZone, showBid, canPlot);
    }

    private void commonSetUp(short idZone, boolean showBid, boolean canPlot) {
        // The surge row is shown when getSurge returns zero or more.
        zoneSheetSurge.setVisibility(ZonesController.getSurge(idZone) > -1 ? View.VISIBLE : View.GONE);
        zoneSheetId.setText(getString(R.string.simple_number_format, idZone));
        zoneSheetName.setText(ZonesController.getZoneNameFromId(idZone));

        // Shows "?" when there is neither a distance nor a location fix, and "-" when a location
        // exists but this zone has no distance. Otherwise it converts metres to the locale's unit
        // with one decimal; for example, 2.345 after conversion prints as 2.3 followed by the unit
        // string.
        Float distance = ZoneDistanceController.getDistance(idZone);
        String distanceFormatted;

        if (distance == null && LocationController.getLocation() == null) {
            distanceFormatted = "?";
        } else if (distance == null) {
            distanceFormatted = "-";
        } else {
            distanceFormatted = String.format(Locale.getDefault(), "%.1f%s",
                    UtilMethods.distanceFromMetres(distance, LocaleConfig.useMiles), getString(UtilMethods.distanceUnitString(LocaleConfig.useMiles)));
        }

        zoneSheetDistance.setText(distanceFormatted);

        // The commands are rebuilt on each call. Each one needs the driver to be working plus its
        // own setting.
        zoneSheetCommands.removeAllViews();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        boolean isWorking = StatusController.isWorking();

        if (isWorking && showBid) {
            // Each command does nothing once the activity has saved its state. Otherwise it stops
            // the indicator for the previous request of the same kind, sends the request, tracks
            // the new ID for doAfter and closes the sheet.
            MaterialListItem bidZoneListItem = new MaterialListItem(R.string.bid, R.string.ic_check_box, R.color.select, () -> {
                if(UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                getBaseActivity().stopLoading(uuidBid);
                reportEvent("ZoneJobBid");
                uuidBid = RalvirexMessenger.sendBid(idZone);
                getBaseActivity().startLoading(uuidBid);
                closeCommands();
                return null;
            });
            MaterialListItemView bidZone = new MaterialListItemView(getContext(), null, bidZoneListItem);
            bidZone.setLayoutParams(params);
            zoneSheetCommands.addView(bidZone);
        }

        // Enquiry is listed only when the driver settings enable zone enquiry.
        if (isWorking && ApiConfiguration.getDriverSettings().showZoneEnquiry()) {
            MaterialListItem zoneEnquiryListItem = new MaterialListItem(R.string.enquire, R.string.ic_help, R.color.green, () -> {
                if(UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                reportEvent("ZoneEnquiry");
                getBaseActivity().stopLoading(uuidQueryZone);
                uuidQueryZone = RalvirexMessenger.queryZone(idZone);
                getBaseActivity().startLoading(uuidQueryZone);
                closeCommands();
                return null;
            });
            MaterialListItemView enquireZone = new MaterialListItemView(getContext(), null, zoneEnquiryListItem);
            enquireZone.setLayoutParams(params);
            zoneSheetCommands.addView(enquireZone);
        }

        // Vehicle query is listed only when the driver settings enable it.
        if (isWorking && ApiConfiguration.getDriverSettings().showZoneVehicleQuery()) {
            MaterialListItem zoneVehicleQueryListItem = new MaterialListItem(R.string.vehicle_query, R.string.ic_car, R.color.steel_blue, () -> {
                if(UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                getBaseActivity().stopLoading(uuidVehicleQuery);
                reportEvent("VehicleQuery");
                uuidVehicleQuery = RalvirexMessenger.sendVehicleQuery(idZone);
                getBaseActivity().startLoading(uuidVehicleQuery);
                closeCommands();
                return null;
            });
            MaterialListItemView zoneVehicleQuery = new MaterialListItemView(getContext(), null, zoneVehicleQueryListItem);
            zoneVehicleQuery.setLayoutParams(params);
            zoneSheetCommands.addView(zoneVehicleQuery);
        }

        // Plot also needs web API version 27 or later and a zone from the plot list.
        if( isWorking && ApiConfiguration.webApiVersion >= 27 && canPlot){
            MaterialListItem plotListItem = new MaterialListItem(R.string.plot_in_zone, R.string.ic_plot, R.color.purple, () -> {
                if(UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
                    return null;
                }
                getBaseActivity().stopLoading(uuidPlot);
                reportEvent("PlotInZone");
                uuidPlot = RalvirexMessenger.plotInZone(idZone);
                getBaseActivity().startLoading(uuidPlot);
                closeCommands();
                return null;
            });
            MaterialListItemView plotZone = new MaterialListItemView(getContext(), null, plotListItem);
            plotZone.setLayoutParams(params);
            zoneSheetCommands.addView(plotZone);
        }
    }

    /**
     * On back pressed.
     */
    public boolean onBackPressed() {
        // Back closes an open sheet and consumes the press; returning false lets the caller handle
        // it.
        if (isCommandsOpen()) {
            closeCommands();
            return true;
        }
        return false;
    }

    @NonNull @Override
    public Function0<String> getScreenName() {
        // Fixed screen name reported to analytics.
        return () -> "Zones Tab";
    }

    @NonNull @Override
    public String getClassName() {
        return getClass().getSimpleName();
    }
}
