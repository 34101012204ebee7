/*
 * Drives the swipe bar for the arrived-at-destination taxi state. A swipe picks one action by
 * meter mode and payment status: finish the meter, send an external meter fare, show the
 * clear-on-meter prompt, send a clear while a signature is awaited, or send the fare. Each tracked
 * request's id is kept in a UUID field, and doAfter matches responses against those ids to retry
 * or reset the bar. update() sets the bar's icon, message and enabled state, and keeps it locked
 * while any id is set. onPause and onResume stop and restart loading indicators for outstanding
 * ids.
 */
package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.FareController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;

import java.util.EnumSet;
import java.util.UUID;

public class StateArrivedAtDestination extends BaseState {

    /**
     * EnumSet is mutable and this same instance is returned on every call, so a caller that edits
     * it changes the menu for later calls too.
     */
    private final EnumSet<DrawerItem> mOverflowItems = EnumSet.of(
            DrawerItem.TelephoneIcon,
            DrawerItem.Telephone,
            DrawerItem.OfficePhone,
            DrawerItem.SoonToClearIcon,
            DrawerItem.MessagesIcon,
            DrawerItem.OverflowIcon,
            DrawerItem.JobData,
            DrawerItem.Prebookings,
            DrawerItem.Resume,
            DrawerItem.Commands,
            DrawerItem.Yes,
            DrawerItem.No,
            DrawerItem.SoonToClear,
            DrawerItem.PrintReceipt,
            DrawerItem.Emergency,
            DrawerItem.EmergencyIcon,
            DrawerItem.EmergencyConfirm,
            DrawerItem.EmergencyCancel,
            DrawerItem.LimitWork,
            DrawerItem.Request,
            DrawerItem.VoiceRequest,
            DrawerItem.CancelRequest,
            DrawerItem.Break,
            DrawerItem.LongBreak,
            DrawerItem.ShortBreak,
            DrawerItem.FinishBreak,
            DrawerItem.Replot
    );
    /**
     * Set by onCreate, onUpdate and onLayoutSwiped, and nulled by onDestroy, so every use checks
     * for null.
     */
    private SwipeToAcceptLayout mSwipeAcceptor;
    /**
     * Non-null while a finish-meter response is outstanding; update() locks the bar whenever this
     * or any other request id is set.
     */
    private UUID finishMeterUUID;
    /**
     * Handled like finishMeterUUID in doAfter, update and the pause/resume hooks, but only the
     * retry path assigns it here.
     */
    private UUID finishMeterShoutUUID;
    /**
     * Id of the outstanding send-fare request.
     */
    private UUID sendFareUUID;
    /**
     * Id of the outstanding clear request sent while a signature is awaited.
     */
    private UUID iSendSignatureUUID;
    /**
     * Last value given to onUpdate; when true, update() disables the bar with the
     * destination-required message whatever else holds.
     */
    private boolean needDestination;

    @Override
    public EnumSet<DrawerItem> getMenuItems() {
        return mOverflowItems;
    }

