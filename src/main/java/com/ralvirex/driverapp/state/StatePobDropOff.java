/*
 * Drives the swipe bar while a passenger is on board and the next stage is a drop-off or a via
 * point. A swipe picks one action: it opens the destination dialog, finishes the meter, advances
 * the taxi state, requests a fare, sends clear, or reports a drop-off or pickup. Each outgoing
 * message's UUID is kept in a field until doAfter sees the matching response, and any non-null
 * UUID keeps the bar locked in onUpdate and onResume. onPause and onResume stop and restart the
 * loading indicator for each pending UUID. A fare request also sets a flag, and onFareUpdated uses
 * that flag to advance the state once the fare arrives.
 */
package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.controllers.TaxiStateController.TaxiState;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.RalvirexMessenger.ResponseObject;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;
import com.ralvirex.driverservice.RalvirexJob;

import java.util.EnumSet;
import java.util.UUID;

import static com.ralvirex.driverapp.data.DrawerItem.*;

public class StatePobDropOff extends BaseState {

    /**
     * Drawer and overflow entries offered in this state; getMenuItems hands back this same set
     * instance on every call.
     */
    private final EnumSet<DrawerItem> mOverflowItems = EnumSet.of(
            TelephoneIcon,
            Telephone, OfficePhone, MapViewIcon,
            ZonesViewIcon, SoonToClearIcon, MessagesIcon,
            OverflowIcon, JobData, Prebookings, Commands,
            Yes, No,
            SoonToClear, LimitWork, RingBack, CardPayment, Emergency, EmergencyIcon,
            EmergencyConfirm, EmergencyCancel, Request, VoiceRequest, CancelRequest,
            Break, LongBreak, ShortBreak, FinishBreak, Replot, AddVia, JobCodeSearch);

    /**
     * Each UUID tracks one kind of outstanding message; null means nothing of that kind is
     * pending. doAfter sets it back to null, or to a new UUID when a retry is chosen.
     */
    private UUID requestFareUUID;
    private UUID droppedOffUUID;
    private UUID pickedUpUUID;
    private UUID clearUUID;
    private UUID finishMeterUUID;

    /**
     * Last swipe bar passed to any callback; onDestroy nulls it, so every other use checks for
     * null first.
     */
    private SwipeToAcceptLayout mSwipeAcceptor;

    /**
     * True only between a swipe that requests a fare and the fare update or a failed response;
     * onFareUpdated does nothing unless it is set.
     */
    private Boolean expectOnFareUpdated = false;

    @Override
    public EnumSet<DrawerItem> getMenuItems() {
        return mOverflowItems;
    }

