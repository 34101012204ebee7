package com.ralvirex.driverapp;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.AudioJackController;
import com.ralvirex.driverapp.controllers.AutobidController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PasswordChangeController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.MenuMode;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.fragment.jobOffer.JobOfferFragment;
import com.ralvirex.driverapp.fragment.jobOffer.LegacyJobOfferFragment;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.meter.InternalMeter;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.mikepenz.materialdrawer.widget.MaterialDrawerSliderView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.HOME_DETAIL;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.INCENTIVES_INTO;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.INCENTIVE_SUMMARY;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.INSTAPAY_INTRO;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.JOB_OFFER_DETAIL;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.LEGACY_JOB_OFFER_DETAIL;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.NEW_FEATURES_DETAIL;
import static com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail.VOICE_INTRO_DETAIL;

/**
 * Screen host for the driver flow. It listens to many controllers while in the foreground. Every
 * attach in onPostResume has a matching remove in onPause, so callbacks never reach a paused
 * activity.
 */
public class MainActivity extends BaseActivity
        implements JobOfferController.Listener, UserEnquiryController.Listener, StatusController.Listener, ZonesController.ZonesListener, Connection.ConnectionListener, Connection.InitConnectionListener, PaymentSubject.Listener, MessageController.Listener, LocationController.MockLocationListener, OdoMeterController.Listener, Connection.PrinterListener, PreBookingBidController.Listener, DocumentController.DocumentChangeListener, PrebookModeController.PrebookModeChangeListener, DriverDocumentController.DriverDocumentChangeListener, ZoneChangeController.Listener, OnBackProvider, QrCodePaymentController.QrCodePaymentListener, DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {

    public boolean showNewFeatures;
    private MenuMode menuMode;
    private MaterialDrawerSliderView leftDrawer;
    public boolean showVoiceIntro;

    public boolean showIncentiveSummary = true;

    private String driverForename, driverSurname, driverCallNumber;

    private String newEmail;

    private boolean lockMenu = false;
    private Uri outputFileUri;
    private TextToSpeech textToSpeech;
    private DrawerLayout drawerLayout;
    private NavigationViewModel.FragmentDetail drawerItemSelected;
    private NavigationViewModel navigationViewModel;

    private final Handler handler = new Handler();

    /**
     * The top-fragment check lets this be posted more than once without stacking duplicate message
     * centre screens. The two runnables below follow the same pattern.
     */
    private final Runnable messageCenterRunnable = () -> {
        if (!navigationViewModel.isTopFragment(this, NavigationViewModel.FragmentDetail.MESSAGE_CENTRE_DETAIL)) {
            showFragment(NavigationViewModel.FragmentDetail.MESSAGE_CENTRE_DETAIL);
        }
    };

    private final Runnable fobEligibleRunnable = () -> {
        if (!navigationViewModel.isTopFragment(this, NavigationViewModel.FragmentDetail.FOB_ELIGIBLE)) {
            showFragment(NavigationViewModel.FragmentDetail.FOB_ELIGIBLE);
        }
    };

    private final Runnable driverLicenesesEditedRunnable = () -> {
        if (!navigationViewModel.isTopFragment(this, NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCES_DETAIL)) {
            showFragment(NavigationViewModel.FragmentDetail.DRIVER_PROFILE_LICENCES_DETAIL);
        }
    };

    // Starts the spinner only while something is still loading
    private final Runnable startLoadingRunnable = () -> {
        // The loading map is checked again when this fires, because loading may have finished
        // during the delay. The isStart check keeps a running spinner from being restarted.
        if (!loadingMap.isEmpty() && !loading.isStart()) {
            loading.start();
        }
    };

    private final Runnable prebiddingRunnable = () -> SnackbarController.removePreBookingInfo(R.string.new_pre_booking_available);

    private final Runnable shutDownRunnable = () -> MainApplication.shutdownApp();

    private final Runnable imageNotFoundRunnable = () -> imageNotFoundDialog();

    // Shows the first pending start-up notice, otherwise validates the web API token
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

    private final Runnable bidsRunnable = () -> SnackbarController.removeInfo(R.string.new_job_available);

    @Override
    public void setDrawerItemSelected() {
        drawerItemSelected = navigationViewModel.getTopFragmentDetail(this);
    }

    private void setDrawerItemSelected(NavigationViewModel.FragmentDetail drawerItemSelected) {
        this.drawerItemSelected = drawerItemSelected;
    }

    @Override
    protected void onPostResume() {
        // Listeners are attached after fragments have resumed, so callbacks fired during attach
        // can already show fragments.
        super.onPostResume();
        MainApplication.log("MainActivity", "onPostResume");
        StatusController.attach(this);
        DataStore.getPaymentSubject().attach(this);
        ZonesController.attach(this);
        JobOfferController.attach(this);
        UserEnquiryController.attach(this);
        MessageController.attach(this);
        LocationController.attach(this);
        OdoMeterController.attach(this);
        AudioJackController.register(this);
        DriverDocumentController.attach(this);
        PrebookModeController.attach(this);
        ZoneChangeController.attach(this);
        QrCodePaymentController.attach(this);
        DestinationModeController.attach(this);
        BidJobListDataController.attach(this);
        Connection.setPrinterListener(this);
        // The casts choose between the two attach overloads. This class implements both listener
        // types, so an uncast call would not compile.
        Connection.attach((Connection.ConnectionListener) this);
        Connection.attach((Connection.InitConnectionListener) this);
        DocumentController.attach(this);
        SnackbarController.setMainActivity(this);
        // Re-reads status, unread messages and payment state that may have changed while paused.
        onStatusChanged();
        // New follow-on offers are left to jobOfferChecks, which first compares them with the
        // fragment already on screen.
        if (UserEnquiryController.isOffering() && !UserEnquiryController.isNewFOBOffering()) {
            onUserEnquired();
        }
        if (!MessageController.getUnreadMessages().isEmpty()) {
            MessageController.notifyListeners();
        }
        DataStore.getPaymentSubject().notifyState();
        jobOfferChecks();
        if (SettingsController.getShowFeatureIntro()) {
            // The flag is cleared before anything is shown, so the intro sequence runs once even
            // if showing it causes a re-resume.
            SettingsController.setShowFeatureIntro(false);
            if (Configuration.isUsingClover() && !DataStore.getPaymentSubject().isAuthorised())
                showCloverConnect();
            else
                checkWhatToShowOnStartUp();
        }
    }

    public void checkWhatToShowOnStartUp() {
        // Start-up screens are never shown while the driver is working. At most one screen is
        // shown per call, chosen in this priority order.
        if (!StatusController.isWorking()) {
            if (Configuration.driverDetails != null && Configuration.driverDetails.isInstapayConfigured() == false && Configuration.driverDetails.isInstapayEnabled() && !SettingsController.getShownInstaPayIntro()) {
                showFragment(INSTAPAY_INTRO, null, false);
            } else if (ApiConfiguration.getDriverSettings().showIncentives() && !SettingsController.getShownIncentiveIntro()) {
                showFragment(INCENTIVES_INTO, null, false);
            } else if (showVoiceIntro) {
                showFragment(VOICE_INTRO_DETAIL, null, false);
            } else if (showNewFeatures) {
                showFragment(NEW_FEATURES_DETAIL, null, false);
            } else if (SettingsController.getShownIncentiveIntro() && showIncentiveSummary && ApiConfiguration.getDriverSettings().showIncentives()) {
                // Cleared before showing, so the summary appears at most once per activity
                // instance. The flag is not saved in the instance state.
                showIncentiveSummary = false;
                showFragment(INCENTIVE_SUMMARY);
            }
        }
    }

    /**
     * Reconciles the offer fragments with controller state after a resume. It re-offers when the
     * fragment is missing or shows another booking, and removes an offer screen that is still
     * showing after a rejection.
     */
    private void jobOfferChecks() {
        boolean isJobOfferFragment = JobOfferController.isOffering();
        Long bookingId = null;
        if (isJobOfferFragment) {
            if (ApiConfiguration.getDriverSettings().useNewAcceptScreen()) {
                String tag = JOB_OFFER_DETAIL.getTag();
                JobOfferFragment jobOffer = (JobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag);
                if (jobOffer != null) {
                    bookingId = jobOffer.getBookingId();
                }
            } else {
                String tag = LEGACY_JOB_OFFER_DETAIL.getTag();
                LegacyJobOfferFragment jobOffer = (LegacyJobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag);
                if (jobOffer != null) {
                    bookingId = jobOffer.getBookingId();
                }
            }

            RalvirexJob job = JobController.getJob();

            // The boxed Long is unboxed for a value comparison. A missing fragment, where
            // bookingId is null, always causes a re-offer.
            if (bookingId == null || bookingId.longValue() != job.BookingID) {
                onJobOffered(job);
            }
        } else if (JobOfferController.isRejecting()) {
            String tag = ApiConfiguration.getDriverSettings().useNewAcceptScreen() ? JOB_OFFER_DETAIL.getTag() : LEGACY_JOB_OFFER_DETAIL.getTag();
            if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                onJobRejected();
            }
        } else {
            if (UserEnquiryController.isNewFOBOffering() && UserEnquiryController.isNewFOBOffer()) {
                Long enquiryId = UserEnquiryController.bookingId;
                if (ApiConfiguration.getDriverSettings().useNewAcceptScreen()) {
                    String tag = FOLLOW_ON_JOB_OFFER_DETAIL.getTag();
                    JobOfferFragment jobOffer = (JobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag);
                    if (jobOffer != null) {
                        bookingId = jobOffer.getBookingId();
                    }
                } else {
                    String tag = LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL.getTag();
                    LegacyJobOfferFragment jobOffer = (LegacyJobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag);
                    if (jobOffer != null) {
                        bookingId = jobOffer.getBookingId();
                    }
                }

                // equals compares by value. A null enquiryId never matches, so the enquiry is
                // shown again.
                if (bookingId == null || !bookingId.equals(enquiryId)) {
                    onUserEnquired();
                }

            } else if (!UserEnquiryController.isNewFOBOffering()) {
                String tag = ApiConfiguration.getDriverSettings().useNewAcceptScreen() ? FOLLOW_ON_JOB_OFFER_DETAIL.getTag() : LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL.getTag();
                if (getSupportFragmentManager().findFragmentByTag(tag) != null) {
                    onUserEnquiryRejected();
                }
            }
        }
    }

    @Override
    public void notifyNewBids(ArrayList<Integer> bids) {
        SnackbarController.Info info = new SnackbarController.Info();
        info.message = R.string.new_job_available;
        if (navigationViewModel.getTopFragmentDetail(this) != NavigationViewModel.FragmentDetail.HOME_DETAIL && StatusController.isWorking()) {
            info.actionText = R.string.navigation_home;
            info.onClickListener = v -> {
                Bundle bundle = new Bundle();
                bundle.putIntegerArrayList("NEW_BIDS", bids);
                showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL, bundle, true);
            };
        }
        SnackbarController.addInfo(info);
        // The snackbar is removed 4000 ms (4 s) after posting.
        handler.postDelayed(bidsRunnable, 4000);
    }

    @Override
    protected void onResume() {
        AnalyticsController.getInstance().logMethod(MainActivity.class);
        super.onResume();
        PreBookingBidController.getInstance().attach(this);
        PasswordChangeController.extendedPasswordChangeResultFlow.observe(passwordChangeObserver);
    }

    /**
     * Held as a field so the same observer instance is removed in onPause. A new method reference
     * could be a different object, and remove would not find it.
     */
    private final ExtendedSharedFlow.Observer<IRalvirexServiceObserver.PasswordChangeResult> passwordChangeObserver = this::onPasswordChange;

    @Override
    protected void onPause() {
        AnalyticsController.getInstance().logMethod(MainActivity.class);
        super.onPause();
        PreBookingBidController.getInstance().remove(this);
        MessageController.remove(this);
        StatusController.remove(this);
        ZonesController.remove(this);
        LocationController.remove(this);
        OdoMeterController.remove(this);
        AudioJackController.unregister(this);
        DocumentController.remove(this);
        JobOfferController.remove(this);
        UserEnquiryController.remove(this);
        PrebookModeController.remove(this);
        DriverDocumentController.remove(this);
        ZoneChangeController.remove(this);
        QrCodePaymentController.remove(this);
        DestinationModeController.remove(this);
        DataStore.getPaymentSubject().remove(this);
        BidJobListDataController.remove(this);
        Connection.setPrinterListener(null);
        Connection.remove((Connection.ConnectionListener) this);
        Connection.remove((Connection.InitConnectionListener) this);
        SnackbarController.setMainActivity(null);
        // Runs the removal now, so the pre-booking snackbar is not left showing, and then drops
        // the pending post. bidsRunnable is handled the same way below.
        prebiddingRunnable.run();
        handler.removeCallbacks(prebiddingRunnable);
        handler.removeCallbacks(shutDownRunnable);
        handler.removeCallbacks(imageNotFoundRunnable);
        handler.removeCallbacks(postStartUpRunnable);
        handler.removeCallbacks(prebookingReadFlagsRunnable);
        handler.removeCallbacks(startLoadingRunnable);
        handler.removeCallbacks(closeMenuRunnable);
        handler.removeCallbacks(prebookingOnBiddingRunnable);
        bidsRunnable.run();
        handler.removeCallbacks(bidsRunnable);
        PasswordChangeController.extendedPasswordChangeResultFlow.remove(passwordChangeObserver);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The drawer writes into the bundle it returns, so later puts go into that returned
        // bundle.
        outState = leftDrawer.saveInstanceState(outState);
        // Restore relies on the enum ordinal. Reordering FragmentDetail constants would restore
        // the wrong drawer item from saved state.
        outState.putInt("DRAWER_ITEM_SELECTED", drawerItemSelected.ordinal());
        navigationViewModel.saveFragmentsDetailsInBackStack(this);
        outState.putBoolean("LOCK_MENU", lockMenu);
        outState.putSerializable("MENU_MODE", menuMode);
        outState.putString("DRIVER_FORENAME", driverForename);
        outState.putString("DRIVER_SURNAME", driverSurname);
        outState.putString("DRIVER_CALL_NUMBER", driverCallNumber);
        outState.putString("NEW_EMAIL", newEmail);
        if (outputFileUri != null) {
            // Only the URI path is kept, so scheme and authority are lost on restore.
            outState.putSerializable("OUTPUT_FILE_URI", outputFileUri.getPath());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(messageCenterRunnable);
        handler.removeCallbacks(fobEligibleRunnable);
        handler.removeCallbacks(postStartUpRunnable);
        handler.removeCallbacks(prebookingOnBiddingRunnable);
        handler.removeCallbacks(driverLicenesesEditedRunnable);
        handler.removeCallbacks(vechileLicenesesEditedRunnable);
        handler.removeCallbacks(prebiddingRunnable);
        handler.removeCallbacks(closeMenuRunnable);
        handler.removeCallbacks(startLoadingRunnable);
        MainApplication.log("MainActivity", "onDestroy");
        if (textToSpeech != null) {
            // Releases the speech engine. The field is then nulled so the destroyed activity
            // cannot reuse it.
            textToSpeech.shutdown();
        }
        textToSpeech = null;
        LicencesController.INSTANCE.removeRetryProvider(retryProvider);
        AutobidController.INSTANCE.removeRetryProvider(retryProvider);
    }

    @Override
    public void onBackPressed() {
        onBackPressed(false);
    }

    private void onBackPressed(boolean updateActivity) {
        // Back presses are ignored after state is saved, because fragment transactions committed
        // then throw IllegalStateException.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            InternalMeter meter = getInternalMeter();
            // The internal meter handles back first. Then an open drawer is closed, start side
            // before end side. Only then is the fragment stack used.
            if (meter == null || !meter.onBackPressed()) {
                if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    drawerLayout.closeDrawer(GravityCompat.END);
                } else {
                    NavigationViewModel.FragmentDetail topFragment = navigationViewModel.getTopFragmentDetail(this);
                    if (topFragment == null) {
                        // With no tracked fragment, back goes to the home screen rather than
                        // finishing the activity.
                        showFragment(HOME_DETAIL);
                    } else if (topFragment.onBack(getSupportFragmentManager(), this, updateActivity)) {
                        topFragment.onNavigateBack(this);
                    }
                }
            }
        }
    }

    @Override
    public void hideHelpWebDetail(){
        popFragment();
        setHelpDrawer();
        drawerLayout.openDrawer(Gravity.START);
    }


    /**
     * Core navigation. hideMain first removes the hide-on-back fragments without touching the
     * stack. Showing the fragment already on top adds no transaction, but nav zones are still
     * switched off.
     */
    void showFragment(NavigationViewModel.FragmentDetail fragmentDetail, Bundle savedInstance, boolean hideMain, boolean addFragment){
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            DataStore.getGeoSubject().clear();
            if (hideMain) {
                List<NavigationViewModel.FragmentDetail> hideOnBack = navigationViewModel.getFragmentListOfItemsToHideOnBack();
                for (NavigationViewModel.FragmentDetail fragmentDetail1 : hideOnBack) {
                    removeFragment(fragmentDetail1, false, false);
                }
            }

            NavigationViewModel.FragmentDetail previousFragment = navigationViewModel.getTopFragmentDetail(this);
            if (previousFragment != fragmentDetail) {
                // Logged only when the screen really changes, so repeated calls for the same
                // screen are not counted.
                logEvent(fragmentDetail);
                BaseFragment newFragment = fragmentDetail.getFragment();

                if(savedInstance != null) {
                    // The caller's bundle is merged into the fragment's own arguments. On
                    // duplicate keys the caller's value wins because putAll overwrites.
                    Bundle fragmentBundle = newFragment.getArguments();
                        if(fragmentBundle != null){
                            fragmentBundle.putAll(savedInstance);
                            savedInstance = fragmentBundle;
                        }
                    newFragment.setArguments(savedInstance);
                }

                if (hideMain) {
                    if (getMainFragment() != null) {
                        getMainFragment().hide();
                    }
                }
                //show next screen
                MainApplication.log("last_UI_action", String.format("showFragment: %s -> %s", previousFragment, newFragment));
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                if(addFragment)
                    transaction.add(fragmentDetail.getViewId(), newFragment,fragmentDetail.getTag());
                else
                    transaction.replace(fragmentDetail.getViewId(), newFragment,fragmentDetail.getTag());
                // commitNow runs synchronously, so the drawer and toolbar updates below see the
                // new fragment as top.
                transaction.commitNow();
                setDrawerItemSelected(fragmentDetail);
                setToolBar(fragmentDetail);
            }
            Configuration.showNavZones = false;
        }
    }

    public void showFragment(NavigationViewModel.FragmentDetail fragmentDetail, Bundle savedInstance, boolean hideMain) {
        // The public overloads always add rather than replace. The one-argument form also hides
        // the main fragment.
        showFragment(fragmentDetail,savedInstance,hideMain,true);
    }

    public void showFragment(NavigationViewModel.FragmentDetail fragmentDetail, boolean hideMain) {
        showFragment(fragmentDetail, null, hideMain);
    }

    public void showFragment(NavigationViewModel.FragmentDetail fragmentDetail) {
        showFragment(fragmentDetail, null, true);
    }

    /**
     * The fragment may consume back itself. Otherwise the stack is popped. Only when nothing is
     * left to pop, and preventFinish is false, does default back handling run, which can finish
     * the activity.
     */
    public void onBackPressedOrRemove(NavigationViewModel.FragmentDetail fragmentDetail, boolean preventFinish) {
        if (!onFragmentBackPressed(fragmentDetail)) {
            boolean backPressed = popFragment(false);
            if (!backPressed) {
                if (!preventFinish)
                    super.onBackPressed();
            }
        }
    }

    @Override
    public void popFragment() {
        popFragment(true);
    }

    /**
     * Shows the fragment below the top by replacing the container with the existing instance found
     * by its tag. Returns false when nothing is below, or after state has been saved.
     */
    private boolean popFragment(boolean animate) {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            DataStore.getGeoSubject().clear();
            NavigationViewModel.FragmentDetail fragmentDetail = navigationViewModel.getSecondTopFragmentDetail(this);

            if (fragmentDetail == null) {
                return false;
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                if (animate)
                    transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
                transaction.replace(fragmentDetail.getViewId(), getSupportFragmentManager().findFragmentByTag(fragmentDetail.getTag()), fragmentDetail.getTag());
                transaction.commitNow();
                // Drawer, meter, toolbar and menu are refreshed to match the newly exposed
                // fragment.
                updateActivity(fragmentDetail);
            }
            return true;
        } else
            return false;
    }

    private void updateActivity(NavigationViewModel.FragmentDetail fragmentDetail) {
        setDrawerItemSelected(fragmentDetail);
        checkIfShouldUnhideMeter();
        setToolBar(fragmentDetail);
        setToolBarTitle();
        invalidateOptionsMenu();
    }

    private void checkIfShouldUnhideMeter() {
        // Follow-on offer and auto-approve screens keep the meter force-hidden. Any other top
        // fragment brings it back.
        List<NavigationViewModel.FragmentDetail> ignoredFragmentDetailsList = new ArrayList<>(Arrays.asList(LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL, FOLLOW_ON_JOB_OFFER_DETAIL));
        ignoredFragmentDetailsList.addAll(Arrays.asList(autoApproveFragments));
        if (!ignoredFragmentDetailsList.contains(navigationViewModel.getTopFragmentDetail(this))) {
            getInternalMeter().unforceHideMeter();
        }
    }

    @Override
    public void removeFragment(NavigationViewModel.FragmentDetail fragmentDetail) {
        removeFragment(fragmentDetail, false, true);
    }

    @Override
    public void removeFragment(NavigationViewModel.FragmentDetail fragmentDetail, boolean slideUp) {
        removeFragment(fragmentDetail, slideUp, true);
    }

    /**
     * slideUp only chooses the exit animation. fromStack is false when showFragment clears
     * hide-on-back fragments, and true for public callers.
     */
    private void removeFragment(NavigationViewModel.FragmentDetail fragmentDetail, boolean slideUp , boolean fromStack) {
        if (slideUp) {
            removeFragment(fragmentDetail, R.anim.slide_out_up , fromStack);
        } else {
            removeFragment(fragmentDetail, R.anim.fade_out , fromStack);
        }
    }

}
