package com.ralvirex.driverapp;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.Toast;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.businesslogic.bids.models.SelectionItem;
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
import com.ralvirex.driverapp.controllers.SelectionListController;
import com.ralvirex.driverapp.controllers.SoundController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneChangeController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.interfaces.DialogClickHandling;
import com.ralvirex.driverapp.interfaces.OnBackProvider;
import com.ralvirex.driverapp.interfaces.SerialisableTextWatcherAdapter;
import com.ralvirex.driverapp.interrupt.BaseInterrupt;
import com.ralvirex.driverapp.interrupt.CardPaymentInterrupt;
import com.ralvirex.driverapp.interrupt.CardReaderProgressInterrupt;
import com.ralvirex.driverapp.interrupt.ClearMeterInterrupt;
import com.ralvirex.driverapp.interrupt.CustomMessageInterrupt;
import com.ralvirex.driverapp.interrupt.DestinationModeTimeoutInterrupt;
import com.ralvirex.driverapp.interrupt.FormRequestInterrupt;
import com.ralvirex.driverapp.interrupt.GoogleMapsRequiredInterrupt;
import com.ralvirex.driverapp.interrupt.ImageNotFoundInterrupt;
import com.ralvirex.driverapp.interrupt.InputTextInterrupt;
import com.ralvirex.driverapp.interrupt.LoyaltyCardInterrupt;
import com.ralvirex.driverapp.interrupt.MessageInterrupt;
import com.ralvirex.driverapp.interrupt.MockLocationInterrupt;
import com.ralvirex.driverapp.interrupt.NoJobConfirmationInterrupt;
import com.ralvirex.driverapp.interrupt.NoLocationInterrupt;
import com.ralvirex.driverapp.interrupt.PayByLinkInterrupt;
import com.ralvirex.driverapp.interrupt.RecoverJobConfirmationInterrupt;
import com.ralvirex.driverapp.interrupt.ReplotListInterrupt;
import com.ralvirex.driverapp.interrupt.RerouteRequiredInterrupt;
import com.ralvirex.driverapp.interrupt.RetryInterrupt;
import com.ralvirex.driverapp.interrupt.SelectDestinationInterrupt;
import com.ralvirex.driverapp.interrupt.SelectionListInterrupt;
import com.ralvirex.driverapp.interrupt.SettingsUpdateInterrupt;
import com.ralvirex.driverapp.interrupt.SignatoryInterrupt;
import com.ralvirex.driverapp.interrupt.SignatureRequiredInterrupt;
import com.ralvirex.driverapp.interrupt.UserEnquiryInterrupt;
import com.ralvirex.driverapp.interrupt.WebAPIConnectionRetryInterrupt;
import com.ralvirex.driverapp.interrupt.WebApiTokenInterrupt;
import com.ralvirex.driverapp.meter.InternalMeter;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.splashscreen.SplashActivity;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.MessageItem;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Activity that hosts the driver screens and answers the controllers' callbacks. Every popup is a
 * fragment added through showDialog under the name of its InterruptTags value, so a tag can be
 * found, replaced or closed later by that name.
 */