    /**
     * On the final stage the checks run in a fixed order, and the first match wins: missing
     * destination, app-controlled meter, meter companion, fare request, external meter, then fare,
     * signature, recalculation, payment or active-meter needs, and finally clear. On any other
     * stage it reports a drop-off or a pickup.
     */
    @Override
    public void onLayoutSwiped(final SwipeToAcceptLayout swipeToAccept, BaseActivity context) {

        mSwipeAcceptor = swipeToAccept;

        RalvirexJob job = JobController.getJob();

        // With no current job the swipe is ignored, and the bar is not reset.
        if(job != null) {
            if (JobController.isFinalStage()) {
                if (StatusController.getStatus().NeedDestination) {
                    RalvirexJob.Stage stage = JobController.getCurrentStage();
                    // A stage counts as located when either coordinate is non-zero, so a stage at
                    // exactly 0,0 or a null stage sends the driver to the destination dialog
                    // instead.
                    boolean latLon = stage != null && (stage.Latitude != 0 || stage.Longitude != 0);
                    if (!latLon) {
                        ((MainActivity) context).selectDestinationDialog();
                        swipeToAccept.reset();
                        return;
                    }
                }
                if (Configuration.appControlledMeter && !StatusController.isStreetPickup()) {
                    // Stopping the previous indicator before the UUID is replaced keeps an older
                    // spinner from being left running; the same stop, send, start pattern is used
                    // for every message below.
                    context.stopLoading(finishMeterUUID);
                    UtilMethods.logPurchase(MeterController.getTotal(), true);
                    // The purchase is logged with the meter total and the meter state is saved
                    // before the finish request goes out.
                    MeterController.setOldState();
                    finishMeterUUID = RalvirexMessenger.finishMeter(null);
                    context.startLoading(finishMeterUUID);
                    // Locked until doAfter handles the finishMeter response.
                    swipeToAccept.setLock(true);
                } else if (!JobController.isFareRecalculated() && MeterController.isUsingMeterCompanion()) {
                    swipeToAccept.reset();
                    // The state advances without waiting for a response, and only then is the stop
                    // broadcast sent to the meter companion.
                    TaxiStateController.goToNextState();
                    MeterCompanionBroadcastSenderService.onStaticSendGoToStopped();
                } else if (JobController.requestFare()) {
                    // The flag is set before the request is sent, so the fare update it triggers
                    // is accepted by onFareUpdated.
                    expectOnFareUpdated = true;
                    requestFare(context);
                } else if (Configuration.externalMeterExtras && Connection.isMeterActive()) {
                    Connection.requestExternalMeterFare();
                    swipeToAccept.reset();
                    TaxiStateController.goToNextState();
                } else if (StatusController.fareRequired()
                        || JobController.isSignatureRequired()
                        || job.FareRecalculation
                        || DataStore.getPaymentSubject().isPaymentAllowed()
                        || Connection.isMeterActive()) {
                    // Both branches reset the bar and advance the state; the only difference is
                    // that a running internal meter is stopped first.
                    if (MeterController.isInternalMeterActive()) {
                        RalvirexMessenger.stopMeter(true);
                        swipeToAccept.reset();
                        TaxiStateController.goToNextState();
                    } else {
                        swipeToAccept.reset();
                        TaxiStateController.goToNextState();
                    }
                } else {
                    // Fallback when nothing else applies: the job price is logged, then clear is
                    // sent with the payment-required flag.
                    context.stopLoading(clearUUID);
                    logPurchase();
                    clearUUID = RalvirexMessenger.clear(StatusController.paymentRequired());
                    context.startLoading(clearUUID);
                }
            } else {
                // A DESTINATION stage is reported as dropped off; any other stage type is treated
                // as a via and reported as picked up.
                if (JobController.getCurrentStage().Type == RalvirexJob.StageType.DESTINATION) {
                    context.stopLoading(droppedOffUUID);
                    droppedOffUUID = RalvirexMessenger.droppedOff();
                    context.startLoading(droppedOffUUID);
                } else {
                    context.stopLoading(pickedUpUUID);
                    pickedUpUUID = RalvirexMessenger.pickedUp(null);
                    context.startLoading(pickedUpUUID);
                }
            }
        }
    }

    private void requestFare(BaseActivity context) {
        context.stopLoading(requestFareUUID);
        requestFareUUID = RalvirexMessenger.requestFare();
        context.startLoading(requestFareUUID);
    }

    private void logPurchase() {
        // The PRICE item may be absent; in that case no purchase is logged.
        Integer jobPrice = JobController.getJobItemIntValue(JobController.StageTag.PRICE);
        if (jobPrice != null) {
            UtilMethods.logPurchase(jobPrice, false);
        }
    }

