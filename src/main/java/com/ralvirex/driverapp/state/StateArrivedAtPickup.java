/*
 * Drives the swipe bar for the ARRIVED_AT_PICKUP taxi state. A swipe does one of three things: it
 * hands the fare to the meter companion, sends a start-meter request, or sends a picked-up
 * request. For the two requests it locks the bar until a reply comes back. Each pending request is
 * tracked by the UUID the messenger returns, and doAfter matches replies against those UUIDs.
 * onUpdate reads the same UUIDs to decide whether to lock the bar, and onPause and onResume stop
 * and restart the loading indicator for any request still open. The layout reference is set by
 * onCreate, onUpdate and onLayoutSwiped and cleared by onDestroy, so later uses check it for null.
 */
package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;

import java.util.EnumSet;
import java.util.UUID;

public class StateArrivedAtPickup extends BaseState
{
    /**
     * UUID of the outstanding picked-up request, or null when none is pending; onUpdate and
     * onResume treat a non-null value as a request still in flight.
     */
    private UUID pickedUpUUID;
    /**
     * UUID of the outstanding start-meter request, or null when none is pending; it is handled the
     * same way as pickedUpUUID.
     */
    private UUID startMeterUUID;
    /**
     * Drawer items offered in this state. getMenuItems returns this same set instance on every
     * call.
     */
    private final EnumSet<DrawerItem> mOverflowItems = EnumSet.of(
            DrawerItem.TelephoneIcon,
            DrawerItem.Telephone,
            DrawerItem.OfficePhone,
            DrawerItem.CustomerPhone,
            DrawerItem.RingBackPhone,
            DrawerItem.MapViewIcon,
            DrawerItem.ZonesViewIcon,
            DrawerItem.MessagesIcon,
            DrawerItem.OverflowIcon,
            DrawerItem.JobData,
            DrawerItem.Prebookings,
            DrawerItem.Commands,
            DrawerItem.Yes,
            DrawerItem.No,
            DrawerItem.NoJob,
            DrawerItem.Recover,
            DrawerItem.RingBack,
            DrawerItem.PhoneCustomer,
            DrawerItem.Emergency,
            DrawerItem.EmergencyIcon,
            DrawerItem.EmergencyConfirm,
            DrawerItem.EmergencyCancel,
            DrawerItem.Request,
            DrawerItem.VoiceRequest,
            DrawerItem.CancelRequest,
            DrawerItem.Replot,
            DrawerItem.JobCodeSearch
    );


    /**
     * The most recent layout passed in by a lifecycle, update or swipe call; it is null after
     * onDestroy and may be null before any of those calls.
     */
    private SwipeToAcceptLayout mSwipeAcceptor;

    @Override
    public EnumSet<DrawerItem> getMenuItems()
    {
        return mOverflowItems;
    }

    @Override
    public TaxiStateController.TaxiState getState()
    {
        return TaxiStateController.TaxiState.ARRIVED_AT_PICKUP;
    }

