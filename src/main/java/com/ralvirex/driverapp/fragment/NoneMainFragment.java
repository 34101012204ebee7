/*
 * Runs the driver's main screen while a job or its absence is shown, by keeping child fragments
 * and a few views in step with the current taxi state and job stage. Lifecycle entry points and
 * controller callbacks, such as status changes, job acceptance and geo search results, all lead
 * into refreshFragments(). That method swaps, shows, hides or updates each child container in a
 * fixed order and then sets the zones overlay from Configuration.showZones. The fields that cache
 * the child fragments are compared by identity with what the getters return now, and that
 * comparison picks replace, show-and-update or hide. The toggle methods add or remove the journey
 * breakdown and zones overlay and then call refreshViews(), which may toggle the breakdown again.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.contents.MapOverlayJourneyDetails;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.Destination;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.state.StateArrivedAtDestination;
import com.ralvirex.driverapp.state.StateMain;
import com.ralvirex.driverapp.util.AddressSuggestion;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.GeoSubject;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.floatingsearchview.FloatingSearchView;
import com.ralvirex.driverapp.view.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.ralvirex.driverapp.view.floatingsearchview.util.view.BodyTextView;
import com.ralvirex.driverapp.view.floatingsearchview.util.view.IconImageView;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Listens to job offers, status changes and the three kinds of geo search results. It also takes
 * back presses for the home detail screen. Every listener is attached in onResume and removed in
 * onPause.
 */
public class NoneMainFragment extends com.ralvirex.driverapp.fragment.MainFragment implements JobOfferController.Listener, GeoSubject.AutocompleteListener, GeoSubject.PlacesDetailListener, GeoSubject.SearchListener, StatusController.Listener, OnBackPressedListener {

    /**
     * Bundle key for showCover. It is public, so the same key can be used from other classes.
     */
    public static final String SHOW_COVER = "SHOW_COVER";
    private static final String OLD_STAGE = "OLD_STAGE";
    private static final String OPENED = "OPENED";
    /**
     * Non-null exactly while a journey details fragment has been placed in fMainJourney. The
     * toggle and show/hide methods test this field for null to know whether the breakdown is open.
     */
    private com.ralvirex.driverapp.interfaces.FragmentContent journeyBreakdownFrag;
    /**
     * The secondary fragment last placed in fMainSecondary. refreshSecondaryFrag compares it by
     * identity with getSecondaryFragment() to choose between replacing, updating or hiding.
     */
    private com.ralvirex.driverapp.interfaces.FragmentContent secondaryFrag;
    private com.ralvirex.driverapp.interfaces.FragmentContent overlayFareFrag;
    private com.ralvirex.driverapp.interfaces.FragmentContent overlayExtraFrag;
    private com.ralvirex.driverapp.interfaces.FragmentContent overlayPaymentRequiredFrag;
    private ZonesFragment zonesFrag;

    /**
     * Non-null only while the zones overlay is attached. toggleZonesOverlay sets it together with
     * Configuration.showZones.
     */
    private com.ralvirex.driverapp.contents.ZonesOverlayFragment zonesOverlayFrag;

    private View rootView;
    private View meterCover;
    private View mSecondaryShiv;
    private View mToolBarShiv;
    /**
     * True when the meter cover is shown in place of the secondary shiv. The two views are always
     * set to opposite visibilities.
     */
    private boolean showCover;
    private View plotDestination;