    @Override
    public void onLayoutSwiped(SwipeToAcceptLayout swipeAcceptor, BaseActivity activity) {
        mSwipeAcceptor = swipeAcceptor;

        if (JobController.isSignatureRequired() && !DataStore.isSignatureSet()) {
            // Signature required but not present, so prompt and reset.
            ((MainActivity) activity).signatureRequiredDialog();
            // Reset so the bar slides back and the driver can swipe again after signing.
            swipeAcceptor.reset();
        } else {
            boolean isPaymentRequired = StatusController.paymentRequired();
            boolean isAwaitingSignature = StatusController.isAwaitingSignature();
            // True only when no payment is required and no signature is awaited: for example,
            // paymentRequired false and awaiting false gives true, and either one true gives
            // false.
            boolean isPaymentPending = !isPaymentRequired && !isAwaitingSignature;
            boolean isMeterUsed = MeterController.isInternalMeterActive() || JobController.getMeterUsed();

            // Finish the meter if the app controls it, or if the internal meter was used and nothing else is outstanding
            if ((canControlMeterFromApp()) || (MeterController.isUsingInternalMeter() && isMeterUsed && isPaymentPending)) {
                // Stops any earlier indicator for this id before the field is overwritten, so the
                // old indicator is not left running.
                activity.stopLoading(finishMeterUUID);
                // Logs the meter total with a true flag; the send-fare branch below logs the
                // FareController total with false.
                UtilMethods.logPurchase(MeterController.getTotal(), true);
                MeterController.setOldState();
                // Storing the returned id here is what lets doAfter match the response.
                activity.startLoading(finishMeterUUID = RalvirexMessenger.finishMeter(null));

                // The lock blocks another swipe until doAfter resets the bar.
                swipeAcceptor.setLock(true);
            } else if (MeterController.isUsingExternalMeter() && Connection.canSendExternalMeterFare()) {
                // Nothing is tracked for this send, so the bar resets at once instead of waiting
                // for a response.
                Connection.sendExternalMeterFare();
                swipeAcceptor.reset();
            } else if (MeterController.isUsingExternalDataMeter() && Connection.isMeterActive() && Connection.mustUseMeter()) {
                // clearOnMeterDialog exists only on MainActivity, so other activities just get the
                // reset.
                if (activity instanceof MainActivity)
                    ((MainActivity) activity).clearOnMeterDialog();
                swipeAcceptor.reset();
            } else {
                // Reached when no meter branch applies: with a signature awaited, a clear carrying
                // the payment-required flag is sent; otherwise the fare is sent.
                if (isAwaitingSignature) {
                    activity.stopLoading(iSendSignatureUUID);
                    activity.startLoading(iSendSignatureUUID = RalvirexMessenger.clear(isPaymentRequired));

                    swipeAcceptor.setLock(true);
                } else {
                    activity.stopLoading(sendFareUUID);
                    UtilMethods.logPurchase(FareController.getTotal(), false);
                    // Sends the fare, distance, waiting time, extras, gratuity and docket read
                    // from FareController at swipe time.
                    activity.startLoading(sendFareUUID = RalvirexMessenger.sendFare(FareController.getFare(), FareController.getDistance(), FareController.getWaitingTime(), FareController.getExtras(), FareController.getGratuity(), FareController.getDocket()));

                    swipeAcceptor.setLock(true);
                }
            }
        }
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject responseObject, MainActivity activity) {
        if (UtilMethods.isMessage(finishMeterUUID, responseObject)) {
            activity.stopLoading(finishMeterUUID);
            // Cleared before the retry check, so only the retry branch ends with an id stored
            // again.
            finishMeterUUID = null;
            if (responseObject.isRetry()) {
                activity.startLoading(finishMeterUUID = activity.retryDialog(responseObject));
            } else if (responseObject.isSuccess()) {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
                // After a success, the clear-on-meter prompt appears only when the internal meter
                // is not in use and the meter is still active and mandatory.
                if (!MeterController.isUsingInternalMeter() && Connection.isMeterActive() && Connection.mustUseMeter())
                    activity.clearOnMeterDialog();
            } else {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
            }
            return true;
        } else if (UtilMethods.isMessage(finishMeterShoutUUID, responseObject)) {
            activity.stopLoading(finishMeterShoutUUID);
            finishMeterShoutUUID = null;
            // Success and failure both only reset the bar for this request; neither shows the
            // meter prompt.
            if (responseObject.isRetry()) {
                activity.startLoading(finishMeterShoutUUID = activity.retryDialog(responseObject));
            } else  if (responseObject.isSuccess()) {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
            } else {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
            }
            return true;
        } else if (UtilMethods.isMessage(sendFareUUID, responseObject)) {
            activity.stopLoading(sendFareUUID);
            sendFareUUID = null;
            if (responseObject.isRetry()) {
                activity.startLoading(sendFareUUID = activity.retryDialog(responseObject));
            } else if (responseObject.isSuccess()) {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
                if (!MeterController.isUsingInternalMeter() && Connection.isMeterActive() && Connection.mustUseMeter())
                    activity.clearOnMeterDialog();
            } else {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
            }
            return true;
        } else if (UtilMethods.isMessage(iSendSignatureUUID, responseObject)) {
            activity.stopLoading(iSendSignatureUUID);
            iSendSignatureUUID = null;
            if (responseObject.isRetry()) {
                activity.startLoading(iSendSignatureUUID = activity.retryDialog(responseObject));
            } else if (responseObject.isSuccess()) {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
                if (!MeterController.isUsingInternalMeter() && Connection.isMeterActive() && Connection.mustUseMeter())
                    activity.clearOnMeterDialog();
            } else {
                if (mSwipeAcceptor != null) mSwipeAcceptor.reset();
            }
            return true;
        }
        // The response belongs to none of this state's requests.
        return false;
    }

    @Override
    public void onUpdate(boolean needDestination, SwipeToAcceptLayout swipeAcceptor) {
        mSwipeAcceptor = swipeAcceptor;
        this.needDestination = needDestination;
        update();
    }

    @Override
    public void updateText() {
        update();
    }