public class MainActivity extends BaseActivity
        implements JobOfferController.Listener, UserEnquiryController.Listener, StatusController.Listener,
        ZonesController.ZonesListener, Connection.ConnectionListener,
        Connection.InitConnectionListener, PaymentSubject.Listener,
        MessageController.Listener, LocationController.MockLocationListener,
        OdoMeterController.Listener, Connection.PrinterListener, PreBookingBidController.Listener,
        DocumentController.DocumentChangeListener, PrebookModeController.PrebookModeChangeListener, DriverDocumentController.DriverDocumentChangeListener,
        ZoneChangeController.Listener, OnBackProvider, QrCodePaymentController.QrCodePaymentListener, DestinationModeController.DestinationModeTimerListener, BidJobListDataController.Interface {

    private int headerHeight;
    private MainNetworkViewModel mainNetworkViewModel;

    private View dialogSheath;
    private View toolBarLayout;

    /**
     * Shows the given dialog.  If closeExisting is set then any dialog with same tag will be closed.
     *
     * @param dialog       - fragment to show as a dialog
     * @param dialogTag    - dialog tag to search for pre-exiting dialog
     * @param closeExisting - if true then close an existing dialog
     */
    @Override
    public void showDialog(final BaseInterrupt dialog, final BaseInterrupt.InterruptTags dialogTag, final boolean closeExisting) {
        // If a dialog with same tag already exists then close it first.
        if (closeExisting) {
            // The old dialog with this tag is closed before the finishing check, so it is removed
            // even when the new one is then dropped.
            closeDialog(dialogTag);
        }
        // Ensure that we do not try to work with a destroyed activity
        if (isFinishing() || isDestroyed()) {
            // Nothing is added to a finishing or destroyed activity. The close above has still
            // happened, and the meter is left as it was.
            return;
        }

        // The meter is collapsed while a dialog is up, and the dismiss listener below expands it
        // again. If the meter fragment is not in the layout, both steps are skipped.
        InternalMeter meter = getInternalMeter();
        if (meter != null) {meter.largeCollapse();}

        // This records the most recent UI action by tag name, so the log shows which dialog was
        // opened last.
        MainApplication.log("last_UI_action", String.format("show %s", dialogTag.name()));
        // commitAllowingStateLoss lets the commit go through after the state has been saved, but
        // then the dialog may be lost on restore. That is why the callers check
        // isAfterOnSaveInstanceState before they call this.
        getSupportFragmentManager().beginTransaction().add(dialog, dialogTag.name()).commitAllowingStateLoss();
        // The commit is only queued, so this listener is attached before the dialog fragment runs.
        // It looks up the meter again on dismiss, because the meter may have been replaced or
        // removed since the dialog was shown.
        dialog.setOnDismissListener(() -> {
            InternalMeter dismissMeeter = getInternalMeter();
            if (dismissMeeter != null) {
                dismissMeeter.largeExpand();
            }
        });
    }


    // On new messge alert.
    @Override
    public void onNewMessage() {
        // A message that arrives during a job offer, a FOB offer or before the app is ready for
        // work is not shown now. It stays unread in MessageController.
        if (JobOfferController.isOffering() || UserEnquiryController.isNewFOBOffering()
                || !UtilMethods.isAppReadyForWork())
            return;

        // always show urgent messages
        boolean urgent = false;
        // An empty unread list leaves urgent false. If no form is open, showMessageDialog is still
        // called, but it shows nothing when nothing is unread.
        List<MessageItem> unread = MessageController.getUnreadMessages();
        for (MessageItem msg : unread) {
            if (msg.getMessageType() == MessageItem.MessageType.URGENT) {
                urgent = true;
                break;
            }
        }

        // An open form is only interrupted by an urgent message. Otherwise the driver just gets a
        // toast and the message stays unread.
        if (!urgent && isFormOpen()) {
            Toast.makeText(this, R.string.missed_message, Toast.LENGTH_SHORT).show();
        } else {
            showMessageDialog();
        }
    }

    //receive confirmation to show form, show form is received from server
    @Override
    public void notifyFormRequest() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            // An urgent message takes priority, so the form request is dropped rather than queued.
            if (!isMessageUrgent()) {
                // opening the dialog, looks better if we make sure to close all other dialogs
                closeAllDialogs();
                showDialog(FormRequestInterrupt.newInstance(), BaseInterrupt.InterruptTags.FORM, true);
            }
        }
    }

    /**
     * The list is stored even when no dialog can be shown, as long as no offer is running. The
     * dialog can then read it later through SelectionListController.
     */
    @Override
    public void notifySelectionList(byte type, String title, String description, List<SelectionItem> list) {
        // Ignore during an offer.
        if (JobOfferController.isOffering()) {
             return;
        }
        // The list is copied, so later changes to the caller's list do not reach the stored one.
        SelectionListController.setList(type, title, description, new ArrayList<>(list));
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this) && !isMessageUrgent()) {
            // This uses the FORM tag, so a selection list replaces an open form dialog, and a form
            // replaces a selection list.
            showDialog(SelectionListInterrupt.getInstance(), BaseInterrupt.InterruptTags.FORM, true);
        }
    }

    /**
     * While the driver is busy or an offer is running, the restart prompt is skipped. Nothing here
     * shows it again later.
     */
    @Override
    public void onUpdateDownloaded() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this) && !StatusController.isBusy()
                && !JobOfferController.isOffering() && !UserEnquiryController.isNewFOBOffering()) {
            showDialog(SettingsUpdateInterrupt.newInstance(), BaseInterrupt.InterruptTags.RESTART_SETTINGS, true);
        }
    }

    /**
     * If a message dialog is already open, it is updated in place. This avoids closing it and
     * opening a new one.
     */
    private void showMessageDialog() {
        // Ignore if the activity is on the way out.
        if (UtilMethods.isAfterOnSaveInstanceState(this)) return;

        // close loyalty card dialog on requesting message
        if (!StatusController.isPoB()) {
            // The loyalty card dialog is closed for a message unless the status is PoB. This
            // happens even when there turns out to be nothing unread.
            closeLoyaltyCardDialog();
        }

        List<MessageItem> unread = MessageController.getUnreadMessages();
        if (!unread.isEmpty()) {
            MessageInterrupt messageDialog = (MessageInterrupt) getSupportFragmentManager()
                    .findFragmentByTag(BaseInterrupt.InterruptTags.MESSAGE.name());
            if (messageDialog == null) {
                showDialog(MessageInterrupt.newInstance(), BaseInterrupt.InterruptTags.MESSAGE, true);
            } else {
                // The dialog gets its own copy of the unread list.
                messageDialog.updateMessages(new ArrayList<>(unread));
            }
        }
    }

    /**
     * A dialog shown where a single button press just closes the dialog. The user is able to
     * define the text displayed as title and message, along with callback method.
     * @param title - the title to display
     * @param message - the message text
     * @param closeCallback - the method to call base on close button presses.
     */
    public void showCustomMessageCloseDialog(int title, int message, DialogClickHandling closeCallback) {
        // All the custom message variants share the CUSTOM_MESSAGE tag, so a new one always
        // replaces the one on screen.
        showDialog(CustomMessageInterrupt.newSingleButtonInstance(title, message, closeCallback), BaseInterrupt.InterruptTags.CUSTOM_MESSAGE, true);
    }

    /**
     * A dialog shown where a single button press just closes the dialog. The user is able to
     * define the text displayed as title and message, along with callback method.
     * @param title - the title to display
     * @param message - the message text
     * @param buttonTextId - resource index to use for the button text
     * @param closeCallback - the method to call base on close button presses.
     */
    public void showCustomMessageCloseDialog(int title, int message, int buttonTextId, DialogClickHandling closeCallback) {
        showDialog(CustomMessageInterrupt.newSingleButtonInstance(title, message, buttonTextId, closeCallback), BaseInterrupt.InterruptTags.CUSTOM_MESSAGE, true);
    }

    /**
     * A dialog shown where a single button press just closes the dialog. The user is able to
     * define the text displayed as title and message, along with callback method.
     * @param title - the title to display
     * @param message - the message text
     * @param buttonText - text to put as the button text.
     * @param closeCallback - the method to call base on close button presses.
     */
    public void showCustomMessageCloseDialog(String title, String message, String buttonText, DialogClickHandling closeCallback) {
        showDialog(CustomMessageInterrupt.newSingleButtonInstance(title, message, buttonText, closeCallback), BaseInterrupt.InterruptTags.CUSTOM_MESSAGE, true);
    }


    /**
     * A dialog shown with the given title and message. The user will have two button
     * options presented to them, one positive and one negative.
     * @param title - the title to display
     * @param message - the message text
     * @param positive - resource index to use for the positive button text
     * @param negative - resource index to use for the negative button text
     * @param positiveResponse - handler called on button presses.
     */
    public void showCustomMessageCloseDialog(int title, int message, int positive, int negative, DialogClickHandling positiveResponse) {
        showDialog(CustomMessageInterrupt.newInstance(title, message, positive, negative, positiveResponse), BaseInterrupt.InterruptTags.CUSTOM_MESSAGE, true);
    }

    /**
     * A dialog shown with the given title and message. The user will have two button
     * options presented to them, one positive and one negative.
     * @param title - the title to display
     * @param message - the message text
     * @param positive - text to put as the positive button text
     * @param negative - text to put as the negative button text
     * @param positiveResponse - handler called on button presses.
     */
    public void showCustomMessageCloseDialog(String title, String message, String positive, String negative, DialogClickHandling positiveResponse) {
        showDialog(CustomMessageInterrupt.newInstance(title, message, positive, negative, positiveResponse), BaseInterrupt.InterruptTags.CUSTOM_MESSAGE, true);
    }

    /**
     * Shows the web API token dialog.
     */
    private void webApiTokenDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(WebApiTokenInterrupt.getInstance(), BaseInterrupt.InterruptTags.RESTART_TOKEN, true);
        }
    }

    /**
     * Message window to show card payment progress. 
     *
     * @param fare         - Passenger fare
     * @param reference    - Job reference number
     * @param receiptPrint - Print receipt
     * @param offlinePayment - Whether on offline payment
     */
    public void showCardPaymentDialog(long fare, long reference, boolean receiptPrint,
                                      boolean offlinePayment) {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            CardPaymentInterrupt mPaymentDialog = CardPaymentInterrupt
                    .newInstance(fare, reference, receiptPrint, offlinePayment);
            showDialog(mPaymentDialog, BaseInterrupt.InterruptTags.CARD_PAYMENT, true);
        }
    }

    /**
     * Message window to show PayByLink payment progress.
     *
     * @param reference    - Job reference number
     * @param offlinePayment - Whether on offline payment
     */
    public void showPayByLinkPaymentDialog(int reference, boolean doPrint, boolean offlinePayment) {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            PayByLinkInterrupt payByLinkDialog = PayByLinkInterrupt
                    .newInstance(reference, doPrint, offlinePayment);
            showDialog(payByLinkDialog, BaseInterrupt.InterruptTags.PAY_BY_LINK, true);
        }
    }

    /**
     * Message window to show card reader progress.
     */
    public void cardReaderProgressDialog() {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            CardReaderProgressInterrupt cardReaderDialog = CardReaderProgressInterrupt
                    .newInstance();
            showDialog(cardReaderDialog, BaseInterrupt.InterruptTags.CARD_READER_PROGRESS, true);
        }
    }

    public void noJobConfirmationDialog(int reason) {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(NoJobConfirmationInterrupt.newInstance(reason), BaseInterrupt.InterruptTags.NO_JOB_CONFIRMATION, true);
        }
    }

    private void recoverJobConfirmationDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(RecoverJobConfirmationInterrupt.newInstance(), BaseInterrupt.InterruptTags.RECOVER_JOB_CONFIRMATION, true);
        }
    }

    private void replotListDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(ReplotListInterrupt.newInstance(), BaseInterrupt.InterruptTags.REPLOT_LIST, true);
        }
    }

    public void loyaltyCardDialog() {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(LoyaltyCardInterrupt.newInstance(), BaseInterrupt.InterruptTags.LOYALTY_CARD, true);
        }
    }

    private void closeLoyaltyCardDialog() {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            closeDialog(BaseInterrupt.InterruptTags.LOYALTY_CARD);
        }
    }

    public void signatoryDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(SignatoryInterrupt.newInstance(), BaseInterrupt.InterruptTags.SIGNATORY, true);
        }
    }

    private void closeSignatoryDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            closeDialog(BaseInterrupt.InterruptTags.SIGNATORY);
        }
    }

    public void showDestinationModeTimeoutDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(DestinationModeTimeoutInterrupt.newInstance(), BaseInterrupt.InterruptTags.DEST_MODE_TIMEOUT, true);
        }
    }

    public void closeDestinationModeTimeoutDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            closeDialog(BaseInterrupt.InterruptTags.DEST_MODE_TIMEOUT);
        }
    }

    public void showJobCodeSearchDialog(int label, int hint, DialogClickHandling positive, SerialisableTextWatcherAdapter caller) {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(InputTextInterrupt.newInstance(label, 0, hint, 0, positive, caller), BaseInterrupt.InterruptTags.INPUT_TEXT, true);
        }
    }

    private void closeInputTextDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            closeDialog(BaseInterrupt.InterruptTags.INPUT_TEXT);
        }
    }

    public void userEnquiryDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(UserEnquiryInterrupt.newInstance(), BaseInterrupt.InterruptTags.USER_ENQUIRY, true);
        }
    }

    private void closeUserEnquiryDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            closeDialog(BaseInterrupt.InterruptTags.USER_ENQUIRY);
        }
    }

    public void clearOnMeterDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(ClearMeterInterrupt.newInstance(), BaseInterrupt.InterruptTags.CLEAR_ON_METER, true);
        }
    }

    public void noLocationDialog(String damageMessage) {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(NoLocationInterrupt.newInstance(damageMessage), BaseInterrupt.InterruptTags.NO_LOCATION, true);
        }
    }

    public void selectDestinationDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(SelectDestinationInterrupt.newInstance(), BaseInterrupt.InterruptTags.SELECT_DESTINATION, true);
        }
    }

    public void imageNotFoundDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(ImageNotFoundInterrupt.newInstance(), BaseInterrupt.InterruptTags.NO_IMAGE, true);
        }
    }

    public void signatureRequiredDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(SignatureRequiredInterrupt.newInstance(), BaseInterrupt.InterruptTags.SIGNATURE_REQUIRED, true);
        }
    }

    public void googleMapsRequiredDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(GoogleMapsRequiredInterrupt.newInstance(), BaseInterrupt.InterruptTags.GOOGLE_MAPS_REQUIRE, true);
        }
    }

    public void rerouteRequiredDialog() {
        // Ignore if the activity is on the way out.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(RerouteRequiredInterrupt.newInstance(), BaseInterrupt.InterruptTags.REROUTE_REQUIRE, true);
        }
    }

    public void continueReroute() {
        getMainFragment().continueReroute();
    }

    /**
     * The new UUID is set on obj before the dialog is built. It is returned even if the dialog was
     * not shown because the state was already saved, so the caller cannot tell from the result
     * whether a dialog appeared.
     */
    @Override
    public UUID retryDialog(RalvirexMessenger.ResponseObject obj) {
        obj.setUuid(UUID.randomUUID());
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            // closeExisting is false for every retry dialog, so several retries with the same tag
            // can be on screen at once instead of replacing each other.
            showDialog(RetryInterrupt.newInstance(obj), BaseInterrupt.InterruptTags.RALVIREX_MESSENGER_RETRY, false);
        }
        return obj.getUuid();
    }

    @Override
    public UUID retryDialog(WebAPIConnection.ResponseObject obj) {
        obj.setUuid(UUID.randomUUID());
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(WebAPIConnectionRetryInterrupt.newInstance(obj), BaseInterrupt.InterruptTags.WEBAPI_CONNECTION_RETRY, false);
        }
        return obj.getUuid();
    }

    /**
     * This variant keeps the caller's connection UUID rather than making a new one, so the retry
     * is tied to an existing request.
     */
    @Override
    public void retryDialog(WebAPIConnection.ResponseObject obj, UUID connUUID) {
        obj.setUuid(connUUID);
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(WebAPIConnectionRetryInterrupt.newInstance(obj), BaseInterrupt.InterruptTags.WEBAPI_CONNECTION_RETRY, false);
        }
    }

    @Override
    public void retryDialog(RalvirexMessenger.ResponseObject obj, UUID connUUID) {
        obj.setUuid(connUUID);
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(RetryInterrupt.newInstance(obj), BaseInterrupt.InterruptTags.RALVIREX_MESSENGER_RETRY, false);
        }
    }

    /**
     * Shows a retry dialog for a failed web API request.
     *
     * @param obj response object to return back to the controller.
     */
    public void retryDialogFromController(WebAPIConnection.ResponseObject obj) {
        // Unlike retryDialog, this leaves obj's UUID as it is.
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(WebAPIConnectionRetryInterrupt.newInstance(obj), BaseInterrupt.InterruptTags.WEBAPI_CONNECTION_RETRY, false);
        }
    }

    /**
     * Shows a dialog for failing a message send request.
     *
     * @param obj response object to return back to the controller.
     */
    public void retryMessageDialogFromController(RalvirexMessenger.ResponseObject obj) {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            showDialog(RetryInterrupt.newInstance(obj), BaseInterrupt.InterruptTags.RALVIREX_MESSENGER_RETRY, false);
        }
    }

    @Override
    public void onPasswordChange(IRalvirexServiceObserver.PasswordChangeResult result) {
        // Every failure result keeps type 2, and only SUCCESS changes it to 0.
        int type = 2;
        String message;
        switch (result) {
            case SUCCESS:
                message = getString(R.string.change_password_success);
                type = 0;
                break;
            case INVALID_CREDENTIALS:
                message = getString(R.string.change_password_invalid_credentials);
                break;
            case PASSWORD_IN_USE:
                message = getString(R.string.change_password_password_in_use);
                break;
            case WRONG_TERMINAL:
                message = getString(R.string.change_password_wrong_terminal);
                break;
            case BAD_PASSWORD:
                message = getString(R.string.change_password_bad_password);
                break;
            default: // Undefined error
                message = getString(R.string.change_password_failed);
        }
        // The outcome is shown as an incoming message, not as a dialog.
        MessageController.addIncoming(message, type);
    }

    /**
     * Refreshes the internal meter, if present, and the toolbar title.
     */
    public void updateInternalMeter() {
        InternalMeter meter = getInternalMeter();
        if (meter != null) {
            meter.update();
        }
        setToolBarTitle();
    }

    /**
     * This returns null when the layout has no meter fragment, so every caller checks for null.
     */
    public InternalMeter getInternalMeter() {
        return (InternalMeter) getSupportFragmentManager().findFragmentById(R.id.fInternalMeter);
    }

    public View getToolBarLayout() {
        return toolBarLayout;
    }

    public void sendNoJob(int reasonId) {
        mainNetworkViewModel.sendNoJob(reasonId);
    }

    public void recoverJob() {
        mainNetworkViewModel.recoverJob();
    }

    public void restartApp() {
        Intent mStartActivity = new Intent(this, SplashActivity.class);
        // REORDER_TO_FRONT brings an existing SplashActivity to the front instead of stacking a
        // second one.
        mStartActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mStartActivity.putExtra("SKIP_DISCLAIMER", true);

        // The sound is stopped before leaving, because finishing this activity does not stop it.
        SoundController.stopSound();
        startActivity(mStartActivity);

        // finish current activity
        finish();
    }

    public void updateApk() {
        // The flag is set before choosing a path, so it applies both to the in-app install and to
        // the store route.
        Configuration.ignoreNewAPK = true;
        if (UtilMethods.isNotFromStore()) {
            // Restart the app, asking it to install the update.
            Intent mStartActivity = new Intent(this, SplashActivity.class);
            mStartActivity.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            mStartActivity.putExtra("INSTALL_APK_UPDATE", true);

            SoundController.stopSound();
            startActivity(mStartActivity);

            // finish current activity
            finish();
        } else {
            // Store package so go there
            UtilMethods.openAppStore(this);
        }
    }

    /**
     * Gets the header height for the main activity
     *
     * @return size of the header
     */
    @Override
    public int getHeaderHeight() {
        // The padding is recalculated on every call, so the height is current and not cached from
        // an earlier layout.
        calculateMeterPadding();
        return headerHeight;
    }

    public void sendLoyaltyCard() {
        if (!UtilMethods.isAfterOnSaveInstanceState(this)) {
            Toast.makeText(this, R.string.sending_loyalty_card, Toast.LENGTH_SHORT).show();
            mainNetworkViewModel.loyaltyCard();
        }
    }

    @Override
    public void showDialogSheath() {
        // The sheath view may be null, so it is checked before its visibility is changed.
        if(dialogSheath != null) {
            dialogSheath.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideDialogSheath() {
        if(dialogSheath != null) {
            dialogSheath.setVisibility(View.GONE);
        }
    }

    public void meetGreetSelected(Integer meetGreet) {
        showMeetGreet(meetGreet);
    }


    /* Mock Locations */

    // Detected Mock location.
    @Override
    public void onMockLocation() {
        if (UtilMethods.isAfterOnSaveInstanceState(this)) return;
        // A mock location dialog that is already open is left as it is. Repeated detections do not
        // rebuild it or close the other dialogs again.
        if (getSupportFragmentManager().findFragmentByTag(BaseInterrupt.InterruptTags.MOCK_LOCATION.name()) == null) {
            ApplicationInfo ai = UtilMethods.getMockPermissionApp(this);
            // If no mock permission app is found, the dialog gets empty strings for the name and
            // the package.
            String mockAppName = "";
            String mockAppPackage = "";
            if (ai != null) {
                mockAppName = ai.loadLabel(MainActivity.this.getPackageManager()).toString();
                mockAppPackage = ai.packageName;
            }
            // All other dialogs are closed, so the mock location warning is the only one left on
            // screen.
            closeAllDialogs();
            showDialog(MockLocationInterrupt.newInstance(mockAppName, mockAppPackage), BaseInterrupt.InterruptTags.MOCK_LOCATION, true);
        }
    }

    // Cleared Mock location.
    @Override
    public void onMockLocationFinished() {
        // The flag is cleared before the dialog is closed. There is no check on the saved state
        // here, unlike the show path.
        Configuration.isMockLocations = false;
        closeDialog(BaseInterrupt.InterruptTags.MOCK_LOCATION);
    }

}
