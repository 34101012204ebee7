package com.ralvirex.driverapp;
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.customview.DialogCustomViewExtKt;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.DestinationModeController;
import com.ralvirex.driverapp.controllers.DocumentController;
import com.ralvirex.driverapp.controllers.DriverDocumentController;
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
import com.ralvirex.driverapp.fragment.PrebookingDialogFragment;
import com.ralvirex.driverapp.fragment.jobOffer.JobOfferFragment;
import com.ralvirex.driverapp.fragment.jobOffer.LegacyJobOfferFragment;
import com.ralvirex.driverapp.fragment.profile.driverdocuments.DriverDocumentsFragment;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.PrintReceiptInterrupt;
import com.ralvirex.driverapp.interrupt.RetryPrintReceiptInterrupt;
import com.ralvirex.driverapp.interrupt.SendSmsInterrupt;
import com.ralvirex.driverapp.interrupt.WaitChangedInterrupt;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverapp.viewmodel.MainViewModel;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexInitState;
import com.ralvirex.driverservice.RalvirexZoneDetail;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Main screen host. It receives callbacks from the job, enquiry, zone, payment, document and
 * connection controllers and turns them into fragments and dialogs. Callbacks it has no use for
 * are left empty.
 */
public class MainActivity extends BaseActivity
        implements JobOfferController.Listener, UserEnquiryController.Listener, StatusController.Listener,
        ZonesController.ZonesListener,
        Connection.ConnectionListener, Connection.InitConnectionListener,
        PaymentSubject.Listener, MessageController.Listener, LocationController.MockLocationListener, Connection.PrinterListener,
        PreBookingBidController.Listener, DocumentController.DocumentChangeListener,
        PrebookModeController.PrebookModeChangeListener, DriverDocumentController.DriverDocumentChangeListener,
        ZoneChangeController.Listener, OnBackProvider, QrCodePaymentController.QrCodePaymentListener,
        DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {

    private TextToSpeech textToSpeech;
    private MainViewModel mainViewModel;
    private MainNetworkViewModel mainNetworkViewModel;
    private NavigationViewModel navigationViewModel;
    /**
     * Set to true when prebook mode is switched on, whether or not the dialog could be shown then.
     * Cleared when the mode is switched off.
     */
    boolean hasShownPrebookModeDialogForJob = false;

    /**
     * Created with the activity, so posted work runs on the thread that built it.
     */
    private final Handler handler = new Handler();

    /**
     * Opens this app's system settings page so the user can grant the permission there. It does
     * nothing once the state is saved, because no new screen should be started at that point.
     */
    public void enableBluetoothPermission() {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            try {
                // Request code 1 is handled nowhere in onRequestPermissionsResult.
                startActivityForResult(intent, 1);
            } catch (ActivityNotFoundException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Toast.makeText(MainActivity.this, R.string.can_not_open_permissions, Toast.LENGTH_SHORT).show();
                // When the settings page cannot be opened, payment listeners are told the current
                // state so they are not left waiting.
                DataStore.getPaymentSubject().notifyState();
            }
        }
    }

    /**
     * Holds the number from requestPhonePermission so it can be dialled once CALL_PHONE is
     * granted.
     */
    private String permissionPhoneNumber;

    /**
     * Only codes 151 and 28 are handled. A request made again from the rationale dialog uses code
     * 0, so its result is ignored here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode > 0) {
            // 151: phone permission request, 28: microphone permission request
            if (requestCode == 151 || requestCode == 28) {
                // grantResults can be empty if the request was interrupted. Only the first
                // permission is checked, since each request asks for one.
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        // A true result means the user refused but may still be asked. Explain the
                        // need and let them try again.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                            @SuppressLint("InflateParams") View view = this.getLayoutInflater().inflate(R.layout.other_permission_dialog, null);
                            view.findViewById(R.id.phone_permission_container).setVisibility(requestCode == 151 ? View.VISIBLE : View.GONE);
                            view.findViewById(R.id.mic_permission_container).setVisibility(requestCode == 28 ? View.VISIBLE : View.GONE);
                            view.findViewById(R.id.location_permission_container).setVisibility(View.GONE);
                            view.findViewById(R.id.ex_file_permission_container).setVisibility(View.GONE);
                            MaterialDialog dialog = UtilMethods.makeDialog(this);
                            dialog.cancelOnTouchOutside(false);
                            dialog.cancelable(false);
                            dialog.title(R.string.other_permissions, null);
                            DialogCustomViewExtKt.customView(dialog, null, view, false, false, false, false);
                            dialog.positiveButton(R.string.proceed, null, materialDialog -> {
                                // Uses the current activity rather than this one, because the
                                // dialog can outlive it.
                                ActivityCompat.requestPermissions(MainApplication.getCurrentActivity(), permissions, 0);
                                return null;
                            });
                            dialog.negativeButton(R.string.skip, null, null);
                            UtilMethods.showDialog(dialog);
                        } else {
                            int title = 0;
                            switch (requestCode) {
                                case 28: {
                                    title = R.string.permission_denied_microphone;
                                    break;
                                }
                                case 151: {
                                    title = R.string.permission_denied_phone;
                                    break;
                                }
                            }
                            // An unknown request code gets no dialog.
                            if (title == 0) return;
                            MaterialDialog dialog = UtilMethods.makeDialog(this);
                            dialog.cancelOnTouchOutside(false);
                            dialog.cancelable(false);
                            dialog.title(title, null);
                            dialog.message(R.string.permission_denied_message, null, null);
                            dialog.positiveButton(R.string.open_info, null, materialDialog -> {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                try {
                                    startActivityForResult(intent, 1);
                                } catch (ActivityNotFoundException e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    Toast.makeText(MainActivity.this, R.string.can_not_open_permissions, Toast.LENGTH_SHORT).show();
                                }
                                return null;
                            });
                            dialog.negativeButton(R.string.skip, null, null);
                            UtilMethods.showDialog(dialog);
                        }
                    } else {
                        // A microphone grant needs nothing further here. A phone grant dials the
                        // number saved by requestPhonePermission.
                        if (Manifest.permission.CALL_PHONE.equals(permissions[0])) {
                            DataStore.getTelephonyHelper().dial(permissionPhoneNumber);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void requestPhonePermission(final String phoneNumber) {
        this.permissionPhoneNumber = phoneNumber;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 151);
    }

    @Override
    public void onWaitChanged() {
        closeAllDialogs();
        showDialog(WaitChangedInterrupt.newInstance(), BaseInterrupt.InterruptTags.WAIT_CHANGED, true);
    }

    /**
     * Any open dialog is closed first so the enquiry is not hidden behind it.
     */
    @Override
    public void onUserEnquired() {
        closeAllDialogs();
        if (UserEnquiryController.isNewFOBOffer()) {
            // Starts loading the details before the offer screen is shown.
            getFobDetails();

            Long jobOfferId = null;
            Long bookingId = UserEnquiryController.bookingId;
            // Which follow-on offer fragment may be on screen depends on the accept screen
            // setting, so look it up by the matching tag.
            if (ApiConfiguration.getDriverSettings().useNewAcceptScreen()) {
                String tag = NavigationViewModel.FragmentDetail.FOLLOW_ON_JOB_OFFER_DETAIL.getTag();
                JobOfferFragment jobOfferFragment = ((JobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag));
                if (jobOfferFragment != null) {
                    jobOfferId = jobOfferFragment.getBookingId();
                }
            } else {
                String tag = NavigationViewModel.FragmentDetail.LEGACY_FOLLOW_ON_JOB_OFFER_DETAIL.getTag();
                LegacyJobOfferFragment jobOfferFragment = ((LegacyJobOfferFragment) getSupportFragmentManager().findFragmentByTag(tag));
                if (jobOfferFragment != null) {
                    jobOfferId = jobOfferFragment.getBookingId();
                }
            }

            if (jobOfferId != null) {
                MainApplication.log("onUserEnquired", "Still showing old booking: " + jobOfferId);
            }

            // Replace the screen only when no offer is shown or a different booking is shown. This
            // keeps an offer already on screen for the same booking.
            if (jobOfferId == null || jobOfferId != bookingId) {
                hideFullScreenFragments();
                showJobOfferedFragment(true, bookingId);
            }
        } else {
            userEnquiryDialog();
        }
    }

    @Override
    public void onUserEnquiryCanceled() {
        if (UserEnquiryController.isNewFOBOffer()) {
            hideJobOfferInterrupt();
            showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL, null, true);
            this.getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
            MessageController.notifyListeners();
        } else {
            closeUserEnquiryDialog();
        }
    }

    @Override
    public void onUserEnquiryRejected() {
        // Runs 500 ms later. isNewFOBOffer is read when the task runs, not when the rejection
        // arrives.
        handler.postDelayed(() -> {
            if (UserEnquiryController.isNewFOBOffer()) {
                hideJobOfferInterrupt();
                hideProfiles();
                showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL, null, true);
                getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
                MessageController.notifyListeners();
            } else {
                closeUserEnquiryDialog();
            }
        }, 500);
    }

    @Override
    public void onUserEnquiryAccepted() {
        // Same delayed teardown as a rejection. The offer type is checked again when the task
        // runs.
        handler.postDelayed(() -> {
            if (UserEnquiryController.isNewFOBOffer()) {
                hideJobOfferInterrupt();
                hideProfiles();
                showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL, null, true);
                getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
                MessageController.notifyListeners();
            } else {
                closeUserEnquiryDialog();
            }
        }, 500);
    }



    public void showPerks(Boolean fromZones) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("from_zones", fromZones);
        showFragment(NavigationViewModel.FragmentDetail.PERKS, bundle, false);
    }

    public void showPerksDetails(String priceActionSetId) {
        Bundle bundle = new Bundle();
        bundle.putString("ID", priceActionSetId);
        showFragment(NavigationViewModel.FragmentDetail.PERKS_DETAIL, bundle, false);
    }

    public void showChallenges() {
        showFragment(NavigationViewModel.FragmentDetail.CHALLENGES, false);
    }

    public void showChallengeDetails(int challengeDriverId) {
        Bundle bundle = new Bundle();
        bundle.putInt("ID", challengeDriverId);
        showFragment(NavigationViewModel.FragmentDetail.CHALLENGE_DETAIL, bundle, false);
    }

    public void showIncentives() {
        showFragment(NavigationViewModel.FragmentDetail.INCENTIVES);
    }

    public void showCloverConnect() { showFragment(NavigationViewModel.FragmentDetail.CLOVER_CONNECT, null, false); }

    public void showPrebookings(boolean start) {
        Bundle args = new Bundle();
        args.putBoolean("start_page", start);
        showFragment(NavigationViewModel.FragmentDetail.PREBOOKINGS_DETAIL, args, false);
    }

    public boolean hideSnackBar() {
        return this.navigationViewModel.isFragmentOpen(this, navigationViewModel.getFragmentListHideSnackBar());
    }

    private void showDriverDocuments() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_down, R.anim.fade_out);
        // Added on top of the current screen rather than replacing it. It may be committed after
        // the state is saved, at the risk of being lost on restore.
        transaction.add(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS.getViewId(), NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS.getFragment(), NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS.getTag());
        transaction.commitAllowingStateLoss();
    }

    public void hideDriverDocuments() {
        // Skipped after the state is saved, so no fragment changes are made then. The toolbar
        // title is reset only when the fragment is removed.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            if (getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS.getTag()) != null) {
                removeFragment(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS, true);
            }
            setToolBarTitle();
        }
    }

    public void showDriverDocumentDetail(Integer index) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_down, R.anim.fade_out);
        transaction.add(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS_DETAILS.getViewId(), NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS_DETAILS.getFragment(index), NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS_DETAILS.getTag());
        transaction.commitAllowingStateLoss();
    }

    /**
     * The list is refreshed and the document status rechecked before the detail is removed, so the
     * list shown underneath is already current.
     */
    public void hideDriverDocumentDetail() {
        DriverDocumentsFragment driverDocumentsFragment = (DriverDocumentsFragment) getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS.getTag());
        if (driverDocumentsFragment != null) {
            driverDocumentsFragment.updateUI();
        }
        processDriverDocumentsStatus();
        removeFragment(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS_DETAILS, true);
    }

    @Override
    public void onPrintingComplete() {
        // After the state is saved, the printing dialog stays open and no retry prompt is shown.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            closeDialog(BaseInterrupt.InterruptTags.PRINT_RECEIPT);
            showDialog(RetryPrintReceiptInterrupt.newInstance(), BaseInterrupt.InterruptTags.RETRY_PRINT_RECEIPT, true);
        }
    }

    @Override
    public void onPrintingStarted() {
        showDialog(PrintReceiptInterrupt.newInstance(), BaseInterrupt.InterruptTags.PRINT_RECEIPT, true);
    }

    private String newEmail;

    public void changeEmail(final String email) {
        this.newEmail = email;
        mainNetworkViewModel.changeEmail(email);
    }

    public void resetPassword() {
        mainNetworkViewModel.resetPassword();
    }

    /**
     * The dialog's custom view must contain an EditText with id input. The text is sent as typed,
     * even when empty.
     */
    public void startJobCodeSearch(final MaterialDialog dialog) {
        final EditText input = dialog.getView().findViewById(R.id.input);
        final String value = input.getText().toString();
        mainNetworkViewModel.startJobCodeSearch(value);
    }

    public TextToSpeech getTextToSpeech() {
        return this.textToSpeech;
    }
    @Override
    public void notifyDocumentChange() {
        mainNetworkViewModel.onDocumentChange();
    }

    @Override
    public void notifyDriverDocumentChange() {
        DriverDocumentsFragment driverDocumentsFragment = (DriverDocumentsFragment) getSupportFragmentManager().findFragmentByTag(NavigationViewModel.FragmentDetail.DRIVER_DOCUMENTS.getTag());
        if (driverDocumentsFragment != null) {
            driverDocumentsFragment.updateUI();
        }
        processDriverDocumentsStatus();
    }

    /**
     * The flag is always updated. The dialog fragment is added only while the activity is resumed;
     * otherwise Connection shows the notice instead.
     */
    @Override
    public void notifyPrebookModeChange(boolean enabled) {
        if (enabled) {
            hasShownPrebookModeDialogForJob = true;
            if(getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                getSupportFragmentManager().beginTransaction().add(new PrebookingDialogFragment(), "PrebookingDialogFragment").commitAllowingStateLoss();
            } else {
                Connection.showPrebookModeStarted();
            }
        } else {
            hasShownPrebookModeDialogForJob = false;
        }
    }

    public void  UploadAttachmentImage(byte[] bytes, int fobId, String fileName, String fileType) {
        mainNetworkViewModel.uploadAttachmentImage(bytes, fobId, fileName, fileType);
    }

    public void sendFobDisabled() {
        mainNetworkViewModel.sendFobDisabled();
    }

    public void getFobDetails() {
        mainNetworkViewModel.fobDetails(UserEnquiryController.bookingId);
    }

    /**
     * Several zone changes can arrive while the warning is up. Only one warning fragment is ever
     * added.
     */
    @Override
    public void onZonesChange() {
        String zoneChangeWarningTag = NavigationViewModel.FragmentDetail.ZONE_CHANGE_WARNING.getTag();
        boolean isZoneWarningOpen = getSupportFragmentManager().findFragmentByTag(zoneChangeWarningTag) != null;
        if (isZoneWarningOpen) {
            return;
        }
        getSupportFragmentManager().beginTransaction().add(NavigationViewModel.FragmentDetail.ZONE_CHANGE_WARNING.getViewId(),
                NavigationViewModel.FragmentDetail.ZONE_CHANGE_WARNING.getFragment(true),
                zoneChangeWarningTag).commitAllowingStateLoss();
    }

    /**
     * The warning is removed first. Comparing zones needs both the old and the new zone cache; if
     * either is missing, the event is logged and nothing more happens.
     */
    public void showNewZones() {
        removeFragment(NavigationViewModel.FragmentDetail.ZONE_CHANGE_WARNING);
        AnalyticsController.getInstance().logEvent("Zone - showNewZones");
        // null catching
        if (DataStore.getFromZonesCache() == null) {
            AnalyticsController.getInstance().logEvent("Zone - getFromZonesCache null");
            return;
        } else if (DataStore.getOldZoneCache() == null) {
            AnalyticsController.getInstance().logEvent("Zone - getOldZoneCache null");
            return;
        }

        boolean zoneChanged = !DataStore.getOldZoneCache().getZoneDif(DataStore.getFromZonesCache()).isEmpty();
        // The old cache is kept while the changed-zones screen is shown. With no difference, it is
        // deleted right away.
        if(zoneChanged) {
            AnalyticsController.getInstance().logEvent("Zone - ZONE_CHANGED show");
            showFragment(NavigationViewModel.FragmentDetail.ZONE_CHANGED);
        } else {
            AnalyticsController.getInstance().logEvent("Zone - getZoneDif.isEmpty none");
            DataStore.deleteOldZonesCache();
        }
    }



    @Override
    public void takePayment(String url, int expiry) {
        Bundle args = new Bundle();
        args.putString("URL", url);
        args.putInt("EXPIRY", expiry);
        showFragment(NavigationViewModel.FragmentDetail.QR_CODE_PAYMENT, args, false);
    }

    /**
     * The timeout warning is closed first. The driver service is told only when the driver is not
     * busy.
     */
    @Override
    public void onDestinationModeEnds() {
        closeDestinationModeTimeoutDialog();
        endDestinationMode(!StatusController.isBusy());
    }

    @Override
    public void onDestinationModeAboutToEnd() {
        showDestinationModeTimeoutDialog();
    }

    /**
     * The local flag is cleared right away, without waiting for the network call.
     */
    public void endDestinationMode(boolean sendToDriverService) {
        mainNetworkViewModel.endDestinationMode(sendToDriverService);
        DestinationModeController.setOn(false);
    }

    public void shownIncentiveEarned() {
        mainViewModel.onShownIncentivesEarned();
    }

    /**
     * The view model sees each key first. Only keys it does not consume reach the default
     * handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean result = mainViewModel.onKeyEvent(event);

        return !result ? super.dispatchKeyEvent(event) : result;
    }

    public void showTelephoneNumberDialog(String telephoneNumber) {
        showDialog(SendSmsInterrupt.newInstance(telephoneNumber), BaseInterrupt.InterruptTags.SEND_SMS, false);
    }

    /**
     * The methods below are required by the listener interfaces. This activity does nothing on
     * these events.
     */
    @Override
    public void notifyCommandNak(IRalvirexServiceObserver.CommsResult commsResult) {
    }

    @Override
    public void onRalvirexInitState(RalvirexInitState state) {

    }

    @Override
    public void onAutoplotStateChanged() {

    }

    @Override
    public void onDetailsChanged() {
    }

    @Override
    public void onJobDetails() {

    }

    @Override
    public void onFareUpdated() {

    }

    @Override
    public void onJobOfferTick() {

    }

    @Override
    public void onJobRejecting() {

    }

    @Override
    public void onUserEnquiryTick() {
    }

    @Override
    public void onZoneDetailChanged(short i) {

    }

    @Override
    public void onZoneDetailUpdated(RalvirexZoneDetail ralvirexZoneDetail) {
    }

    @Override
    public void onZonesUpdated() {
    }

    /**
     * Brings the home screen to the top, if it is not there already, before showing the bid
     * details over it.
     */
    class ActiveBidRunnable implements Runnable {

        private final Long bookingId;
        private final boolean isBwb;

        public ActiveBidRunnable(Long bookingId, boolean isBwb) {
            this.bookingId = bookingId;
            this.isBwb = isBwb;
        }

        @Override
        public void run() {
            if(!navigationViewModel.isTopFragment(MainActivity.this, NavigationViewModel.FragmentDetail.HOME_DETAIL)) {
                showFragment(NavigationViewModel.FragmentDetail.HOME_DETAIL);
            }
            showBidDetailsFragment(true, isBwb, bookingId, false);
        }
    }
}