    @Override
    public void onLayoutSwiped(final SwipeToAcceptLayout swipeAcceptor, final BaseActivity activity)
    {
        // Kept so that doAfter can reset the bar when the reply arrives.
        this.mSwipeAcceptor = swipeAcceptor;
        // Fare not recalculated and a meter companion is in use: let the companion go to hired.
        if (!JobController.isFareRecalculated() && MeterController.isUsingMeterCompanion())
        {
            // No UUID is stored on this path and the method returns before setLock, so the bar is
            // not locked and doAfter matches no reply for this swipe.
            MeterCompanionBroadcastSenderService.onStaticSendGoToHired();
            return;
        }
        // Send pickedUp unless the meter has to be started first.
        if (JobController.isFareRecalculated() || (!Configuration.appControlledMeter && (!MeterController.isUsingInternalMeter() || MeterController.isInternalMeterActive())))
        {
            // Ends the loading tied to the previous picked-up UUID before that UUID is
            // overwritten; on a first swipe the old value is null.
            activity.stopLoading(pickedUpUUID);
            pickedUpUUID = RalvirexMessenger.pickedUp(null);
            activity.startLoading(pickedUpUUID);
        }
        else
        {
            // Ends the loading tied to the previous start-meter UUID before it is replaced; on a
            // first swipe the old value is null.
            activity.stopLoading(startMeterUUID);
            startMeterUUID = RalvirexMessenger.startMeter(null);
            activity.startLoading(startMeterUUID);
        }

        // Only the two messenger paths reach this line. The bar stays locked until doAfter resets
        // it after a reply that is not a retry.
        swipeAcceptor.setLock(true);
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject msg, MainActivity activity)
    {
        // Returns true only for replies to this state's own pending requests; false leaves the
        // reply to other handlers.
        if (UtilMethods.isMessage(startMeterUUID, msg))
        {
            activity.stopLoading(startMeterUUID);
            // Cleared before the outcome is checked, so only a retry leaves a request pending and
            // everything else lets onUpdate treat the bar as idle.
            startMeterUUID = null;
            if (msg.isRetry())
            {
                // A retry takes the UUID that retryDialog returns, so the bar stays in the pending
                // state under the new id.
                startMeterUUID = activity.retryDialog(msg);
                activity.startLoading(startMeterUUID);
            }
            else if(mSwipeAcceptor != null)
            {
                // After any reply that is not a retry, the bar goes back to its resting position
                // so the driver can swipe again.
                mSwipeAcceptor.reset();
            }
            return true;
        }
        else if (UtilMethods.isMessage(pickedUpUUID, msg))
        {
            activity.stopLoading(pickedUpUUID);
            pickedUpUUID = null;
            if (msg.isRetry())
            {
                pickedUpUUID = activity.retryDialog(msg);
                activity.startLoading(pickedUpUUID);
            }
            else if(mSwipeAcceptor != null)
            {
                mSwipeAcceptor.reset();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onUpdate(boolean hasDestination, SwipeToAcceptLayout swipeAcceptor)
    {
        this.mSwipeAcceptor = swipeAcceptor;

        // With a null layout nothing is drawn, although the field has already been overwritten
        // with null.
        if(swipeAcceptor != null)
        {
            swipeAcceptor.setImageResource(getIcon());
            // The warning is cleared on every update; only the force-pickup branches turn it on
            // again.
            swipeAcceptor.setWarning(false);
            // No request is pending. The branches are tested in order, so a destination
            // requirement overrides every meter condition below it.
            if (startMeterUUID == null && pickedUpUUID == null)
            {
                if(hasDestination)
                {
                    swipeAcceptor.setDisabled(true);
                    swipeAcceptor.setMessage(R.string.destination_required);
                }
                else if (!JobController.isFareRecalculated() && (Configuration.appControlledMeter ||MeterController.isUsingMeterCompanion()))
                {
                    swipeAcceptor.setDisabled(false);
                    swipeAcceptor.setMessage(R.string.state_arrived_at_pickup_meter);
                }
                else if(!JobController.isFareRecalculated() && !JobController.isFixedPrice() && MeterController.isUsingExternalMeter() && !Connection.isMeterActive())
                {
                    if (!Connection.mustUseMeter())
                    {
                        swipeAcceptor.setDisabled(false);
                        swipeAcceptor.setWarning(true);
                        swipeAcceptor.setMessage(R.string.force_pickup);
                    }
                    else
                    {
                        swipeAcceptor.setDisabled(true);
                        swipeAcceptor.setMessage(R.string.use_meter);
                    }
                }
                else if(!JobController.isFareRecalculated() && MeterController.isUsingInternalMeter() && !MeterController.isInternalMeterActive() && !Configuration.meterOnImpliesPob)
                {
                    swipeAcceptor.setDisabled(false);
                    // In the idle path, reset is called only in these last two branches; the
                    // earlier branches change only the enabled state and the message.
                    swipeAcceptor.reset();
                    swipeAcceptor.setMessage(R.string.state_arrived_at_pickup_meter);
                }
                else
                {
                    swipeAcceptor.setDisabled(false);
                    swipeAcceptor.reset();
                    swipeAcceptor.setMessage(R.string.state_arrived_at_pickup);
                }
            }
            else
            {
                // A request is in flight. The message is chosen by the same rules as in the idle
                // path, but the bar is locked and never reset, so the pending swipe is not undone.
                swipeAcceptor.setLock(true);

                if(hasDestination)
                {
                    swipeAcceptor.setDisabled(true);
                    swipeAcceptor.setMessage(R.string.destination_required);
                }
                else if (!JobController.isFareRecalculated() && (Configuration.appControlledMeter ||MeterController.isUsingMeterCompanion()))
                {
                    swipeAcceptor.setDisabled(false);
                    swipeAcceptor.setMessage(R.string.state_arrived_at_pickup_meter);
                }
                else if(!JobController.isFareRecalculated() && !JobController.isFixedPrice() && MeterController.isUsingExternalMeter() && !Connection.isMeterActive())
                {
                    if (!Connection.mustUseMeter())
                    {
                        swipeAcceptor.setDisabled(false);
                        swipeAcceptor.setWarning(true);
                        swipeAcceptor.setMessage(R.string.force_pickup);
                    }
                    else
                    {
                        swipeAcceptor.setDisabled(true);
                        swipeAcceptor.setMessage(R.string.use_meter);
                    }
                }
                else if (!JobController.isFareRecalculated() && MeterController.isUsingInternalMeter() && !MeterController.isInternalMeterActive() && !Configuration.meterOnImpliesPob)
                {
                    swipeAcceptor.setDisabled(false);
                    swipeAcceptor.setMessage(R.string.state_arrived_at_pickup_meter);
                }
                else
                {
                    swipeAcceptor.setDisabled(false);
                    swipeAcceptor.setMessage(R.string.state_arrived_at_pickup);
                }
            }
        }
    }

    @Override
    public void onPause(BaseActivity activity)
    {
        // Only the loading indicators are stopped. The UUIDs are kept so that onResume can restore
        // them and doAfter can still match late replies.
        if (startMeterUUID != null)
        {
            activity.stopLoading(startMeterUUID);
        }
        if (pickedUpUUID != null)
        {
            activity.stopLoading(pickedUpUUID);
        }
    }

    @Override
    public void onResume(BaseActivity activity)
    {
        // Each pending request restores its own indicator and the lock; both checks run
        // independently.
        if (startMeterUUID != null)
        {
            activity.startLoading(startMeterUUID);
            if(mSwipeAcceptor != null)
            {
                mSwipeAcceptor.setLock(true);
            }
        }
        if (pickedUpUUID != null)
        {
            activity.startLoading(pickedUpUUID);
            if(mSwipeAcceptor != null)
            {
                mSwipeAcceptor.setLock(true);
            }
        }
    }

    @Override
    public void onCreate(SwipeToAcceptLayout swipeAcceptor)
    {
        // Only records the layout; its look is set later by onUpdate.
        this.mSwipeAcceptor = swipeAcceptor;
    }

    @Override
    public void onDestroy()
    {
        // Dropped so the state holds no destroyed view; the null checks in the other methods rely
        // on this.
        mSwipeAcceptor = null;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.ic_pickup;
    }

    @Override
    public void startFlashingSwipeBar()
    {
        // Guarded because flashing may be requested before onCreate or after onDestroy.
        if(mSwipeAcceptor != null)
        {
            mSwipeAcceptor.startFlashingAnimation();
        }
    }

    @Override
    public void stopFlashingSwipeBar()
    {
        if(mSwipeAcceptor != null)
        {
            mSwipeAcceptor.stopFlashingAnimation();
        }
    }

}
