package com.ralvirex.driverapp;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.controllers.AutobidController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.data.MenuMode;
import com.ralvirex.driverapp.fragment.MainFragment;
import com.ralvirex.driverapp.fragment.jobOffer.JobOfferFragment;
import com.ralvirex.driverapp.fragment.jobOffer.LegacyJobOfferFragment;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.PassengerChatInterrupt;
import com.ralvirex.driverapp.util.Animations;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexStatus;
import com.mikepenz.materialdrawer.holder.StringHolder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.util.MaterialDrawerSliderViewExtensionsKt;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends BaseActivity implements JobOfferController.Listener, UserEnquiryController.Listener, StatusController.Listener, ZonesController.ZonesListener, Connection.ConnectionListener, Connection.InitConnectionListener, PaymentSubject.Listener, MessageController.Listener, LocationController.MockLocationListener, OdoMeterController.Listener, Connection.PrinterListener, PreBookingBidController.Listener, DocumentController.DocumentChangeListener, PrebookModeController.PrebookModeChangeListener, DriverDocumentController.DriverDocumentChangeListener, ZoneChangeController.Listener, OnBackProvider, QrCodePaymentController.QrCodePaymentListener, DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {
    private DrawerLayout drawerLayout;
    private MaterialDrawerSliderView leftDrawer;
    private MaterialDrawerSliderView rightDrawer;
    private View toolbarEmergencyView;
    private PrimaryDrawerItem logoutSticky;
    private List<IDrawerItem<?>> emergencyItems;
    private List<IDrawerItem<?>> telephoneItems;
    private List<IDrawerItem<?>> overflowItems;
    private MenuMode menuMode;
    private boolean lockMenu = false;
    private NavigationViewModel navigationViewModel;
    private MainNetworkViewModel mainNetworkViewModel;
    private View jobOfferCover;
    /**
     * Holds one back listener per fragment detail. Adding another listener for the same detail
     * replaces the earlier one.
     */
    private HashMap<NavigationViewModel.FragmentDetail, OnBackPressedListener> backListenerMap = new HashMap<>();
    /**
     * Created while the activity is constructed, so the runnables posted here (start-up checks,
     * menu timeout, job accept and reject) run on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Removes the fragment tagged by fragmentDetail and refreshes the toolbar, options menu and
     * meter. Does nothing if no fragment has that tag, or once state has been saved, because a
     * transaction committed then would throw.
     */
    private void removeFragment(NavigationViewModel.FragmentDetail fragmentDetail, int exitAnimation, boolean removeWithoutUpdatingToolbar) {
        if (UtilMethods.isAfterOnSaveInstanceState(this)) return;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentDetail.getTag());
        if (fragment != null) {
            // With removeWithoutUpdatingToolbar set, an empty back stack and no home fragment
            // open, home is shown instead and the fragment is not removed here. Otherwise the
            // screen would be left with no fragment.
            if (removeWithoutUpdatingToolbar && getSupportFragmentManager().getBackStackEntryCount() == 0 && !navigationViewModel.isFragmentOpen(MainActivity.this, NavigationViewModel.FragmentDetail.HOME_DETAIL))
                showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL, null, true);
            else {
                MainApplication.log("last_UI_action", "hide " + fragmentDetail.getTag());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(R.anim.fade_in, exitAnimation);
                ft.remove(fragment);
                // commitNow applies the removal synchronously, so the toolbar title, menu and
                // meter checks below already see the fragment as gone.
                ft.commitNow();
                setToolBarTitle();
                invalidateOptionsMenu();
                checkIfShouldUnhideMeter();
            }
        }
    }

    /**
     * Defers removeFragment until the activity is resumed. If it is already resumed, the lifecycle
     * brings a newly added observer up to the current state, so the removal runs straight away.
     */
    public void removeFragmentWhenAble(NavigationViewModel.FragmentDetail fragmentDetail, int exitAnimation, boolean removeWithoutUpdatingToolbar) {
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onResume(LifecycleOwner owner) {
                // The observer removes itself first, so each call removes the fragment at most
                // once even if the activity resumes again.
                getLifecycle().removeObserver(this);
                removeFragment(fragmentDetail, exitAnimation, removeWithoutUpdatingToolbar);
            }
        });
    }

    /**
     * Returns true when no back listener is registered for the detail. Otherwise it returns
     * whatever the registered listener decides.
     */
    private boolean onFragmentBackPressed(NavigationViewModel.FragmentDetail fragmentDetail) {
        OnBackPressedListener backPressedListener = getBackListener(fragmentDetail);
        return backPressedListener == null || backPressedListener.onBackPressed();
    }

    private OnBackPressedListener getBackListener(NavigationViewModel.FragmentDetail fragmentDetail) {
        return backListenerMap.get(fragmentDetail);
    }

    public void addFragmentBackListener(NavigationViewModel.FragmentDetail fragmentDetail, OnBackPressedListener backPressedListener) {
        backListenerMap.put(fragmentDetail, backPressedListener);
    }

    public void removeFragmentBackListener(NavigationViewModel.FragmentDetail fragmentDetail) {
        backListenerMap.remove(fragmentDetail);
    }

    @Override
    public Fragment getFragment(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public void onStatusChanged() {
        RalvirexStatus status = StatusController.getStatus();
        showVehicleOption();

        toolbarEmergencyView.setVisibility(StatusController.isEmergency() ? View.VISIBLE : View.GONE);

        if (status != null) {
            // A new vehicle callsign makes the cached vehicle details stale. They are cleared and
            // autobid is told before anything is fetched again.
            if (!UtilMethods.equals(status.VehicleCallsign, Configuration.VehicleCallsign)) {
                Configuration.VehicleCallsign = status.VehicleCallsign;
                Configuration.vehicleDetails = null;
                AutobidController.INSTANCE.onVehicleDetailsChanged();
                showVehicleOption();
                // Vehicle details are requested only for a non-null callsign. Settings are
                // reloaded on every callsign change, including a change to null.
                if (Configuration.VehicleCallsign != null) {
                    mainNetworkViewModel.getVehicleDetails();
                }
                mainNetworkViewModel.getSettings();
            }

            // Outside the main state or while a job is offered, go back to the home fragment
            // if the top fragment is one of those listed for going home on job start
            if (TaxiStateController.getCurrentState() != TaxiStateController.TaxiState.MAIN || JobOfferController.isOffering()) {
                NavigationViewModel.FragmentDetail topFragment = navigationViewModel.getTopFragmentDetail(MainActivity.this);
                for (NavigationViewModel.FragmentDetail fragment : navigationViewModel.getFragmentListForGoingToHomeOnJobStart()) {
                    if (topFragment == fragment) {
                        showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL, null, true);
                        break;
                    }
                }
            }

            //do if STATUS == CLEAR
            if (status.Status == RalvirexStatus.StatusType.CLEAR) {
                //reset zone show shows job or zone map
                Configuration.showZones = Configuration.ShowState.Job;
                if (Connection.isMeterActive() &&
                        MeterController.isUsingInternalMeter()) {
                    mainNetworkViewModel.finishMeter();
                }

                closeClearOnMeterDialog();
            }

            // set awake
            try {
                // Keeps the screen on only while the driver is working. Any failure to change the
                // window flags is ignored so the rest of the status update still runs.
                if (getWindow() != null && getWindow().getAttributes() != null) {
                    if (StatusController.isWorking()) {
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            } catch (Exception ignore) {
            }

            logoutSticky.setDescription(StatusController.isWorking() ? new StringHolder(R.string.logout_finish_description) : null);
            final ColorStateList notVisionImpairedColour = ColorStateList.valueOf(ContextCompat.getColor(MainActivity.this, R.color.logout_menu_text));
            // Outside working state the colour is null, which leaves the drawer item's default
            // colours in place.
            final ColorStateList colour = StatusController.isWorking() ? notVisionImpairedColour : null;
            logoutSticky.setTextColor(colour);
            logoutSticky.setIconColor(colour);
            logoutSticky.setDescriptionTextColor(colour);

            //update main drawer
            setMainDrawer();
            // getPosition returns -1 when the logout item is not in the drawer, so there is
            // nothing to refresh. In landscape it is a normal list item; otherwise it sits in the
            // sticky footer.
            if (MaterialDrawerSliderViewExtensionsKt.getPosition(leftDrawer, logoutSticky) != -1) {
                if (UtilMethods.isLandscape()) {
                    MaterialDrawerSliderViewExtensionsKt.updateItem(leftDrawer, logoutSticky);
                } else {
                    MaterialDrawerSliderViewExtensionsKt.updateStickyFooterItem(leftDrawer, logoutSticky);
                }
            }

            // Posted rather than run inline, so the start-up checks happen after this status
            // update has finished.
            handler.post(postStartUpRunnable);
            if (JobOfferController.isOffering()) {
                jobOfferCover.setVisibility(View.VISIBLE);
            } else if (jobOfferCover.getVisibility() == View.VISIBLE) {
                Animations.fade(jobOfferCover, false, null, 750L, 250L);
            }

            updateInternalMeter();
            DataStore.getPaymentSubject().notifyState();
        }
    }

    /**
     * Only the first matching check runs, in this order: downloaded update, mock locations,
     * printing, then the web API token.
     */
    private final Runnable postStartUpRunnable = () -> {
        if (ApiConfiguration.mdtUpdated) {
            onUpdateDownloaded();
        } else if (Configuration.isMockLocations) {
            onMockLocation();
        } else if (Connection.isPrinting()) {
            onPrintingStarted();
        } else {
            checkWebApiToken();
        }
    };

    /**
     * Shows the token dialog and returns false only when there is no token and the driver is
     * neither busy nor being offered a job. Returns true in every other case.
     */
    private boolean checkWebApiToken() {
        boolean isBusy = StatusController.isBusy();
        boolean isOffering = JobOfferController.isOffering();
        if (ApiConfiguration.webApiToken == null && !isBusy && !isOffering) {
            webApiTokenDialog();
            return false;
        }
        return true;
    }

    @Override
    public void onJobOffered(RalvirexJob jobToOffer) {
        // While a booking-code job is expected, the offer is ignored here entirely.
        if (!JobController.isExpectedBookingCodeJob()) {
            closeAllDialogs();

            // Finds which booking, if any, the offer screen already shows. The new or the legacy
            // offer fragment is checked depending on the accept-screen setting.
            Long bookingIdShown = null;
            if (ApiConfiguration.getDriverSettings().useNewAcceptScreen()) {
                String tag = NavigationViewModel.FragmentDetail.JOB_OFFER_DETAIL.getTag();
                final JobOfferFragment fragment = (JobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    bookingIdShown = fragment.getBookingId();
                }
            } else {
                String tag = NavigationViewModel.FragmentDetail.LEGACY_JOB_OFFER_DETAIL.getTag();
                final LegacyJobOfferFragment fragment = (LegacyJobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment != null) {
                    bookingIdShown = fragment.getBookingId();
                }
            }
            if (bookingIdShown != null) {
                MainApplication.log("onJobOffered", "Still showing old booking: " + bookingIdShown);
            }

            // The screen is rebuilt only for a booking that is not already shown. The auto-accept
            // booking never gets an offer screen.
            if (bookingIdShown == null || bookingIdShown != jobToOffer.BookingID) {
                hideFullScreenFragments();
                if (JobOfferController.autoAcceptBookingId == null || JobOfferController.autoAcceptBookingId != jobToOffer.BookingID) {
                    showJobOfferedFragment(false, jobToOffer.BookingID);
                }
            }

            // Auto-accept happens even when the same booking is already on screen.
            if (JobOfferController.autoAcceptBookingId != null && JobOfferController.autoAcceptBookingId == jobToOffer.BookingID) {
                JobOfferController.acceptJob();
            }
        }
    }

    /**
     * Closes full-screen fragments that would otherwise cover the job offer. The two web fragments
     * go through onBackPressedOrRemove; the rest are removed directly.
     */
    private void hideFullScreenFragments() {
        onBackPressedOrRemove(NavigationViewModel.FragmentDetail.HELP_WEB_DETAIL, true);
        onBackPressedOrRemove(NavigationViewModel.FragmentDetail.ANNOUNCEMENT_WEB_DETAIL, true);
        removeFragment(NavigationViewModel.FragmentDetail.ZONE_CHANGE_WARNING);
        removeFragment(NavigationViewModel.FragmentDetail.ZONE_CHANGED);
        removeFragment(NavigationViewModel.FragmentDetail.BID_DETAILS);
        removeFragment(NavigationViewModel.FragmentDetail.PREBOOKINGS_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_RADIUS);
        removeFragment(NavigationViewModel.FragmentDetail.AUTO_BID_ZONE);
        removeFragment(NavigationViewModel.FragmentDetail.DESTINATION_MODE_DETAIL_PERK);
        removeFragment(NavigationViewModel.FragmentDetail.INCENTIVES_OVERVIEW_INTO);
        removeFragment(NavigationViewModel.FragmentDetail.INCENTIVES_INTO);
        removeFragment(NavigationViewModel.FragmentDetail.INCENTIVE_SUMMARY);
        removeFragment(NavigationViewModel.FragmentDetail.PERKS);
        removeFragment(NavigationViewModel.FragmentDetail.PERKS_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.CHALLENGES);
        removeFragment(NavigationViewModel.FragmentDetail.CHALLENGE_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_INTRO);
        removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_WITHDRAW);
        removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_ENABLED);
        removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_CONFIRM_BANK_ACCOUNT_DETAILS);
        removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_LINK_ACCOUNT);
        removeFragment(NavigationViewModel.FragmentDetail.INSTAPAY_TERMS_AND_CONS);
    }

    @Override
    public void onJobAccepted(RalvirexJob jobToAccept) {
        // Runs 500 ms later. By then state may have been saved, and removeFragment then returns
        // without doing anything.
        handler.postDelayed(() -> {
            hideJobOfferInterrupt();
            removeFragment(NavigationViewModel.FragmentDetail.JOB_CODE_BOOKING_MAIN_DETAIL);
            removeFragment(NavigationViewModel.FragmentDetail.JOB_CODE_BOOKING_DETAIL);

            hideProfiles();

            showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL, null, true);

            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));

            // Make the MessageController notify its listeners
            MessageController.notifyListeners();
            mainNetworkViewModel.handleFraxionJob();
        }, 500L);
    }

    private void hideProfiles() {
        removeFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_DETAILS_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCE_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCES_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_DETAILS_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_LICENCE_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.VEHICLE_PROFILE_LICENCES_DETAIL);
        removeFragment(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS);
        removeFragment(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS_DETAILS);
    }


    @Override
    public void onJobRejected() {
        handler.postDelayed(() -> {
            hideJobOfferInterrupt();
            // Make the MessageController notify its listeners
            MessageController.notifyListeners();
        }, 500L);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Reset the timer to hide the menu
        handler.removeCallbacks(closeMenuRunnable);
        // Removing the callback first means reopening the menu restarts the 20-second timeout
        // rather than queueing a second close.
        handler.postDelayed(closeMenuRunnable, 20000L);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        setRightHandDrawer(menu);
        return true;
    }

    /**
     * Fills the right-hand drawer for the current menu mode. It then sets the drawer lock and
     * toolbar icon visibility from the top fragment and the offer and status state.
     */
    private void setRightHandDrawer(Menu menu) {
        NavigationViewModel.FragmentDetail fragmentDetail = navigationViewModel.getTopFragmentDetail(MainActivity.this);

        if (menuMode == MenuMode.Emergency) {
            setEmergencyItems();
            // The adapter is cleared before the new list is set, so items from the previous mode
            // never remain.
            rightDrawer.getItemAdapter().clear();
            rightDrawer.getItemAdapter().setNewList(emergencyItems, false);
        } else if (menuMode == MenuMode.Telephone) {
            setTelephoneItems();
            rightDrawer.getItemAdapter().clear();
            rightDrawer.getItemAdapter().setNewList(telephoneItems, false);
        } else {
            setOverflowItems();
            rightDrawer.getItemAdapter().clear();
            rightDrawer.getItemAdapter().setNewList(overflowItems, false);
        }

        // Decide if we should show icons
        boolean showIcons = !navigationViewModel.getShowActionsForOptionsMenu(this) && !JobOfferController.isOffering() && !UserEnquiryController.isNewFOBOffering()
                && ((NavigationViewModel.FragmentDetail.HOME_DETAIL.equals(fragmentDetail))
                || (NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(fragmentDetail) && DrawerItem.Telephone.isVisible(fragmentDetail))
                || (NavigationViewModel.FragmentDetail.PAYMENT_DETAIL.equals(fragmentDetail) && (StatusController.isWorking() || ApiConfiguration.getDriverSettings().contactOfficeAnyTime() || ApiConfiguration.getDriverSettings().showVoiceRequest())));

        // Decide if we should show right hand menu drawer (driver can access overflow items)
        if (lockMenu || !showIcons || !DrawerItem.OverflowIcon.isVisible(fragmentDetail))
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.END);
        else
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.END);

        // Iterate across menu icons and show/hide depending on what can be accessed from the top fragment
        for (DrawerItem drawerItem : DrawerItem.values()) {
            // Only icon items have a toolbar entry. Every other item is skipped here.
            if (drawerItem.isIcon()) {
                addItem(drawerItem, menu, showIcons && drawerItem.isVisible(fragmentDetail));
            }
        }
    }

    private void addItem(DrawerItem drawerItem, Menu menu, boolean show) {
        // Each icon DrawerItem must have its menu id in R.menu.menu; otherwise findItem returns
        // null. The icon shows only when both the view model allows menu items and show is true.
        menu.findItem(drawerItem.getMenuId()).setVisible(navigationViewModel.canAddItemToMenu(this) && show);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        DrawerItem drawerItem = DrawerItem.getByMenuId(item.getItemId());
        // Unknown items, and any item chosen after state is saved, fall through and return false.
        if (drawerItem != null && !UtilMethods.isAfterOnSaveInstanceState(this)) {
            switch (drawerItem) {
                case MapViewIcon:
                    if (navigationViewModel.isFragmentOpen(this, NavigationViewModel.FragmentDetail.HOME_DETAIL)) {
                        getMainFragment().showMapView();
                    }
                    updateActiveBidVisibility(true);
                    setOverflowItems();
                    rightDrawer.getItemAdapter().clear();
                    rightDrawer.getItemAdapter().setNewList(overflowItems, false);
                    invalidateOptionsMenu();
                    return true;

                case ZonesViewIcon:
                    MainFragment mainFragment = getMainFragment();
                    // The zones overlay and menu refresh need the home fragment open with a
                    // MainFragment present. The item still counts as handled when they are not.
                    if (navigationViewModel.isFragmentOpen(this, NavigationViewModel.FragmentDetail.HOME_DETAIL) && mainFragment != null) {
                        mainFragment.showZonesOverlay();
                        updateActiveBidVisibility(true);
                        setOverflowItems();
                        rightDrawer.getItemAdapter().clear();
                        rightDrawer.getItemAdapter().setNewList(overflowItems, false);
                        invalidateOptionsMenu();
                    }
                    return true;

                case PassengerChat:
                    logToolbarItemPressed("OpenPassengerChat", "Open PassengerChat");
                    showDialog(PassengerChatInterrupt.Companion.newInstance(), BaseInterrupt.InterruptTags.PASSENGER_CHAT, true);
                    return true;

                case MessagesIcon:
                    logToolbarItemPressed("OpenMessages", "Open messages");
                    showFragment(NavigationViewModel.FragmentDetail.MESSAGE_CENTRE_DETAIL);
                    return true;

                case EmergencyIcon:
                    logToolbarItemPressed("OpenEmergency", "Open Emergency");
                    setEmergencyItems();
                    rightDrawer.getItemAdapter().clear();
                    rightDrawer.getItemAdapter().setNewList(emergencyItems, false);
                    drawerLayout.openDrawer(Gravity.END);
                    return true;
                case StreetPickupIcon:
                    logToolbarItemPressed("OpenStreetPickup", "Open Street Pickup");
                    streetPickup();
                    return true;
                case TelephoneIcon:
                    logToolbarItemPressed("OpenPhoneOffice", "Open phone office");
                    setTelephoneItems();
                    rightDrawer.getItemAdapter().clear();
                    rightDrawer.getItemAdapter().setNewList(telephoneItems, false);
                    drawerLayout.openDrawer(Gravity.END);
                    return true;
                case SoonToClearIcon:
                    if (UtilMethods.isAfterOnSaveInstanceState(this)) return true;
                    mainNetworkViewModel.soonToClear();
                    return true;
                case OverflowIcon:
                    logToolbarItemPressed("OpenRightHandMenu", "Open right hand menu");
                    setOverflowItems();
                    rightDrawer.getItemAdapter().clear();
                    rightDrawer.getItemAdapter().setNewList(overflowItems, false);
                    drawerLayout.openDrawer(Gravity.END);
                    return true;
                default:
                    return super.onOptionsItemSelected(item);
            }
        }

        // Reached only for an unknown menu id or after state has been saved.
        return false;
    }
}