    /**
     * Updates the swipe bar icon, message and lock state.
     *
     * @param needDestination true if a destination is required
     * @param swipeToAccept the swipe bar
     */
    @Override
    public void onUpdate(boolean needDestination, SwipeToAcceptLayout swipeToAccept) {
        mSwipeAcceptor = swipeToAccept;
        if (mSwipeAcceptor != null) {
            mSwipeAcceptor.setImageResource(getIcon());
            mSwipeAcceptor.setWarning(false);

            // Any one of the five pending UUIDs is enough to lock the bar; the messages shown here
            // mirror the idle branch below.
            if (clearUUID != null || droppedOffUUID != null || pickedUpUUID != null || requestFareUUID != null || finishMeterUUID != null) {
                // UUID is set, so a message is already pending. Lock the swipe bar until the response arrives.
                swipeToAccept.setLock(true);

                if (needDestination) {
                    swipeToAccept.setDisabled(true);
                    swipeToAccept.setMessage(R.string.destination_required);
                } else if (JobController.isFinalStage() && Configuration.appControlledMeter) {
                    if (StatusController.isStreetPickup()) {
                        swipeToAccept.setDisabled(true);
                        swipeToAccept.setMessage(R.string.use_meter);
                    } else {
                        swipeToAccept.setDisabled(false);
                        swipeToAccept.setMessage(R.string.stop_meter);
                        // The lock is applied again after the reset, so the bar stays locked while
                        // the response is pending.
                        swipeToAccept.reset();
                        swipeToAccept.setLock(true);
                    }
                } else {
                    // Unlike the idle branch, this branch has no meter-companion case and does not
                    // reset the bar.
                    swipeToAccept.setDisabled(false);

                    if (JobController.getCurrentStage().Type == RalvirexJob.StageType.DESTINATION) {
                        swipeToAccept.setMessage(R.string.state_pob_drop_off);
                    } else {
                        swipeToAccept.setMessage(R.string.state_pob_drop_off_via);
                    }
                }
            } else {
                // No uuid means no pending message. This is a Normal state, let user swipe when ready...
                if (needDestination) {
                    swipeToAccept.setDisabled(true);
                    swipeToAccept.setMessage(R.string.destination_required);
                } else if (JobController.isFinalStage() && Configuration.appControlledMeter) {
                    if (StatusController.isStreetPickup()) {
                        swipeToAccept.setDisabled(true);
                        swipeToAccept.setMessage(R.string.use_meter);
                    } else {
                        swipeToAccept.setDisabled(false);
                        swipeToAccept.setMessage(R.string.stop_meter);
                        swipeToAccept.reset();
                    }
                } else if(!JobController.isFareRecalculated() && MeterController.isUsingMeterCompanion()) {
                    swipeToAccept.setDisabled(false);
                    swipeToAccept.setMessage(R.string.stop_meter);
                    swipeToAccept.reset();
                } else {
                    swipeToAccept.setDisabled(false);
                    swipeToAccept.reset();

                    if (JobController.getCurrentStage().Type == RalvirexJob.StageType.DESTINATION) {
                        swipeToAccept.setMessage(R.string.state_pob_drop_off);
                    } else {
                        swipeToAccept.setMessage(R.string.state_pob_drop_off_via);
                    }
                }
            }
        }
    }

    @Override
    public void onPause(BaseActivity context) {
        // The UUIDs are kept so that onResume can restart the indicators for responses that are
        // still pending.
        if (clearUUID != null) context.stopLoading(clearUUID);
        if (droppedOffUUID != null) context.stopLoading(droppedOffUUID);
        if (pickedUpUUID != null) context.stopLoading(pickedUpUUID);
        if (requestFareUUID != null) context.stopLoading(requestFareUUID);
        if (finishMeterUUID != null) context.stopLoading(finishMeterUUID);
    }

    @Override
    public void onResume(BaseActivity context) {
        // Each pending message restarts its indicator and relocks the bar; several of them may be
        // pending at once.
        if (clearUUID != null) {
            context.startLoading(clearUUID);
            if (mSwipeAcceptor != null) mSwipeAcceptor.setLock(true);
        }

        if (droppedOffUUID != null) {
            context.startLoading(droppedOffUUID);
            if (mSwipeAcceptor != null) mSwipeAcceptor.setLock(true);
        }

        if (pickedUpUUID != null) {
            context.startLoading(pickedUpUUID);
            if (mSwipeAcceptor != null) mSwipeAcceptor.setLock(true);
        }

        if( requestFareUUID != null) {
            context.startLoading(requestFareUUID);
            if (mSwipeAcceptor != null) mSwipeAcceptor.setLock(true);
        }

        if (finishMeterUUID != null) {
            context.startLoading(finishMeterUUID);
            if (mSwipeAcceptor != null) mSwipeAcceptor.setLock(true);
        }
    }

    @Override
    public void onCreate(SwipeToAcceptLayout swipeToAccept) {
        mSwipeAcceptor = swipeToAccept;
    }

    @Override
    public void onDestroy() {
        mSwipeAcceptor = null;
    }