    /**
     * Checks run in priority order: destination needed, missing signature, external meter that
     * must be used, auth required, recalculated fare or discount, pay-by-link, then the default.
     * For example, with needDestination false, no signature required, no mandatory external meter
     * and an auth-required payment type, the bar is enabled with the auth message.
     */
    private void update() {
        if (mSwipeAcceptor != null) {
            // Sets the default icon first; the recalculated-or-discount branch then overrides it
            // with the cash icon.
            mSwipeAcceptor.setImageResource(getIcon());
            mSwipeAcceptor.setWarning(false);
            final JobController.PaymentType paymentType = JobController.getPaymentType();

            // A request is in flight, so the bar stays locked. The enabled branches below skip
            // reset() so the lock holds.
            if (sendFareUUID != null || finishMeterUUID != null || finishMeterShoutUUID != null || iSendSignatureUUID != null) {
                mSwipeAcceptor.setLock(true);

                if (needDestination) {
                    mSwipeAcceptor.setDisabled(true);
                    mSwipeAcceptor.setMessage(R.string.destination_required);
                } else {
                    if (JobController.isSignatureRequired() && !DataStore.isSignatureSet()) {
                        mSwipeAcceptor.setDisabled(true);
                        mSwipeAcceptor.setMessage(R.string.signature_required);
                    } else if (!JobController.isFareRecalculated() && MeterController.isUsingExternalDataMeter() && MeterController.isExternalMeterActive() && Connection.mustUseMeter() && !Connection.canSendExternalMeterFare() && !canControlMeterFromApp()) {
                        mSwipeAcceptor.setDisabled(true);
                        mSwipeAcceptor.setMessage(R.string.use_meter);
                    } else if (paymentType.getAuthRequired()) {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.setMessage(R.string.state_arrived_at_destination_auth);
                    } else if (JobController.isFareRecalculated() || JobController.hasDiscount()) {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.setImageResource(R.drawable.cash_bills);
                        mSwipeAcceptor.setMessage(R.string.go_to_payment);
                    } else if (Connection.getPayByLinkAtEnd()) {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.setMessage(R.string.destination_required_pay_by_link);
                    } else {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.setMessage(R.string.state_arrived_at_destination);
                    }
                }
            } else {
                // No request is outstanding, so the enabled branches reset the bar to make it
                // ready for a new swipe.
                if (needDestination) {
                    mSwipeAcceptor.setDisabled(true);
                    mSwipeAcceptor.setMessage(R.string.destination_required);
                } else {
                    if (JobController.isSignatureRequired() && !DataStore.isSignatureSet()) {
                        mSwipeAcceptor.setDisabled(true);
                        mSwipeAcceptor.setMessage(R.string.signature_required);
                    } else if (!JobController.isFareRecalculated() && MeterController.isUsingExternalDataMeter() && MeterController.isExternalMeterActive() && Connection.mustUseMeter() && !Connection.canSendExternalMeterFare() && !canControlMeterFromApp()) {
                        mSwipeAcceptor.setDisabled(true);
                        mSwipeAcceptor.setMessage(R.string.use_meter);
                    } else if (paymentType.getAuthRequired()) {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.reset();
                        mSwipeAcceptor.setMessage(R.string.state_arrived_at_destination_auth);
                    } else if (JobController.isFareRecalculated() || JobController.hasDiscount()) {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.reset();
                        mSwipeAcceptor.setImageResource(R.drawable.cash_bills);
                        mSwipeAcceptor.setMessage(R.string.go_to_payment);
                    } else if (Connection.getPayByLinkAtEnd()) {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.reset();
                        mSwipeAcceptor.setMessage(R.string.destination_required_pay_by_link);
                    } else {
                        mSwipeAcceptor.setDisabled(false);
                        mSwipeAcceptor.reset();
                        mSwipeAcceptor.setMessage(R.string.state_arrived_at_destination);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(SwipeToAcceptLayout swipeAcceptor) {
        mSwipeAcceptor = swipeAcceptor;
    }

    private void handleUuidOnPause(BaseActivity activity, UUID uuid) {
        if (uuid != null) {
            activity.stopLoading(uuid);
        }
    }

    @Override
    public void onPause(BaseActivity activity) {
        handleUuidOnPause(activity, finishMeterUUID);
        handleUuidOnPause(activity, finishMeterShoutUUID);
        handleUuidOnPause(activity, sendFareUUID);
        handleUuidOnPause(activity, iSendSignatureUUID);
    }

    private void handleUuidOnResume(BaseActivity activity, UUID uuid) {
        if (uuid != null) {
            activity.startLoading(uuid);
            // Locks again because a restored bar may have been left unlocked while a request is
            // still outstanding.
            if (mSwipeAcceptor != null)
                mSwipeAcceptor.setLock(true);
        }
    }

    @Override
    public void onResume(BaseActivity activity) {
        handleUuidOnResume(activity, finishMeterUUID);
        handleUuidOnResume(activity, finishMeterShoutUUID);
        handleUuidOnResume(activity, sendFareUUID);
        handleUuidOnResume(activity, iSendSignatureUUID);
    }

    @Override
    public void onDestroy() {
        // Later callbacks skip all bar work through their null checks until onCreate or onUpdate
        // supplies a new bar.
        mSwipeAcceptor = null;
    }

    @Override
    public void startFlashingSwipeBar() {
        if (mSwipeAcceptor != null)
            mSwipeAcceptor.startFlashingAnimation();
    }

    @Override
    public void stopFlashingSwipeBar() {
        if (mSwipeAcceptor != null)
            mSwipeAcceptor.stopFlashingAnimation();
    }

    @Override
    public TaxiStateController.TaxiState getState() {
        return TaxiStateController.TaxiState.ARRIVED_AT_DESTINATION;
    }

    private boolean canControlMeterFromApp() {
        // Meter control from the app is off for street pickups even when the configuration allows
        // it.
        return Configuration.appControlledMeter && !StatusController.isStreetPickup();
    }

    @Override
    public int getIcon() {
        // update() also uses this as the bar's default icon.
        return R.drawable.ic_flag;
    }
}