    private FloatingSearchView mSearchView;
    /**
     * True when the view was rebuilt from a saved bundle. onResume then skips the initial empty
     * autocomplete.
     */
    private boolean savedState;
    /**
     * Stage index seen at the last status change, possibly null. A stage message is shown only
     * when the current index differs from this one.
     */
    private Integer oldStage;
    /**
     * Set once the journey breakdown has been opened in a job state. refreshFragments opens it
     * automatically only while this is false, and clears it again in the MAIN and
     * ARRIVED_AT_DESTINATION states.
     */
    private boolean opened;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_none_main, container, false);
        View secondaryFragment = rootView.findViewById(R.id.fMainSecondaryContainer);
        mSecondaryShiv = rootView.findViewById(R.id.fSecondaryShiv);
        mToolBarShiv = rootView.findViewById(R.id.fToolBarShiv);
        meterCover = rootView.findViewById(R.id.meterCover);
        plotDestination = rootView.findViewById(R.id.plot_destination);
        mSearchView = rootView.findViewById(R.id.floating_search_view);
        // Raises the secondary container above its siblings in z-order, so it draws over the other
        // child containers in the same parent.
        secondaryFragment.bringToFront();

        // Restores the three flags after recreation. OLD_STAGE is read back with getSerializable
        // because the stage index may be null.
        if (savedInstanceState != null) {
            oldStage = (Integer) savedInstanceState.getSerializable(OLD_STAGE);
            showCover = savedInstanceState.getBoolean(SHOW_COVER);
            opened = savedInstanceState.getBoolean(OPENED);
            savedState = true;
        } else {
            // On a fresh start oldStage is seeded with the current index. The first
            // onStatusChanged from onResume then sees no change and shows no stage message for a
            // stage that was already active.
            oldStage = JobController.getCurrentStageIndex();
            savedState = false;
            opened = false;
            showCover = false;
        }

        mSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {

            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // autocomplete reports whether a lookup was actually started. The spinner runs
                // only when the query is non-empty and a lookup began, so an empty or refused
                // query stops any running spinner.
                boolean searchStarted = DataStore.getGeoSubject().autocomplete(newQuery, LocationController.getLocation());
                if (!newQuery.isEmpty() && searchStarted) {
                    if (!mSearchView.isLoading()) {
                        mSearchView.startLoading();
                    }
                } else {
                    mSearchView.stopLoading();
                }
            }

            public void onSetOnMap() {
            }
        });

        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // On focus, suggestions are requested for the current location before the driver
                // types anything.
                DataStore.getGeoSubject().searchInitial(LocationController.getLocation());
            }

            @Override
            public void onClose() {
                // Closing the search view also hides the destination panel. refreshViews shows the
                // panel again while the current stage still lacks a location.
                hideDestinationSearch();
            }
        });

        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(AddressSuggestion searchSuggestion) {
                // A place suggestion without coordinates must be resolved first. Its details
                // arrive later through result(AddressSuggestion), which sets the destination and
                // closes the search view. Any other suggestion becomes the destination at once.
                if (searchSuggestion.isPlace() && !searchSuggestion.hasLocation()) {
                    DataStore.getGeoSubject().getPlaceDetails(searchSuggestion);
                } else {
                    Destination destination = new Destination(searchSuggestion);
                    updateDestination(destination);
                    hideDestinationSearch();
                }
            }

            @Override
            public void onSearchAction(String query) {
                DataStore.getGeoSubject().search(query, LocationController.getLocation());
            }
        });

        mSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(IconImageView leftIcon, BodyTextView textView, AddressSuggestion item, int itemPosition) {
                // Chooses a white icon in forced night mode and a black one otherwise. Favourite
                // is checked before zone, so a suggestion that is both gets the star. Every icon
                // is drawn at 36 percent opacity.
                boolean nightMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;

                if (item.isFavorite()) {
                    if (nightMode) {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_star_white_24dp));
                    } else {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_star_black_24dp));
                    }
                    leftIcon.setAlpha(.36f);
                } else if (item.isZone()) {
                    if (nightMode) {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_flag_white_24dp));
                    } else {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_flag_black_24dp));
                    }
                    leftIcon.setAlpha(.36f);
                } else {
                    if (nightMode) {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_place_white_24dp));
                    } else {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_place_black_24dp));
                    }
                    leftIcon.setAlpha(.36f);
                }
            }
        });

        // The search hint and loadFragments run before the child lookups below. After recreation,
        // findFragmentById returns the restored children, and the refresh methods then compare
        // against those instead of adding duplicates.
        setupSearchHint();
        loadFragments();
        secondaryFrag = (com.ralvirex.driverapp.interfaces.FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainSecondary);
        overlayFareFrag = (com.ralvirex.driverapp.interfaces.FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainFareOverlay);
        overlayExtraFrag = (com.ralvirex.driverapp.interfaces.FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainExtraOverlay);
        overlayPaymentRequiredFrag = (com.ralvirex.driverapp.interfaces.FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainPaymentRequiredOverlay);
        zonesFrag = (ZonesFragment) getChildFragmentManager().findFragmentById(R.id.fMainZones);
        zonesOverlayFrag = (com.ralvirex.driverapp.contents.ZonesOverlayFragment) getChildFragmentManager().findFragmentById(R.id.fMainZonesOverlay);
        journeyBreakdownFrag = (com.ralvirex.driverapp.interfaces.FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainJourney);

        // Applies the restored or default cover flag. This matches what showOnlySwipeBar does once
        // the view exists.
        if (showCover) {
            meterCover.setVisibility(View.VISIBLE);
            mSecondaryShiv.setVisibility(View.GONE);
        } else {
            meterCover.setVisibility(View.GONE);
            mSecondaryShiv.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Clears all four search callbacks before the view goes. The anonymous listeners hold this
        // fragment, so clearing them means the search view keeps no references to it after its
        // view is gone.
        mSearchView.setOnQueryChangeListener(null);
        mSearchView.setOnFocusChangeListener((FloatingSearchView.OnFocusChangeListener) null);
        mSearchView.setOnSearchListener(null);
        mSearchView.setOnBindSuggestionCallback(null);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Brings every child container in line with the current state as soon as the view
        // hierarchy exists.
        refreshFragments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached only while resumed, so search results and status changes never
        // reach a paused fragment. onPause removes each one in the same order.
        JobOfferController.attach(this);
        StatusController.attach(this);
        DataStore.getGeoSubject().attach((GeoSubject.AutocompleteListener) this);
        DataStore.getGeoSubject().attach((GeoSubject.PlacesDetailListener) this);
        DataStore.getGeoSubject().attach((GeoSubject.SearchListener) this);
        mainActivity.addFragmentBackListener(NavigationViewModel.FragmentDetail.HOME_DETAIL, this);

        // The initial autocomplete with a null query runs only on a fresh start. After restoration
        // the saved search UI state is kept.
        if (!savedState) {
            DataStore.getGeoSubject().autocomplete(null, LocationController.getLocation());
        }
        // Calls the status handler directly to catch up on any change that happened while the
        // fragment was paused.
        onStatusChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        JobOfferController.remove(this);
        StatusController.remove(this);
        DataStore.getGeoSubject().remove((GeoSubject.AutocompleteListener) this);
        DataStore.getGeoSubject().remove((GeoSubject.PlacesDetailListener) this);
        DataStore.getGeoSubject().remove((GeoSubject.SearchListener) this);
        mainActivity.removeFragmentBackListener(NavigationViewModel.FragmentDetail.HOME_DETAIL);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable is used because oldStage is a boxed Integer that may be null, which
        // putInt cannot hold.
        outState.putSerializable(OLD_STAGE, oldStage);
        outState.putBoolean(SHOW_COVER, showCover);
        outState.putBoolean(OPENED, opened);
    }

    @Override
    public void showOnlySwipeBar(boolean show) {
        // The flag is stored even before the views exist. onCreateView then applies it when the
        // layout is inflated.
        showCover = show;
        if (meterCover != null && mSecondaryShiv != null) {
            if (show) {
                meterCover.setVisibility(View.VISIBLE);
                mSecondaryShiv.setVisibility(View.GONE);
            } else {
                meterCover.setVisibility(View.GONE);
                mSecondaryShiv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is offered first to the zones fragment and then to the zones overlay. If the
        // overlay does not consume it, the overlay is closed, the options menu is rebuilt and the
        // press still counts as handled.
        ZonesFragment zonesFragment = getZonesFragment();
        if (zonesFragment != null) {
            if (zonesFragment.onBackPressed()) {
                return true;
            }
        }
        if (zonesOverlayFrag != null) {
            if (zonesOverlayFrag.onBackPressed()) {
                return true;
            }
            hideZonesOverlay();
            mainActivity.invalidateOptionsMenu();
            return true;
        }
        if (journeyBreakdownFrag == null) {
            toggleJourneyBreakdown();
            return true;
        }
        return false;
    }

    // JobOffer Listener
    @Override
    public void onJobOffered(RalvirexJob job) {
        // do nothing
    }

    @Override
    public void onJobOfferTick() {
        // do nothing
    }

    @Override
    public void onJobAccepted(RalvirexJob job) {
        // A newly accepted job starts with no signature recorded, and its first stage message is
        // shown at once.
        DataStore.setSignatureSet(false);
        showStageMessage();
    }

    @Override
    public void onJobRejecting() {
        // do nothing
    }

    @Override
    public void onJobRejected() {
        // do nothing
    }

    @Override
    public void onStageSelected(RalvirexJob.Stage selectedStage) {
        // do nothing
    }

    @Override
    public void onStatusChanged() {
        // Shows a stage message only when the index changed and the new one is a non-null,
        // non-zero index. For example, 1 to 2 shows a message, while 1 to 0 or 1 to null does not.
        // Fragments are refreshed on every call either way.
        Integer currentStage = JobController.getCurrentStageIndex();
        refreshFragments();
        if (!UtilMethods.equals(currentStage, oldStage)) {
            if (currentStage != null && currentStage != 0) {
                showStageMessage();
            }
        }
        oldStage = currentStage;
    }

    private boolean notNullLocation(RalvirexJob.Stage stage) {
        return notNullLocation(UtilMethods.toLatLng(stage));
    }

    /**
     * Treats (0, 0) as no location. (0.0, 5.0) counts as set, and only both coordinates at zero or
     * a null LatLng count as missing.
     */
    private boolean notNullLocation(LatLng latLng) {
        return latLng != null && (latLng.latitude != 0 || latLng.longitude != 0);
    }

    @Override
    public void refreshFragments() {
        // The journey breakdown opens by itself once per active stretch. opened blocks repeat
        // openings until the state returns to MAIN or ARRIVED_AT_DESTINATION, which resets it.
        // This path slides the breakdown up and does not check whether state was already saved.
        TaxiStateController.TaxiState stateType = TaxiStateController.getCurrentState();
        if (stateType == TaxiStateController.TaxiState.MAIN || stateType == TaxiStateController.TaxiState.ARRIVED_AT_DESTINATION) {
            opened = false;
        } else {
            if (journeyBreakdownFrag == null && !opened) {
                opened = true;
                com.ralvirex.driverapp.interfaces.FragmentContent sec = getSecondaryFragment();
                if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                    ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(true);
                }
                MainApplication.log("last_UI_action", "show toggleJourneyBreakdown");
                journeyBreakdownFrag = new MapOverlayJourneyDetails();
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down)
                        .replace(R.id.fMainJourney, journeyBreakdownFrag)
                        .commitAllowingStateLoss();
            }
        }


        // The order matters. Each overlay refresh hides the journey breakdown, the zones overlay
        // and the destination search while it is shown, and refreshViews, which runs after them,
        // can show the breakdown and the search again.
        refreshZonesFrag();
        setupSearchHint();
        refreshSecondaryFrag();
        refreshOverlayExtraFrag();
        refreshOverlayFareFrag();
        refreshOverlayPaymentRequiredFrag();
        refreshViews();
        // The zones overlay follows the shared Configuration.showZones flag. Because
        // toggleZonesOverlay writes that flag, the last toggle decides the overlay after every
        // refresh.
        if (Configuration.showZones == Configuration.ShowState.Job) {
            hideZonesOverlay();
        } else {
            showZonesOverlay();
        }
    }

    /**
     * Sets the secondary address fragment's details open to match whether the breakdown is shown.
     * It then applies state rules: StateMain hides the breakdown and the search, and any state
     * other than StateArrivedAtDestination shows the breakdown. So in such states a breakdown that
     * was just closed is reopened here.
     */
    private void refreshViews() {
        com.ralvirex.driverapp.interfaces.FragmentContent sec = getSecondaryFragment();
        if (journeyBreakdownFrag != null) {
            if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(true);
            }
        } else {
            if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(false);
            }
        }
        TaxiStateController.StateInterface stateInterface = TaxiStateController.getState();
        if (stateInterface instanceof StateMain) {
            hideJourneyBreakdown();
            hideDestinationSearch();
        } else if (!(stateInterface instanceof StateArrivedAtDestination)) {
            showJourneyBreakdown();
        }
        RalvirexJob.Stage stage = JobController.getCurrentStage();
        // A non-pickup stage without a location forces destination entry: the search can't be
        // closed and the panel is shown. For example, a VIA stage at (0, 0) locks the search open,
        // while a PICKUP stage at (0, 0) does not.
        if (stage != null && !notNullLocation(stage) && stage.Type != RalvirexJob.StageType.PICKUP) {
            mSearchView.setCloseable(false);
            showDestinationSearch();
        } else {
            mSearchView.setCloseable(true);
        }
    }

    @Override
    public void refreshSecondaryFrag() {
        com.ralvirex.driverapp.interfaces.FragmentContent secFrag = getSecondaryFragment();
        // Three cases. A different fragment is swapped into fMainSecondary with a fade. The same
        // fragment is shown if it was hidden and then updated. No fragment means the old one gets
        // a final update and is hidden. The shiv is shown only when a secondary fragment exists
        // and the cover is off.
        if (secFrag != null && secondaryFrag != secFrag) {
            MainApplication.log("last_UI_action", "show refreshSecondaryFrag");
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fMainSecondary, secFrag)
                    .commitAllowingStateLoss();
            mSecondaryShiv.setVisibility(showCover ? View.GONE : View.VISIBLE);
            secondaryFrag = secFrag;
        } else if (secFrag != null) {
            MainApplication.log("last_UI_action", "update refreshSecondaryFrag");
            if (secFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .show(secFrag).commitAllowingStateLoss();
            }
            secFrag.update();
            mSecondaryShiv.setVisibility(showCover ? View.GONE : View.VISIBLE);
        } else if (secondaryFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshSecondaryFrag");
            secondaryFrag.update();
            if (!secondaryFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .hide(secondaryFrag).commitAllowingStateLoss();
            }
            mSecondaryShiv.setVisibility(View.GONE);
        } else {
            mSecondaryShiv.setVisibility(View.GONE);
        }
        // Repeats the details-open sync, so a freshly swapped secondary fragment reflects whether
        // the breakdown is shown.
        com.ralvirex.driverapp.interfaces.FragmentContent sec = getSecondaryFragment();
        if (journeyBreakdownFrag != null) {
            if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(true);
            }
        } else {
            if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(false);
            }
        }
    }


    @Override
    public void refreshMapFrag() {
        // do nothing
    }

    @Override
    public void refreshOverlayFareFrag() {
        // Fare overlay: it follows the same replace, show-and-update and hide cases as the
        // secondary container. While the overlay is present it hides the journey breakdown, the
        // zones overlay and the destination search. On removal the old overlay is updated only
        // when it is still visible.
        com.ralvirex.driverapp.interfaces.FragmentContent overlayFrag = getMapOverlayFareFragment();
        if (overlayFrag != null && overlayFareFrag != overlayFrag) {
            MainApplication.log("last_UI_action", "show refreshOverlayFrag");
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                    .replace(R.id.fMainFareOverlay, overlayFrag)
                    .commitAllowingStateLoss();
            overlayFareFrag = overlayFrag;
            hideJourneyBreakdown();
            hideZonesOverlay();
            hideDestinationSearch();
        } else if (overlayFrag != null) {
            MainApplication.log("last_UI_action", "update refreshOverlayFrag");
            if (overlayFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                        .show(overlayFrag).commitAllowingStateLoss();
            }
            hideJourneyBreakdown();
            hideZonesOverlay();
            hideDestinationSearch();
            overlayFrag.update();
        } else if (overlayFareFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshOverlayFrag");
            if (!overlayFareFrag.isHidden()) {
                overlayFareFrag.update();
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                        .hide(overlayFareFrag).commitAllowingStateLoss();
            }
        }
    }


    @Override
    public void refreshOverlayExtraFrag() {
        // Extra overlay: same cases as the fare overlay. On removal, the old overlay gets its last
        // update before the visibility check, whether or not it is already hidden.
        com.ralvirex.driverapp.interfaces.FragmentContent overlayFrag = getMapOverlayExtraFragment();
        if (overlayFrag != null && overlayExtraFrag != overlayFrag) {
            MainApplication.log("last_UI_action", "show refreshOverlayFrag");
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                    .replace(R.id.fMainExtraOverlay, overlayFrag)
                    .commitAllowingStateLoss();
            overlayExtraFrag = overlayFrag;
            hideJourneyBreakdown();
            hideZonesOverlay();
            hideDestinationSearch();
        } else if (overlayFrag != null) {
            MainApplication.log("last_UI_action", "update refreshOverlayFrag");
            if (overlayFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                        .show(overlayFrag).commitAllowingStateLoss();
            }
            hideJourneyBreakdown();
            hideZonesOverlay();
            hideDestinationSearch();
            overlayFrag.update();
        } else if (overlayExtraFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshOverlayFrag");
            overlayExtraFrag.update();
            if (!overlayExtraFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                        .hide(overlayExtraFrag).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void refreshOverlayPaymentRequiredFrag() {
        // Payment-required overlay: same cases and side effects as the extra overlay, on its own
        // container and cached field.
        com.ralvirex.driverapp.interfaces.FragmentContent overlayFrag = getMapOverlayPaymentRequiredFrag();
        if (overlayFrag != null && overlayPaymentRequiredFrag != overlayFrag) {
            MainApplication.log("last_UI_action", "show refreshOverlayPaymentRequiredFrag");
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                    .replace(R.id.fMainPaymentRequiredOverlay, overlayFrag)
                    .commitAllowingStateLoss();
            overlayPaymentRequiredFrag = overlayFrag;
            hideJourneyBreakdown();
            hideZonesOverlay();
            hideDestinationSearch();
        } else if (overlayFrag != null) {
            MainApplication.log("last_UI_action", "update refreshOverlayPaymentRequiredFrag");
            if (overlayFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                        .show(overlayFrag).commitAllowingStateLoss();
            }
            hideJourneyBreakdown();
            hideZonesOverlay();
            hideDestinationSearch();
            overlayFrag.update();
        } else if (overlayPaymentRequiredFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshOverlayPaymentRequiredFrag");
            overlayPaymentRequiredFrag.update();
            if (!overlayPaymentRequiredFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out)
                        .hide(overlayPaymentRequiredFrag).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void refreshZonesFrag() {
        // On first placement the zones fragment receives this fragment's arguments before the
        // transaction. The toolbar shiv is invisible while zones are shown and visible again once
        // they are hidden.
        ZonesFragment zFrag = getZonesFragment();
        if (zFrag != null && zonesFrag != zFrag) {
            if (getArguments() != null) {
                zFrag.setArguments(getArguments());
            }
            MainApplication.log("last_UI_action", "show refreshZonesFrag");
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                    .replace(R.id.fMainZones, zFrag)
                    .commitAllowingStateLoss();
            zonesFrag = zFrag;
            mToolBarShiv.setVisibility(View.INVISIBLE);
        } else if (zFrag != null) {
            MainApplication.log("last_UI_action", "update refreshZonesFrag");
            if (zFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .show(zFrag).commitAllowingStateLoss();
            }
            mToolBarShiv.setVisibility(View.INVISIBLE);
        } else if (zonesFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshZonesFrag");
            if (!zonesFrag.isHidden()) {
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                        .hide(zonesFrag).commitAllowingStateLoss();
            }
            mToolBarShiv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideJourneyBreakdown() {
        // Hiding or showing goes through the toggle, so nothing changes after the activity has
        // saved its state.
        if (journeyBreakdownFrag != null) {
            toggleJourneyBreakdown();
        }
    }

    private void showJourneyBreakdown() {
        if (journeyBreakdownFrag == null) {
            toggleJourneyBreakdown();
        }
    }

    @Override
    public void toggleJourneyBreakdown() {
        // After onSaveInstanceState nothing happens, not even the opened flag. Otherwise the
        // breakdown is created or removed, the secondary details flag is set to match, and
        // refreshViews runs. That refresh can reopen a breakdown that was just removed in a job
        // state.
        if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
            opened = true;
            if (journeyBreakdownFrag == null) {
                com.ralvirex.driverapp.interfaces.FragmentContent sec = getSecondaryFragment();
                if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                    ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(true);
                }
                MainApplication.log("last_UI_action", "show toggleJourneyBreakdown");
                journeyBreakdownFrag = new MapOverlayJourneyDetails();
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.journey_in, R.anim.journey_out)
                        .replace(R.id.fMainJourney, journeyBreakdownFrag).commitAllowingStateLoss();
            } else {
                com.ralvirex.driverapp.interfaces.FragmentContent sec = getSecondaryFragment();
                if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                    ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(false);
                }
                MainApplication.log("last_UI_action", "remove toggleJourneyBreakdown");
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.journey_in, R.anim.journey_out)
                        .remove(journeyBreakdownFrag).commitAllowingStateLoss();
                journeyBreakdownFrag = null;
            }
            refreshViews();
        }
    }

    @Override
    public void showMapView() {
        // Showing the map means closing the zones overlay if it is open.
        if (zonesOverlayFrag != null) {
            toggleZonesOverlay();
        }
    }

    @Override
    public void showZonesOverlay() {
        if (zonesOverlayFrag == null) {
            toggleZonesOverlay();
        }
    }

    private void hideZonesOverlay() {
        if (zonesOverlayFrag != null) {
            toggleZonesOverlay();
        }
    }

    private void toggleZonesOverlay() {
        // Opening creates an overlay with UseFilter set to false, records ShowState.Zones and
        // hides the toolbar shiv. Closing records ShowState.Job and shows the shiv. Because
        // refreshFragments reads Configuration.showZones, the choice outlives this fragment's
        // view.
        if (!UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
            if (zonesOverlayFrag == null) {
                Bundle zonesArgs = new Bundle();
                zonesArgs.putBoolean("UseFilter", false);
                zonesOverlayFrag = new com.ralvirex.driverapp.contents.ZonesOverlayFragment();
                zonesOverlayFrag.setArguments(zonesArgs);
                MainApplication.log("last_UI_action", "show toggleZonesOverlay");
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_up)
                        .replace(R.id.fMainZonesOverlay, zonesOverlayFrag)
                        .commitAllowingStateLoss();
                Configuration.showZones = Configuration.ShowState.Zones;
                mToolBarShiv.setVisibility(View.INVISIBLE);
            } else {
                com.ralvirex.driverapp.interfaces.FragmentContent sec = getSecondaryFragment();
                if (sec instanceof com.ralvirex.driverapp.contents.SecondaryAddressFragment) {
                    ((com.ralvirex.driverapp.contents.SecondaryAddressFragment) sec).setDetailsOpen(false);
                }
                MainApplication.log("last_UI_action", "remove toggleZonesOverlay");
                getChildFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_up)
                        .remove(zonesOverlayFrag).commitAllowingStateLoss();
                Configuration.showZones = Configuration.ShowState.Job;
                zonesOverlayFrag = null;
                mToolBarShiv.setVisibility(View.VISIBLE);
            }
            refreshViews();
        }
    }

    @Override
    public void showDestinationSearch() {
        plotDestination.setVisibility(View.VISIBLE);
    }

    private void hideDestinationSearch() {
        plotDestination.setVisibility(View.GONE);
    }

    @Override
    public void result(ArrayList<AddressSuggestion> suggestions, boolean finished) {
        // Partial batches replace the list but keep the spinner running. Only a finished result
        // stops it.
        mSearchView.swapSuggestions(suggestions);
        if (finished) {
            mSearchView.stopLoading();
        }
    }

    @Override
    public void result(AddressSuggestion suggestion) {
        // Reached after getPlaceDetails resolves a clicked place. close() triggers the focus
        // listener's onClose, which also hides the destination panel.
        Destination destination = new Destination(suggestion);
        updateDestination(destination);
        mSearchView.close();
    }

    @Override
    public void updateSigSet() {
        // Only one overlay is updated. The extra overlay takes precedence, and the fare overlay is
        // updated only when there is no extra overlay.
        com.ralvirex.driverapp.interfaces.FragmentContent f = getMapOverlayExtraFragment();
        com.ralvirex.driverapp.interfaces.FragmentContent oFFrag = getMapOverlayFareFragment();
        if (f != null) {
            f.update();
        } else if (oFFrag != null) {
            oFFrag.update();
        }
    }

    @Override
    public void continueReroute() {
        // do nothing
    }

    private void setupSearchHint() {
        // Needs an attached activity for getString. Only DESTINATION and VIA stages change the
        // hint, so any other stage type keeps the previous hint. A stage with coordinates gets a
        // "change" prompt, and one at (0, 0) gets a "set" prompt.
        if (getActivity() != null) {
            boolean stageExists;
            RalvirexJob.Stage stage = JobController.getCurrentStage();
            stageExists = stage != null && stage.Type != null;
            if (stageExists && (stage.Latitude != 0 || stage.Longitude != 0)) {
                switch (stage.Type) {
                    case DESTINATION:
                        mSearchView.setSearchHint(getString(R.string.change_destination_address));
                        break;
                    case VIA:
                        mSearchView.setSearchHint(getString(R.string.change_via_address));
                        break;
                }
            } else if (stageExists) {
                switch (stage.Type) {
                    case DESTINATION:
                        mSearchView.setSearchHint(getString(R.string.set_destination_address));
                        break;
                    case VIA:
                        mSearchView.setSearchHint(getString(R.string.set_via_address));
                        break;
                }
            }
        }
    }

    @Override
    public View getRootView() {
        // The view inflated in onCreateView. It is null before the first inflation.
        return rootView;
    }
}