    @Override
    public boolean doAfter(ResponseObject object, MainActivity context) {

        // Responses are matched against the pending UUIDs in a fixed order, and only the first
        // match is handled. It returns false when the response belongs to none of them.
        if (UtilMethods.isMessage(finishMeterUUID, object)) {
            context.stopLoading(finishMeterUUID);
            // The field is cleared before the retry check; retryDialog supplies the UUID of the
            // resent message, which then becomes the pending one.
            finishMeterUUID = null;

            if (object.isRetry()) {
                finishMeterUUID = context.retryDialog(object);
                context.startLoading(finishMeterUUID);
            } else if (object.isSuccess()) {
                if (mSwipeAcceptor != null) {
                    mSwipeAcceptor.reset();
                }

                // The clear-on-meter dialog appears only after a successful finish when the
                // internal meter is not in use and the connected meter is active and required.
                if (!MeterController.isUsingInternalMeter() && Connection.isMeterActive() && Connection.mustUseMeter()) {
                    context.clearOnMeterDialog();
                }
            } else {
                if (mSwipeAcceptor != null) {
                    mSwipeAcceptor.reset();
                }
            }

            return true;
        } else if (UtilMethods.isMessage(clearUUID, object)) {
            context.stopLoading(clearUUID);
            clearUUID = null;

            if (object.isRetry()) {
                clearUUID = context.retryDialog(object);
                context.startLoading(clearUUID);
            } else if (object.isSuccess()) {
                if (mSwipeAcceptor != null) {
                    mSwipeAcceptor.reset();
                }
            } else {
                if (mSwipeAcceptor != null) {
                    mSwipeAcceptor.reset();
                }
            }

            return true;
        } else if (UtilMethods.isMessage(droppedOffUUID, object)) {
            context.stopLoading(droppedOffUUID);
            droppedOffUUID = null;

            if (object.isRetry()) {
                droppedOffUUID = context.retryDialog(object);
                context.startLoading(droppedOffUUID);
            } else {
                if (mSwipeAcceptor != null) {
                    mSwipeAcceptor.reset();
                }
            }

            return true;
        } else if (UtilMethods.isMessage(pickedUpUUID, object)) {
            context.stopLoading(pickedUpUUID);
            pickedUpUUID = null;

            if (object.isRetry()) {
                pickedUpUUID = context.retryDialog(object);
                context.startLoading(pickedUpUUID);
            } else {
                if (mSwipeAcceptor != null) {
                    mSwipeAcceptor.reset();
                }
            }

            return true;
        } else if (UtilMethods.isMessage(requestFareUUID, object)) {
            context.stopLoading(requestFareUUID);
            requestFareUUID = null;

            if (object.isRetry()) {
                requestFareUUID = context.retryDialog(object);
                context.startLoading(requestFareUUID);
            } else {
                // On failure the flag is cleared, so a later fare update does not advance the
                // state; on success it stays set, and onFareUpdated completes the step.
                if (!object.isSuccess()) {
                    expectOnFareUpdated = false;
                }
                if (mSwipeAcceptor != null) {
                    mSwipeAcceptor.reset();
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public void onFareUpdated() {
        // Fare updates that arrive without a fare request from this state are ignored.
        if (!expectOnFareUpdated)
            return; //we weren't waiting for fare.

        // The flag is cleared first, so a second update cannot advance the state twice.
        expectOnFareUpdated = false;

        if (MeterController.isInternalMeterActive()) {
            RalvirexMessenger.stopMeter(true);
        } else if (Configuration.externalMeterExtras && Connection.isMeterActive()) {
            Connection.requestExternalMeterFare();
        }
        TaxiStateController.goToNextState();
    }

    @Override
    public int getIcon() {
        // Final stage: arrived icon when the internal meter is in use or a fare is required,
        // otherwise the flag icon. Other stages show drop-off for DESTINATION and the via icon for
        // anything else.
        if (JobController.isFinalStage()) {
            if (MeterController.isUsingInternalMeter() || StatusController.fareRequired())
                return R.drawable.ic_arrived;
            return R.drawable.ic_flag;
        } else if (JobController.getCurrentStage().Type == RalvirexJob.StageType.DESTINATION) {
            return R.drawable.ic_dropoff;
        }
        return R.drawable.ic_via;
    }

    @Override
    public void startFlashingSwipeBar() {
        // Flashing is skipped when no swipe bar is attached.
        if(mSwipeAcceptor!= null){
            mSwipeAcceptor.startFlashingAnimation();
        }
    }

    @Override
    public void stopFlashingSwipeBar() {
        if(mSwipeAcceptor!= null){
            mSwipeAcceptor.stopFlashingAnimation();
        }
    }

    @Override
    public TaxiState getState() {
        return TaxiState.POB_DROPOFF;
    }
}
