package com.ralvirex.driverapp;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.PrebookModeController;
import com.ralvirex.driverapp.controllers.QrCodePaymentController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.fragment.activeBid.BidDetailsFragment;
import com.ralvirex.driverapp.interfaces.DialogClickHandling;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.BaseInterrupt.InterruptTags;
import com.ralvirex.driverapp.interrupt.EnableCardReaderInterrupt;
import com.ralvirex.driverapp.interrupt.MessageInterrupt;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel.FragmentDetail;
import com.google.gson.Gson;
import java.util.Arrays;
import java.util.List;

/**
 * This is the main screen. It switches fragments and dialogs in response to the controller
 * callbacks it implements, and lays out the toolbar around the meter.
 */
public class MainActivity extends BaseActivity implements JobOfferController.Listener,
                                                            UserEnquiryController.Listener,
                                                            StatusController.Listener,
                                                            ZonesController.ZonesListener,
                                                            Connection.ConnectionListener,
                                                            Connection.InitConnectionListener,
                                                            PaymentSubject.Listener,
                                                            MessageController.Listener,
                                                            LocationController.MockLocationListener,
                                                            OdoMeterController.Listener,
                                                            Connection.PrinterListener,
                                                            PreBookingBidController.Listener,
                                                            DocumentController.DocumentChangeListener,
                                                            PrebookModeController.PrebookModeChangeListener,
                                                            DriverDocumentController.DriverDocumentChangeListener,
                                                            ZoneChangeController.Listener, OnBackProvider,
                                                            QrCodePaymentController.QrCodePaymentListener,
                                                            DestinationModeController.DestinationModeTimerListener,
                                                            BidJobListDataController.Interface {

    // region Fields

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle actionBarDrawerToggle;
    private NavigationViewModel navigationViewModel;
    private boolean actionBarDrawerToggleEnabled;

    private View toolBarLayout;
    private View toolBar;
    private View toolbarEmergencyView;
    private TextView toolBarTitle;
    private ImageView toolBarLogo;
    private int toolBarHeight;

    private ViewGroup mainHeader;
    // The order is left, top, right, bottom. This stays null until calculateMeterPadding first
    // runs.
    private int[] toolbarPadding;
    private int headerHeight;
    private int headerWidth;
    private int headerGapHeight;
    private int frameTopMargin;
    private View headerGap;

    // endregion

    //region Job Offer & Messages & Errors Fragment Controller

    private void setToolBar(FragmentDetail topFragmentDetail) {

        processDriverDetailsStatus();

        // The drawer can be opened only from the home screen while the driver is not busy. Every
        // other case locks it closed.
        boolean logoEnabled = !StatusController.isBusy() && (topFragmentDetail == FragmentDetail.HOME_DETAIL);
        List<FragmentDetail> toolbarEnabledBlacklist = Arrays.asList(FragmentDetail.LEGACY_JOB_OFFER_DETAIL,
                FragmentDetail.JOB_OFFER_DETAIL, FragmentDetail.LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL,
                FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL, FragmentDetail.FOB_MAP,
                FragmentDetail.PREBOOKINGS_DETAIL, FragmentDetail.BID_DETAILS);

        if (toolbarEnabledBlacklist.contains(topFragmentDetail)) {
            getSupportToolBar().hide();
        } else {
            getSupportToolBar().show();
        }

        toolbarEmergencyView.setVisibility(StatusController.isEmergency() ? View.VISIBLE : View.GONE);

        Uri customLogo = DataStore.getCustomLogo();
        if (customLogo != null) {
            toolBarLogo.setImageURI(customLogo);
        } else {
            toolBarLogo.setImageResource(R.drawable.ic_ralvirex_logo_white);
        }

        // A null title means the screen shows the logo instead of a text title.
        if (topFragmentDetail.getTitle() == null) {
            toolBarLogo.setVisibility(View.VISIBLE);
            toolBarTitle.setVisibility(View.GONE);
        } else {
            toolBarLogo.setVisibility(View.GONE);
            toolBarTitle.setVisibility(View.VISIBLE);
            toolBarTitle.setText(topFragmentDetail.getTitle());
        }

        // This must run after the show/hide above, because it mirrors the support toolbar's
        // showing state onto the inner toolbar view.
        toolBar.setVisibility((getSupportToolBar().isShowing()) ? View.VISIBLE : View.GONE);

        ActionBar supportActionBar = getSupportActionBar();
        if (logoEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            actionBarDrawerToggleEnabled = true;
            supportActionBar.setHomeButtonEnabled(true);
            actionBarDrawerToggle.syncState();

            View.OnClickListener listener = view -> {
                if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    drawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    drawerLayout.openDrawer(GravityCompat.START);
                }
            };

            toolBarLogo.setOnClickListener(listener);
            toolBarTitle.setOnClickListener(listener);

        } else if (topFragmentDetail == FragmentDetail.HOME_DETAIL) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            actionBarDrawerToggleEnabled = false;
            supportActionBar.setHomeButtonEnabled(false);
            // Only the second of these two calls sets the final state, so on home the up arrow
            // ends hidden. Keep the pair in this order.
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            toolBarLogo.setOnClickListener(null);
            toolBarTitle.setOnClickListener(null);

        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
            actionBarDrawerToggleEnabled = false;
            supportActionBar.setHomeButtonEnabled(true);
            // Only the second of these two calls sets the final state, so on other screens the up
            // arrow ends shown. Keep the pair in this order.
            supportActionBar.setDisplayHomeAsUpEnabled(false);
            supportActionBar.setDisplayHomeAsUpEnabled(true);

            // Off the home screen, the logo and title act as a back button.
            toolBarLogo.setOnClickListener(view -> onBackPressed(true));
            toolBarTitle.setOnClickListener(view -> onBackPressed(true));
        }

        // Calculate meter padding after setting toolbar visibility
        calculateMeterPadding();

        // setupMeter reads toolbarPadding and frameTopMargin, which only calculateMeterPadding
        // sets. Calling it first would hit a null toolbarPadding.
        setupMeter();

        // recreate options menu so that it shows/hides depending on the fragment
        invalidateOptionsMenu();
    }

    /**
     * Updates the padding values for the toolbar and frame layouts based on meter visibility
     */
    private void calculateMeterPadding() {
        boolean showToolBar = getSupportToolBar().isShowing();
        int meterHeight = UtilMethods.getMeterHeight(this);
        int meterWidth = UtilMethods.getInternalMeterWidth();
        int meterTopPadding = getResources().getDimensionPixelSize(R.dimen.meter_top_padding);
        int meterSpacing = UtilMethods.dpToPx(4); // Space between meter and controls in Landscape
        boolean meterVisible = UtilMethods.isMeterVisible();

        int meterSpace;
        int meterSpaceForController;

        if(meterVisible) {
            headerHeight = meterHeight + meterTopPadding;
            headerWidth = meterWidth + meterTopPadding;
        } else {
            headerHeight = 0;
            headerWidth = 0;
        }

        if(UtilMethods.isLandscape()) {
            int leftPadding, topPadding, rightPadding, bottomPadding;
            if (showToolBar && meterVisible) { // Meter with controls
                leftPadding = headerWidth + meterSpacing;
                // This can be negative when the toolbar is taller than the meter plus its top
                // padding. Example: 100 - 56 + 8 = 52.
                topPadding =  meterHeight - toolBarHeight + meterTopPadding;
                rightPadding = 0;
                bottomPadding = meterSpacing;

                // In landscape the meter sits beside the controls. Example with spacing 4:
                // headerWidth 208 gives leftPadding 212, and meterSpace is 108 + 4 = 112.
                meterSpace = headerHeight + meterSpacing;
                meterSpaceForController = meterSpace;
            } else if (showToolBar) { // controls only
                leftPadding = 0;
                topPadding =  0;
                rightPadding = 0;
                bottomPadding = 0;

                meterSpace = toolBarHeight;
                meterSpaceForController = 0;
            } else { // no controls
                leftPadding = 0;
                topPadding = 0;
                rightPadding = 0;
                bottomPadding = 0;

                meterSpace = 0;
                meterSpaceForController = 0;
            }

            // The order is left, top, right, bottom, matching the setPadding call in setupMeter.
            toolbarPadding = new int[]{leftPadding, topPadding, rightPadding, bottomPadding};

        } else {
            meterSpace = showToolBar ? toolBarHeight : 0;
            meterSpaceForController = (showToolBar && meterVisible) ? headerHeight : 0;
            // In portrait the meter stacks under the toolbar, so the two heights add up for the
            // fragment top margin.
            meterSpace += meterSpaceForController;
            toolbarPadding = new int[]{0, meterSpaceForController, 0, 0};
        }

        // This one value becomes the top margin of both fragment containers and the top padding of
        // mainHeader and headerGap.
        frameTopMargin = meterSpace;
        headerGapHeight = meterSpaceForController;
    }

    private void setupMeter() {

        // Set the top margin of the fragment containers
        FrameLayout fHomeFragment = findViewById(R.id.fHomeFragment);
        FrameLayout fExtraFragment = findViewById(R.id.fExtraFragment);

        ViewGroup.MarginLayoutParams hFParams = (ViewGroup.MarginLayoutParams) fHomeFragment.getLayoutParams();
        ViewGroup.MarginLayoutParams eFParams = (ViewGroup.MarginLayoutParams) fExtraFragment.getLayoutParams();

        toolBarLayout.setPadding(toolbarPadding[0], toolbarPadding[1], toolbarPadding[2], toolbarPadding[3]);
        hFParams.topMargin = frameTopMargin;
        eFParams.topMargin = frameTopMargin;
        mainHeader.setPadding(0, frameTopMargin, 0, 0);
        headerGap.setPadding(0, frameTopMargin, 0, 0);

        // The margin objects were changed in place. Setting them back applies the new margins to
        // the layout.
        fHomeFragment.setLayoutParams(hFParams);
        fExtraFragment.setLayoutParams(eFParams);
    }

    @Override
    public void onStateChanged(boolean connected, int id, int msg, PaymentSubject.State state) {
        // Nothing is shown once the activity state has been saved, because fragment changes after
        // that point are not kept.
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        PaymentSubject ps = DataStore.getPaymentSubject();

        // The progress dialog is closed once the state leaves IN_PROGRESS. This happens only on
        // devices that report a Bluetooth adapter.
        if (bluetoothAdapter != null && state != PaymentSubject.State.IN_PROGRESS) {
            closeDialog(InterruptTags.CARD_READER_PROGRESS);
        }
        if (ps.showMessage()) {
            int message = ps.getMessage();
            // Only the authorised message gets the card reader title. Every other message is shown
            // under the error title.
            int title = (message == R.string.payment_authorised) ? R.string.payment_card_reader : R.string.card_reader_error;
            showCustomMessageCloseDialog(
                    title,
                    message,
                    R.string.ok,
                    new DialogClickHandling() {
                        @Override
                        public void onPositiveClick(MaterialDialog dialog) {
                            // Both OK and dismissing the dialog clear the pending message on the
                            // payment subject. The negative button does nothing.
                            DataStore.getPaymentSubject().dismissMessage();
                        }
                        @Override
                        public void onNegativeClick(MaterialDialog dialog) {
                        }
                        @Override
                        public void onDismiss(MaterialDialog dialog) {
                            DataStore.getPaymentSubject().dismissMessage();
                        }
                    });
        }
    }

    public void showEnableCardReaderDialog() {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        // Any open interrupt is closed first, so the card reader prompt is the only dialog shown.
        closeAllDialogs();
        showDialog(
                EnableCardReaderInterrupt.newInstance(),
                InterruptTags.ENABLE_CARD_READER,
                true);
    }

    public void changeDevice() {
        closeAllDialogs();
        // From API 31 both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. Missing either
        // shows a toast instead of the device list. Older versions open the list without a check.
        if (Build.VERSION.SDK_INT >= 31 &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) !=
                        PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) !=
                        PackageManager.PERMISSION_GRANTED)){
            Toast.makeText(MainApplication.getContext(), R.string.bluetooth_disabled_message, Toast.LENGTH_SHORT).show();
        } else {
            showFragment(FragmentDetail.BLUETOOTH_DETAIL);
        }
    }

    public void cardReaderDeviceSelected() {
        closeAllDialogs();
        // The device list is closed before connecting the payment subject to the chosen device.
        removeFragment(FragmentDetail.BLUETOOTH_DETAIL);

        PaymentSubject paymentSubject = DataStore.getPaymentSubject();
        paymentSubject.connectDevice();
    }

    private void showJobOfferedFragment(boolean isFollowOnBooking, Long bookingID) {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        FragmentDetail fragmentDetail;
        // An explicit follow-on offer comes first. Otherwise the follow-on state held by
        // JobController selects the FOB map. The driver setting picks the new or legacy accept
        // screen.
        if (isFollowOnBooking) {
            if(ApiConfiguration.getDriverSettings().useNewAcceptScreen()) {
                fragmentDetail = FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL;
            } else {
                fragmentDetail = FragmentDetail.LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL;
            }
        }
        else if (JobController.isFollowOnBooking()) {
            fragmentDetail = FragmentDetail.FOB_MAP;

            // The incentives completed screen is removed at once with commitNow, before the
            // follow-on map replaces the offer container.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if(fragment.getTag() != null) {
                    if(fragment.getTag().equals(FragmentDetail.INCENTIVES_BOOKING_COMPLETED.getTag())) {
                        getSupportFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                    }
                }
            }

        } else {
            if(ApiConfiguration.getDriverSettings().useNewAcceptScreen()) {
                fragmentDetail = FragmentDetail.JOB_OFFER_DETAIL;
            } else {
                fragmentDetail = FragmentDetail.LEGACY_JOB_OFFER_DETAIL;
            }
        }

        // The status bar stays transparent while an offer is shown. hideJobOfferInterrupt turns it
        // white only when the new top fragment is in the view model's list.
        getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        BaseFragment targetFragment = fragmentDetail.getFragment(bookingID);

        MainApplication.log("last_UI_action",  "showJobOfferedFragment");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.fade_in, R.anim.fade_out);
        // replace drops whatever fragment is already in this container, unlike the add used by the
        // booking and history screens.
        transaction.replace(fragmentDetail.getViewId(), targetFragment, fragmentDetail.getTag());
        transaction.commitAllowingStateLoss();
    }

    private void hideJobOfferInterrupt() {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        // Every offer variant is removed, because which one is shown depends on the driver setting
        // and the follow-on state.
        removeFragment(FragmentDetail.JOB_OFFER_DETAIL, false, false);
        removeFragment(FragmentDetail.LEGACY_JOB_OFFER_DETAIL, false, false);
        removeFragment(FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL, false, false);
        removeFragment(FragmentDetail.LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL, false, false);
        removeFragment(FragmentDetail.FOB_MAP, false, false);

        // also incentives booking completed fragment is removed
        removeFragment(FragmentDetail.INCENTIVES_BOOKING_COMPLETED, false, false);

        if(navigationViewModel.isTopFragment(this, navigationViewModel.getFragmentListForChangingStatusBarColor())) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.white));
        }

        updateActiveBidVisibility(false);
    }

    @Override
    public void hidePrebookingsAssignedDetails() {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        BidDetailsFragment bidDetailsFragment = ((BidDetailsFragment) getSupportFragmentManager().findFragmentByTag(FragmentDetail.BID_DETAILS.getTag()));
        if (bidDetailsFragment != null) {
            removeFragment(FragmentDetail.BID_DETAILS);
        }
        // The title is refreshed only when the base screen is back on top.
        if (navigationViewModel.getTopFragmentDetail(this) == getBaseDetail()) {
            setToolBarTitle();
        }
    }

    public void showCardPayment() {
        showFragment(FragmentDetail.CARD_PAYMENT_DETAIL, null, false);
    }

    public void showSigCapture(String message) {
        Bundle b = new Bundle();
        // A null or empty message leaves the "name" argument out.
        if (message != null &&
                !message.isEmpty()) {
            b.putString("name", message);
        }

        showFragment(FragmentDetail.SIG_CAPTURE_DETAIL, b, false);
    }

    private void logEvent(FragmentDetail detail) {
        Bundle bundle = new Bundle();
        bundle.putString("Fragment_Name", detail.getTag());
        MainApplication.getAnswers().logEvent("Fragment_Opened", bundle);
    }

    private void showJobCodeBookingsList(List<Job> jobs) {
        Bundle bundle = new Bundle();
        // The job list travels to the fragment as one JSON string under "Jobs".
        bundle.putString("Jobs", new Gson().toJson(jobs));
        showFragment(FragmentDetail.JOB_CODE_LIST_DETAIL, bundle, false);
    }

    public void showJobCodeBookingDetail(int top, Job job, boolean isMainBookingPage) {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        // This stops a second booking detail from stacking on top of one that is already showing.
        if (navigationViewModel.getTopFragmentDetail(this) == FragmentDetail.JOB_CODE_BOOKING_DETAIL || navigationViewModel.getTopFragmentDetail(this) == FragmentDetail.JOB_CODE_BOOKING_MAIN_DETAIL) {
            return;
        }

        FragmentDetail currentFragment = isMainBookingPage ? FragmentDetail.JOB_CODE_BOOKING_MAIN_DETAIL: FragmentDetail.JOB_CODE_BOOKING_DETAIL;

        logEvent(currentFragment);

        MainApplication.log("last_UI_action", " showJobCodeBookingDetail");

        // A top of -1 means no position was given, so half the root height is used. Example: root
        // 1920 px gives 960.
        int bookingHeight = (top == -1) ? getRootView().getHeight() / 2 : top;

        BaseFragment fragment = currentFragment.getFragment(bookingHeight, job);
        // This relies on getFragment always setting an arguments bundle.
        fragment.getArguments().putBoolean("fromMain", isMainBookingPage);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        transaction.add(currentFragment.getViewId(), fragment, currentFragment.getTag());
        transaction.commitAllowingStateLoss();

        setToolBarTitle();
    }

    public boolean isAutoApproveOpen() {
        // True if any of the auto-approve fragments is currently added
        for (FragmentDetail fragmentDetail : autoApproveFragments) {
            // A fragment found by tag counts only while it is still added.
            Fragment prev = getSupportFragmentManager().findFragmentByTag(fragmentDetail.getTag());
            if(prev != null && prev.isAdded()) {
                return true;
            }
        }

        return false;
    }

    public void showExpandedJobHistory(int listPosition, Job job, Bundle bundle) {

        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        logEvent(FragmentDetail.EXPANDED_JOB_HISTORY_DETAIL);

        removeFragment(FragmentDetail.JOB_HISTORY_DETAIL);

        MainApplication.log("last_UI_action", "showExpandedJobHistory");

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(
                R.anim.fade_in, R.anim.fade_out);
        transaction.add(
                FragmentDetail.EXPANDED_JOB_HISTORY_DETAIL.getViewId(),
                FragmentDetail.EXPANDED_JOB_HISTORY_DETAIL.getFragment(listPosition, job, bundle),
                FragmentDetail.EXPANDED_JOB_HISTORY_DETAIL.getTag());
        transaction.commitAllowingStateLoss();
        transaction.runOnCommit(this::setToolBarTitle);
    }

    public void showMeetGreet(Integer routePoint) {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        logEvent(FragmentDetail.MEET_GREET_DETAIL);

        MainApplication.log("last_UI_action", "showMeetGreet");

        BaseFragment targetFragment = FragmentDetail.MEET_GREET_DETAIL.getFragment(routePoint);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.setCustomAnimations(
                R.anim.fade_in, R.anim.fade_out);

        transaction.add(FragmentDetail.MEET_GREET_DETAIL.getViewId(), targetFragment, FragmentDetail.MEET_GREET_DETAIL.getTag());
        transaction.commitAllowingStateLoss();

        setToolBarTitle();
    }

    private boolean isMessageUrgent() {
        MessageInterrupt messageInterrupt = (MessageInterrupt) getSupportFragmentManager().findFragmentByTag(InterruptTags.MESSAGE.name());

        // This is false when no message interrupt is present.
        return messageInterrupt != null && messageInterrupt.isUrgent();
    }

    private boolean isFormOpen() {
        DialogFragment message = (DialogFragment) getSupportFragmentManager().findFragmentByTag(InterruptTags.FORM.name());
        return message != null;
    }

    private void closeClearOnMeterDialog() {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        closeDialog(InterruptTags.CLEAR_ON_METER);
    }

    private void closeAllDialogs() {
        if(UtilMethods.isAfterOnSaveInstanceState(this)) {
            return;
        }

        // Every interrupt tag is tried, so all dialogs of any kind are closed.
        for(InterruptTags dialog : InterruptTags.values()){
            closeDialog(dialog);
        }
    }

    private void closeDialog(InterruptTags dialogTag) {
        List<Fragment> dialogFragments = getSupportFragmentManager().getFragments();
        // Nothing is closed when the fragment manager holds no fragments or no tag is given.
        if (dialogFragments.isEmpty() || dialogTag == null || dialogTag.name() == null) {
            return;
        }
        for (Fragment fragment : dialogFragments) {
            // A dialog matches when its tag equals the enum name and it is a BaseInterrupt. Every
            // match is closed and then removed.
            if (fragment != null && dialogTag.name().equals(fragment.getTag()) && fragment instanceof BaseInterrupt) {
                MainApplication.log("last_UI_action", String.format("dismiss %s", dialogTag.name()));
                ((BaseInterrupt) fragment).close();
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }
        }
    }

    //endregion
}
