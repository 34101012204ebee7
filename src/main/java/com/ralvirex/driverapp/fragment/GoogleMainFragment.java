/*
 * Runs the driver's home screen, which stacks a map, a zones list, a secondary panel, fare, extra
 * and payment-required overlays, a journey-details panel and a zones overlay as child fragments,
 * with a floating address search and a GPS status icon above them. refreshFragments is the central
 * path. Each refresh method compares the fragment a base-class getter now returns with the one
 * cached in a field, then replaces, shows and updates, or hides the container content.
 * refreshViews then syncs the details flag and the map buttons. Listeners are attached in onResume
 * and removed in onPause. Search input goes to DataStore's geo subject, whose results come back
 * through the result overloads.
 */
package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController;
import com.ralvirex.driverapp.businesslogic.gps.models.GpsState;
import com.ralvirex.driverapp.contents.MapOverlayJourneyDetails;
import com.ralvirex.driverapp.contents.SecondaryAddressFragment;
import com.ralvirex.driverapp.contents.ZonesOverlayFragment;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.Destination;
import com.ralvirex.driverapp.interfaces.FragmentContent;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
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
import com.ralvirex.driverapp.viewmodel.GoogleMainViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class GoogleMainFragment extends MainFragment implements JobOfferController.Listener, GeoSubject.AutocompleteListener,
        GeoSubject.LocationListener, GeoSubject.PlacesDetailListener, GeoSubject.SearchListener, GpsController.GpsListener,
        StatusController.Listener, OnBackPressedListener {

    /**
     * Bundle keys for the fields that must survive recreation; the SHOW_COVER key is declared
     * public further down.
     */
    private static final String OLD_STAGE = "OLD_STAGE";
    private static final String OPENED = "OPENED";

    /**
     * Non-null exactly while the journey-details panel is added. Back handling, refreshViews and
     * hideJourneyBreakdown all read its null state as "panel closed".
     */
    private FragmentContent journeyBreakdownFrag;
    private ZonesFragment zonesFrag;
    /**
     * Non-null while the zones overlay is added. toggleZonesOverlay sets and clears it in step
     * with Configuration.showZones.
     */
    private ZonesOverlayFragment zonesOverlayFrag;
    /**
     * Cached instances last placed in their containers. The refresh methods compare them by
     * identity with the getters' results to choose between replace and update.
     */
    private MapFragment mapFrag;
    private FragmentContent overlayFareFrag;
    private FragmentContent overlayExtraFrag;
    private FragmentContent overlayPaymentRequireFrag;
    private FragmentContent secondaryFrag;
    /**
     * Whether meterCover is visible. It is kept in a field and in the saved bundle so a recreated
     * view shows the same cover.
     */
    private boolean showCover;
    /**
     * Stage index seen at the last status change, used to detect a stage switch. It is an Integer
     * that may be null, which is why it is saved with putSerializable rather than putInt.
     */
    private Integer oldStage;
    private View rootView;
    private View mToolBarShiv;
    private View mockBottom;
    private TextView mGpsIconStatus;
    private TextView mGpsIcon;
    private FloatingSearchView mSearchView;
    /**
     * Set once the journey panel has been opened automatically or toggled. It is cleared in the
     * MAIN and ARRIVED_AT_DESTINATION states, so the automatic opening in refreshFragments fires
     * at most once between those resets.
     */
    private boolean opened;
    /**
     * True when the initial-job-view setting equals the second preference value. The journey panel
     * then opens automatically, and a back press reopens it instead of closing it.
     */
    private boolean defaultOpen;
    /**
     * True when the fragment was rebuilt from a saved bundle. onResume then skips its initial
     * empty autocomplete request.
     */
    private boolean savedState;

    private View mSecondaryShiv;

    public static final String SHOW_COVER = "SHOW_COVER";
    private View meterCover;

    private GoogleMainViewModel viewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_google_main, container, false);
        defaultOpen = SettingsController.getInitialJobView().equals(getString(R.string.initial_job_view_pref_2_value));
        // Raised above its siblings in the layout so the secondary panel draws over the map and
        // overlays.
        rootView.findViewById(R.id.fMainSecondaryContainer).bringToFront();
        mSecondaryShiv = rootView.findViewById(R.id.fSecondaryShiv);
        mToolBarShiv = rootView.findViewById(R.id.fToolBarShiv);
        meterCover = rootView.findViewById(R.id.meterCover);
        mockBottom = rootView.findViewById(R.id.mock_bottom);
        mSearchView = rootView.findViewById(R.id.floating_search_view);

        mGpsIconStatus = rootView.findViewById(R.id.btnGpsStatus);
        mGpsIcon = rootView.findViewById(R.id.btnGpsIcon);

        // The view model is scoped to this fragment, and its observers are registered before any
        // other setup.
        viewModel = new ViewModelProvider(this).get(GoogleMainViewModel.class);
        setupObservers();

        // When restoring, the saved values win. On a fresh start, oldStage takes the current stage
        // index, so the first onStatusChanged does not announce a stage that was already current.
        if (savedInstanceState != null) {
            oldStage = (Integer) savedInstanceState.getSerializable(OLD_STAGE);
            showCover = savedInstanceState.getBoolean(SHOW_COVER);
            opened = savedInstanceState.getBoolean(OPENED);
            savedState = true;
        } else {
            oldStage = JobController.getCurrentStageIndex();
            savedState = false;
            opened = false;
            showCover = false;
        }

        //Add an OnQueryChangeListener
        mSearchView.setOnQueryChangeListener(new FloatingSearchView.OnQueryChangeListener() {
            @Override
            public void onSearchTextChanged(String oldQuery, String newQuery) {
                // autocomplete reports whether a request was actually issued. The spinner runs
                // only for a non-empty query that was sent. Anything else, such as clearing the
                // text to "", stops the spinner so it cannot keep spinning with no result coming.
                boolean searched = DataStore.getGeoSubject().autocomplete(newQuery, LocationController.getLocation());
                if (!newQuery.isEmpty() && searched) {
                    // Checking first avoids restarting an animation that is already running.
                    if (!mSearchView.isLoading()) {
                        mSearchView.startLoading();
                    }
                } else {
                    mSearchView.stopLoading();
                }
            }

            @Override
            public void onSetOnMap() {
                // Hands location picking to the map. The map fragment can be null, so the call is
                // guarded.
                MapFragment mf = getMapFragment();
                if (mf != null) {
                    mf.setOnMapMode();
                }
            }
        });

        //Add OnFocusChangeListener
        mSearchView.setOnFocusChangeListener(new FloatingSearchView.OnFocusChangeListener() {
            @Override
            public void onFocus() {
                // Gaining focus asks for initial suggestions around the current location. They
                // arrive through result(list, complete).
                DataStore.getGeoSubject().searchInitial(LocationController.getLocation());
            }

            @Override
            public void onClose() {
                MapFragment mf = getMapFragment();
                if (mf != null) {
                    // Closing the search hands the map back to tracking the vehicle.
                    mf.initialiseTracking();
                }
            }
        });

        mSearchView.setOnSearchListener(new FloatingSearchView.OnSearchListener() {
            @Override
            public void onSuggestionClicked(AddressSuggestion searchSuggestion) {
                // A place suggestion without coordinates first needs a details lookup. Its answer
                // arrives in result(AddressSuggestion), which sets the destination and closes the
                // search. Every other suggestion becomes the destination at once.
                if (searchSuggestion.isPlace() && !searchSuggestion.hasLocation()) {
                    DataStore.getGeoSubject().getPlaceDetails(searchSuggestion);
                } else {
                    updateDestination(new Destination(searchSuggestion));
                }
            }

            @Override
            public void onSearchAction(String currentQuery) {
                // Same loading rule as for text changes, applied to an explicit search. Its
                // results come back through result(String, LatLng).
                boolean searched = DataStore.getGeoSubject().search(currentQuery, LocationController.getLocation());
                if (!currentQuery.isEmpty() && searched) {
                    if (!mSearchView.isLoading()) {
                        mSearchView.startLoading();
                    }
                } else {
                    mSearchView.stopLoading();
                }
            }
        });

        //Set the suggestion binder
        mSearchView.setOnBindSuggestionCallback(new SearchSuggestionsAdapter.OnBindSuggestionCallback() {
            @Override
            public void onBindSuggestion(IconImageView leftIcon, BodyTextView bodyText, AddressSuggestion item, int itemPosition) {
                // Only an explicit MODE_NIGHT_YES default selects the white icons; every other
                // mode uses the black ones. A favourite shows a star even if it is also a zone, a
                // zone shows a flag, and everything else shows a pin.
                boolean isNightMode = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
                if (item.isFavorite()) {
                    leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), isNightMode ? R.drawable.ic_star_white_24dp : R.drawable.ic_star_black_24dp));
                } else {
                    if (item.isZone()) {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), isNightMode ? R.drawable.ic_flag_white_24dp : R.drawable.ic_flag_black_24dp));
                    } else {
                        leftIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), isNightMode ? R.drawable.ic_place_white_24dp : R.drawable.ic_place_black_24dp));
                    }
                }
                // Dims the icon whichever branch chose it.
                leftIcon.setAlpha(0.36f);
            }
        });

        // Hint and GPS icon are set from the current state before the child fragments are looked
        // up.
        setupSearchHint();
        handleGpsState(GpsController.getState());
        loadFragments();
        // The fields are seeded from whatever the child manager already holds in each container,
        // such as after recreation. The first refresh then compares against what is actually shown
        // and takes the update path for the same instance instead of replacing it.
        secondaryFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainSecondary);
        overlayFareFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainFareOverlay);
        overlayExtraFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainExtraOverlay);
        overlayPaymentRequireFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainPaymentRequiredOverlay);

        zonesFrag = (ZonesFragment) getChildFragmentManager().findFragmentById(R.id.fMainZones);
        mapFrag = (MapFragment) getChildFragmentManager().findFragmentById(R.id.fMainMap);
        // Buttons are wired to the fragment the getter returns now, which may differ from the one
        // just found in the container.
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.setupButtons(rootView);
        }
        zonesOverlayFrag = (ZonesOverlayFragment) getChildFragmentManager().findFragmentById(R.id.fMainZonesOverlay);
        journeyBreakdownFrag = (FragmentContent) getChildFragmentManager().findFragmentById(R.id.fMainJourney);

        // Reapplies the cover state restored above.
        meterCover.setVisibility(!showCover ? View.GONE : View.VISIBLE);

        // Reserves 68dp of space at the bottom in landscape and 130dp in portrait, converted to
        // pixels.
        ViewGroup.LayoutParams layoutParams = mockBottom.getLayoutParams();
        layoutParams.height = UtilMethods.dpToPx(UtilMethods.isLandscape() ? 68 : 130);
        mockBottom.setLayoutParams(layoutParams);

        return rootView;
    }

    private void setupObservers() {
        // The reported status height becomes the bottom margin of mockBottom. The observer is
        // bound to the view lifecycle, so it stops when the view is destroyed. The cast requires
        // the parent layout to use margin-based params.
        viewModel.getOnStatusHeightLiveData().observe(getViewLifecycleOwner(), height -> {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mockBottom.getLayoutParams();
            params.bottomMargin = height;
            mockBottom.setLayoutParams(params);
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The first full refresh runs once the view exists, so fragment transactions have their
        // containers.
        refreshFragments();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every attach here has a matching remove in onPause, so these callbacks only reach the
        // fragment between resume and pause.
        GpsController.attach(this);
        JobOfferController.attach(this);
        StatusController.attach(this);
        // The casts pick the attach overload for each listener interface. This fragment implements
        // all four, so an uncast call would be ambiguous.
        DataStore.getGeoSubject().attach((GeoSubject.LocationListener) this);
        DataStore.getGeoSubject().attach((GeoSubject.AutocompleteListener) this);
        DataStore.getGeoSubject().attach((GeoSubject.PlacesDetailListener) this);
        DataStore.getGeoSubject().attach((GeoSubject.SearchListener) this);
        // Registers under HOME_DETAIL so the activity routes back presses to onBackPressed.
        mainActivity.addFragmentBackListener(NavigationViewModel.FragmentDetail.HOME_DETAIL, this);

        // Only on a fresh start is a null-query autocomplete sent for the current location. Its
        // results fill the suggestion list through result(list, complete).
        if (!savedState) {
            DataStore.getGeoSubject().autocomplete(null, LocationController.getLocation());
        }
        // Runs the status handler directly because status changes made while paused were not
        // delivered. This brings stage messages and fragments up to date.
        onStatusChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
        GpsController.remove(this);
        JobOfferController.remove(this);
        StatusController.remove(this);
        DataStore.getGeoSubject().remove((GeoSubject.LocationListener) this);
        DataStore.getGeoSubject().remove((GeoSubject.AutocompleteListener) this);
        DataStore.getGeoSubject().remove((GeoSubject.PlacesDetailListener) this);
        DataStore.getGeoSubject().remove((GeoSubject.SearchListener) this);
        mainActivity.removeFragmentBackListener(NavigationViewModel.FragmentDetail.HOME_DETAIL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the nullable Integer as a Serializable so a null stage round-trips.
        outState.putSerializable(OLD_STAGE, oldStage);
        outState.putBoolean(SHOW_COVER, showCover);
        outState.putBoolean(OPENED, opened);
    }

    @Override
    public void showOnlySwipeBar(boolean show) {
        // The flag is stored even when the view is gone, so onCreateView applies it later.
        showCover = show;
        if (meterCover != null) {
            if (show) {
                meterCover.setVisibility(View.VISIBLE);
            } else {
                meterCover.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is offered in order to the zones list, the zones overlay, the map, and finally the
        // journey panel. The first one that consumes it ends the search.
        ZonesFragment zFrag = getZonesFragment();
        if (zFrag != null) {
            if (zFrag.onBackPressed()) {
                return true;
            }
        }
        // While the zones overlay is open, back is always consumed. Either the overlay handles it,
        // or the overlay is closed and the options menu is rebuilt.
        if (zonesOverlayFrag != null) {
            if (zonesOverlayFrag.onBackPressed()) {
                return true;
            }
            hideZonesOverlay();
            mainActivity.invalidateOptionsMenu();
            return true;
        }
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            if (mapFragment.onBackPressed()) {
                return true;
            }
        }
        // With defaultOpen, back reopens a closed panel. Without it, back closes an open panel.
        // For example, defaultOpen with the panel already open falls through to false, so the
        // activity handles the press.
        if (defaultOpen) {
            if (journeyBreakdownFrag == null) {
                toggleJourneyBreakdown();
                return true;
            }
        } else if (journeyBreakdownFrag != null) {
            toggleJourneyBreakdown();
            return true;
        }
        return false;
    }

    @Override
    public void onStatusChanged() {
        // The stage index may be null when there is no job.
        Integer newStage = JobController.getCurrentStageIndex();
        refreshFragments();
        // Announces only a real switch to a non-null, non-zero stage. For example, 1 to 2 shows a
        // message, while 2 to 0 and 2 to null do not. Stage 0 is announced by onJobAccepted
        // through showFirstStageMessage instead.
        if (!UtilMethods.equals(newStage, oldStage) && newStage != null && newStage != 0) {
            showStageMessage();
        }
        // Updated whether or not a message was shown, so each switch is announced once.
        oldStage = newStage;
    }

    @Override
    public void refreshFragments() {

        // In the MAIN and ARRIVED_AT_DESTINATION states, the auto-open latch is reset for the next
        // job.
        if (TaxiStateController.getCurrentState() == TaxiStateController.TaxiState.MAIN || TaxiStateController.getCurrentState() == TaxiStateController.TaxiState.ARRIVED_AT_DESTINATION) {
            opened = false;
        } else {
            // Opens the panel automatically only if it is closed, defaultOpen is set, and it has
            // not been opened since the last reset. A driver who closes it is therefore not
            // overridden by every later refresh.
            if (journeyBreakdownFrag == null && defaultOpen) {
                if (!opened) {
                    opened = true;
                    FragmentContent address = getSecondaryFragment();
                    if (address instanceof SecondaryAddressFragment) {
                        ((SecondaryAddressFragment) address).setDetailsOpen(true);
                    }
                    MainApplication.log("last_UI_action", "show toggleJourneyBreakdown");
                    journeyBreakdownFrag = new MapOverlayJourneyDetails();
                    getChildFragmentManager().
                            beginTransaction().setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_down).replace(R.id.fMainJourney, journeyBreakdownFrag).
                            commitAllowingStateLoss();
                }
            }
        }

        // The order matters. Each overlay refresh may close the journey panel and the zones
        // overlay, and refreshViews then reads the final state to decide the map buttons.
        refreshZonesFrag();
        setupSearchHint();
        refreshMapFrag();
        refreshSecondaryFrag();
        refreshOverlayExtraFrag();
        refreshOverlayFareFrag();
        refreshOverlayPaymentRequiredFrag();
        refreshViews();
        // When an overlay refresh has just closed the zones overlay, toggleZonesOverlay has
        // already set showZones to Job, so the overlay stays hidden here.
        if (Configuration.showZones != Configuration.ShowState.Job) {
            showZonesOverlay();
        } else {
            hideZonesOverlay();
        }
    }

    private void refreshViews() {

        // The secondary panel's details flag mirrors whether the journey panel exists.
        FragmentContent address = getSecondaryFragment();
        if (journeyBreakdownFrag != null) {
            if (address instanceof SecondaryAddressFragment) {
                ((SecondaryAddressFragment) address).setDetailsOpen(true);
            }
        } else {
            if (address instanceof SecondaryAddressFragment) {
                ((SecondaryAddressFragment) address).setDetailsOpen(false);
            }
        }

        // The journey panel is closed in the main state.
        if (TaxiStateController.getState() instanceof StateMain) {
            hideJourneyBreakdown();
        }

        MapFragment mf = getMapFragment();
        if (mf != null) {
            FragmentContent extra = getMapOverlayExtraFragment();
            FragmentContent fare = getMapOverlayFareFragment();
            // Map buttons show only when none of the zones overlay, extra overlay or fare overlay
            // is present. The payment-required overlay is not part of this test.
            if (zonesOverlayFrag == null && extra == null && fare == null) {
                mf.showButtons();
            } else {
                mf.hideButtons();
            }
        }
    }

    @Override
    public void onStateChanged(GpsState state) {
        handleGpsState(state);
    }

    /**
     * A null state is ignored. Each known state sets the GPS glyph and colour, and the status text
     * is visible only with a satellite fix.
     */
    private void handleGpsState(GpsState state) {
        if (state == null)
            return;
        switch (state) {
            case UNKNOWN:
                mGpsIconStatus.setVisibility(View.GONE);
                mGpsIconStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.app_light_text_primary));
                mGpsIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.app_light_text_primary));
                mGpsIcon.setText(R.string.ic_no_gps);
                break;
            case ESTIMATED_FIX:
                mGpsIconStatus.setVisibility(View.GONE);
                mGpsIconStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.app_light_text_primary));
                mGpsIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.app_light_text_primary));
                mGpsIcon.setText(R.string.ic_hollow_gps);
                break;
            case SATELLITE_FIX:
                mGpsIconStatus.setVisibility(View.VISIBLE);
                mGpsIcon.setTextColor(ContextCompat.getColor(getContext(), R.color.select));
                mGpsIconStatus.setTextColor(ContextCompat.getColor(getContext(), R.color.select));
                mGpsIcon.setText(R.string.ic_hollow_gps);
                break;
        }
    }

    @Override
    public void refreshSecondaryFrag() {
        FragmentContent frag = getSecondaryFragment();
        // Three cases apply. A new instance replaces the container content and becomes the cache.
        // The same instance is shown if hidden, then updated. No fragment now but a cached one
        // means the cached one is updated and hidden.
        if (frag != null && secondaryFrag != frag) {
            //new frag
            MainApplication.log("last_UI_action", "show refreshSecondaryFrag");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).
                    replace(R.id.fMainSecondary, frag).
                    commitAllowingStateLoss();
            mSecondaryShiv.setVisibility(View.VISIBLE);
            secondaryFrag = frag;
        } else if (frag != null) {
            //old frag, need update
            MainApplication.log("last_UI_action", "update refreshSecondaryFrag");
            if (frag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).show(frag).commitAllowingStateLoss();
            }
            frag.update();
            mSecondaryShiv.setVisibility(View.VISIBLE);
        } else if (secondaryFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshSecondaryFrag");
            //no frag, but old frag, need clear
            secondaryFrag.update();
            if (!secondaryFrag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).hide(secondaryFrag).commitAllowingStateLoss();
            }
            mSecondaryShiv.setVisibility(View.GONE);
        } else {
            mSecondaryShiv.setVisibility(View.GONE);
        }

        // Repeats the details-flag sync because the replace above may have changed which secondary
        // fragment is current.
        FragmentContent address = getSecondaryFragment();
        if (journeyBreakdownFrag != null) {
            if (address instanceof SecondaryAddressFragment) {
                ((SecondaryAddressFragment) address).setDetailsOpen(true);
            }
        } else {
            if (address instanceof SecondaryAddressFragment) {
                ((SecondaryAddressFragment) address).setDetailsOpen(false);
            }
        }
    }

    @Override
    public void refreshOverlayFareFrag() {
        FragmentContent frag = getMapOverlayFareFragment();
        // Any visible fare overlay, new or existing, closes the journey panel and the zones
        // overlay so they do not stack over it.
        if (frag != null && overlayFareFrag != frag) {
            //new frag
            MainApplication.log("last_UI_action", "show refreshOverlayFrag");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).replace(R.id.fMainFareOverlay, frag).commitAllowingStateLoss();
            overlayFareFrag = frag;
            hideJourneyBreakdown();
            hideZonesOverlay();
        } else if (frag != null) {
            //old frag, need update
            MainApplication.log("last_UI_action", "update refreshOverlayFrag");
            if (frag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).show(frag).commitAllowingStateLoss();
            }
            hideJourneyBreakdown();
            hideZonesOverlay();
            frag.update();
        } else if (overlayFareFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshOverlayFrag");
            //no frag, but old frag, need clear
            overlayFareFrag.update();
            if (!overlayFareFrag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).hide(overlayFareFrag).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void refreshOverlayExtraFrag() {
        FragmentContent frag = getMapOverlayExtraFragment();
        // Same replace, update or hide rule as the fare overlay, applied to the extra overlay
        // container.
        if (frag != null && overlayExtraFrag != frag) {
            //new frag
            MainApplication.log("last_UI_action", "show refreshOverlayFrag");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).replace(R.id.fMainExtraOverlay, frag).commitAllowingStateLoss();
            overlayExtraFrag = frag;
            hideJourneyBreakdown();
            hideZonesOverlay();
        } else if (frag != null) {
            //old frag, need update
            MainApplication.log("last_UI_action", "update refreshOverlayFrag");
            if (frag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).show(frag).commitAllowingStateLoss();
            }
            hideJourneyBreakdown();
            hideZonesOverlay();
            frag.update();
        } else if (overlayExtraFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshOverlayFrag");
            //no frag, but old frag, need clear
            overlayExtraFrag.update();
            if (!overlayExtraFrag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).hide(overlayExtraFrag).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void refreshOverlayPaymentRequiredFrag() {
        FragmentContent frag = getMapOverlayPaymentRequiredFrag();
        // Same rule again for the payment-required overlay, including closing the journey panel
        // and zones overlay.
        if (frag != null && overlayPaymentRequireFrag != frag) {
            //new frag
            MainApplication.log("last_UI_action", "show refreshOverlayPaymentRequiredFrag");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).replace(R.id.fMainPaymentRequiredOverlay, frag).commitAllowingStateLoss();
            overlayPaymentRequireFrag = frag;
            hideJourneyBreakdown();
            hideZonesOverlay();
        } else if (frag != null) {
            //old frag, need update
            MainApplication.log("last_UI_action", "update refreshOverlayPaymentRequiredFrag");
            if (frag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).show(frag).commitAllowingStateLoss();
            }
            hideJourneyBreakdown();
            hideZonesOverlay();
            frag.update();
        } else if (overlayPaymentRequireFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshOverlayPaymentRequiredFrag");
            //no frag, but old frag, need clear
            overlayPaymentRequireFrag.update();
            if (!overlayPaymentRequireFrag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_left, R.anim.fade_out).hide(overlayPaymentRequireFrag).commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void refreshMapFrag() {
        // The map is never hidden or removed. When the getter returns null, this branch only logs.
        MapFragment frag = getMapFragment();
        if (frag != null && mapFrag != frag) {
            //new frag
            MainApplication.log("last_UI_action", "replace refreshMapFrag");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.fMainMap, (Fragment) frag).commitAllowingStateLoss();
            // Buttons inside rootView are rebound to the incoming map instance.
            frag.setupButtons(rootView);
            mapFrag = frag;
        } else if (frag != null) {
            //old frag, need update
            MainApplication.log("last_UI_action", "Show refreshMapFrag");
            frag.setupButtons(rootView);
            // The existing map is rebound and told about the stage on every refresh, whether or
            // not the stage changed.
            frag.onStageChanged();
        } else if (mapFrag != null) {
            MainApplication.log("last_UI_action", "remove refreshMapFrag");
        }
    }

    @Override
    public void refreshZonesFrag() {
        ZonesFragment frag = getZonesFragment();
        // A new zones list receives this fragment's arguments. The toolbar shiv is invisible while
        // the list is shown and visible again once it is hidden.
        if (frag != null && zonesFrag != frag) {
            //new frag
            if (getArguments() != null) {
                frag.setArguments(getArguments());
            }
            MainApplication.log("last_UI_action", "show refreshZonesFrag");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).replace(R.id.fMainZones, frag).commitAllowingStateLoss();
            zonesFrag = frag;
            mToolBarShiv.setVisibility(View.INVISIBLE);
        } else if (frag != null) {
            //old frag, need update
            MainApplication.log("last_UI_action", "update refreshZonesFrag");
            if (frag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).show(frag).commitAllowingStateLoss();
            }
            mToolBarShiv.setVisibility(View.INVISIBLE);
        } else if (zonesFrag != null && !zonesFrag.isHidden()) {
            //no frag, but old frag, need clear
            MainApplication.log("last_UI_action", "remove refreshZonesFrag");
            if (!zonesFrag.isHidden()) {
                getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.fade_in, R.anim.fade_out).hide(zonesFrag).commitAllowingStateLoss();
                mToolBarShiv.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void hideJourneyBreakdown() {
        if (journeyBreakdownFrag != null) {
            toggleJourneyBreakdown();
        }
    }

    @Override
    public void toggleJourneyBreakdown() {
        // After the activity has saved its state, the toggle does nothing, so the field and the
        // screen stay in agreement.
        if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity()))
            return;
        // Set even when closing, so refreshFragments will not automatically reopen a panel the
        // driver has dismissed.
        opened = true;

        if (journeyBreakdownFrag == null) {
            FragmentContent address = getSecondaryFragment();
            if (address instanceof SecondaryAddressFragment) {
                ((SecondaryAddressFragment) address).setDetailsOpen(true);
            }
            MainApplication.log("last_UI_action", "show toggleJourneyBreakdown");
            journeyBreakdownFrag = new MapOverlayJourneyDetails();
            getChildFragmentManager().
                    beginTransaction().setCustomAnimations(R.anim.journey_in, R.anim.journey_out).replace(R.id.fMainJourney, journeyBreakdownFrag).
                    commitAllowingStateLoss();
        } else {
            FragmentContent address = getSecondaryFragment();
            if (address instanceof SecondaryAddressFragment) {
                ((SecondaryAddressFragment) address).setDetailsOpen(false);
            }
            MainApplication.log("last_UI_action", "remove toggleJourneyBreakdown");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.journey_in, R.anim.journey_out).remove(journeyBreakdownFrag).commitAllowingStateLoss();
            // Cleared after the removal so that null again means the panel is closed.
            journeyBreakdownFrag = null;
        }
        // Map buttons and the details flag are recalculated for the new panel state.
        refreshViews();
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
        // Skipped after the activity has saved its state, leaving zonesOverlayFrag and showZones
        // unchanged.
        if (UtilMethods.isAfterOnSaveInstanceState(getBaseActivity())) {
            return;
        }
        if (zonesOverlayFrag == null) {
            // The overlay is created with its filter turned off.
            Bundle bundle = new Bundle();
            bundle.putBoolean("UseFilter", false);
            zonesOverlayFrag = new ZonesOverlayFragment();
            zonesOverlayFrag.setArguments(bundle);
            MainApplication.log("last_UI_action", "show toggleZonesOverlay");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_up).replace(R.id.fMainZonesOverlay, zonesOverlayFrag).commitAllowingStateLoss();
            // The global flag tracks the overlay, so later refreshFragments calls keep it open
            // rather than hiding it.
            Configuration.showZones = Configuration.ShowState.Zones;
            mToolBarShiv.setVisibility(View.INVISIBLE);
        } else {
            FragmentContent address = getSecondaryFragment();
            if (address instanceof SecondaryAddressFragment) {
                ((SecondaryAddressFragment) address).setDetailsOpen(false);
            }
            MainApplication.log("last_UI_action", "remove toggleZonesOverlay");
            getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_up).remove(zonesOverlayFrag).commitAllowingStateLoss();
            Configuration.showZones = Configuration.ShowState.Job;
            zonesOverlayFrag = null;
            // With the overlay gone, the toolbar shiv becomes visible again.
            mToolBarShiv.setVisibility(View.VISIBLE);
        }
        refreshViews();
    }

    @Override
    public void showDestinationSearch() {
        // Destination search runs on the map, and the journey panel and zones overlay are closed
        // so they do not cover it.
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            mapFragment.showDestinationSearch();
        }
        hideJourneyBreakdown();
        hideZonesOverlay();
    }

    @Override
    public void onStageSelected(RalvirexJob.Stage stage) {
        MapFragment mapFragment = getMapFragment();
        if (mapFragment != null) {
            // Centres the map on the selected stage's coordinates, then clears both panels out of
            // the way.
            mapFragment.focusOnStage(UtilMethods.toLatLng(stage));
        }
        hideJourneyBreakdown();
        hideZonesOverlay();
    }

    @Override
    public void onJobAccepted(RalvirexJob job) {
        // A newly accepted job starts with the signature flag cleared, and its first stage is
        // announced here because onStatusChanged skips stage 0.
        DataStore.setSignatureSet(false);
        showFirstStageMessage();
    }

    /**
     * The remaining offer callbacks need no action on this screen.
     */
    @Override
    public void onJobOfferTick() {

    }

    @Override
    public void onJobRejecting() {

    }

    @Override
    public void onJobRejected() {

    }

    @Override
    public void onJobOffered(RalvirexJob job) {

    }

    @Override
    public void result(ArrayList<AddressSuggestion> addressSuggestions, boolean complete) {
        // Each batch, partial or not, replaces the visible suggestions. The spinner stops only
        // when the batch is marked complete.
        mSearchView.swapSuggestions(addressSuggestions);
        if (complete) {
            mSearchView.stopLoading();
        }
    }


    @Override
    public void result(AddressSuggestion addressSuggestion) {
        // Place details have arrived for a clicked suggestion, so it becomes the destination and
        // the search closes.
        updateDestination(new Destination(addressSuggestion));
        mSearchView.close();
    }

    @Override
    public void result(String name, LatLng latLng) {
        // A search hit is applied only while the driver is busy. The destination is built with
        // type 0 from the given name and coordinates.
        if (StatusController.isBusy()) {
            updateDestination(new Destination(name, (short) 0, latLng.latitude, latLng.longitude));
        }
    }

    @Override
    public void updateSigSet() {
        FragmentContent extra = getMapOverlayExtraFragment();
        FragmentContent fare = getMapOverlayFareFragment();
        if (extra != null) {
            extra.update();
        } else if (fare != null) {
            fare.update();
        }
    }

    private void setupSearchHint() {
        // getString needs an attached activity, so the hint is left unchanged while detached.
        if (getActivity() != null) {
            RalvirexJob.Stage stage = JobController.getCurrentStage();
            // Coordinates of exactly 0,0 count as unset. A DESTINATION stage at 0,0 gets the "set
            // destination" hint, while one with real coordinates gets "change destination". Stage
            // types other than DESTINATION and VIA leave the hint unchanged.
            if (stage != null && stage.Type != null && (stage.Latitude != 0 || stage.Longitude != 0)) {
                switch (stage.Type) {
                    case DESTINATION:
                        mSearchView.setSearchHint(getString(R.string.change_destination_address));
                        break;
                    case VIA:
                        mSearchView.setSearchHint(getString(R.string.change_via_address));
                        break;
                    default:
                        break;
                }
            } else if (stage != null && stage.Type != null) {
                switch (stage.Type) {
                    case DESTINATION:
                        mSearchView.setSearchHint(getString(R.string.set_destination_address));
                        break;
                    case VIA:
                        mSearchView.setSearchHint(getString(R.string.set_via_address));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void continueReroute() {
        // Uses the cached map instance set in onCreateView or refreshMapFrag, not the getter.
        mapFrag.continueReroute();
    }

    @Override
    public View getRootView() {
        return rootView;
    }
}
