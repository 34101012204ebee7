/*
 * Drives the swipe bar in the DISPATCHED taxi state. A swipe sends a ring-back request, stores its
 * UUID, shows loading and locks the bar. doAfter matches the reply by that UUID, clears it, and
 * then either retries through the activity's dialog or resets the bar. onUpdate keeps the bar
 * locked while the UUID is set and resets it otherwise. onPause and onResume stop and restart the
 * loading indicator for a pending ring-back, and the layout reference lives from onCreate to
 * onDestroy.
 */
package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;

import java.util.EnumSet;
import java.util.UUID;

public class StateDispatched extends BaseState
{
    /**
     * UUID of the pending ring-back request; null means no request is in flight.
     */
    private UUID ringBackUUID;
    private static final String RING_BACK_UUID = "RING_BACK_UUID";

    /**
     * Drawer items for this state, returned as the same instance each time.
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
     * The latest layout given by a lifecycle, update or swipe call; it is null after onDestroy.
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
        return TaxiStateController.TaxiState.DISPATCHED;
    }

    @Override
    public void onLayoutSwiped(final SwipeToAcceptLayout swipeAcceptor, final BaseActivity activity)
    {
        this.mSwipeAcceptor = swipeAcceptor;
        // Ends the loading for any earlier ring-back before its UUID is replaced; on a first swipe
        // the old value is null.
        activity.stopLoading(ringBackUUID);
        ringBackUUID = RalvirexMessenger.ringback(null);
        activity.startLoading(ringBackUUID);
        // The bar stays locked until doAfter resets it after a reply that is not a retry.
        swipeAcceptor.setLock(true);
    }

    @Override
    public void onUpdate(boolean hasDestination, SwipeToAcceptLayout swipeAcceptor)
    {
        this.mSwipeAcceptor = swipeAcceptor;

        if(swipeAcceptor != null)
        {
            swipeAcceptor.setImageResource(getIcon());
            swipeAcceptor.setWarning(false);
            // A ring-back is pending, so the bar is locked and not reset. A destination
            // requirement still disables the bar.
            if (ringBackUUID != null)
            {
                swipeAcceptor.setLock(true);
                if(hasDestination)
                {
                    swipeAcceptor.setDisabled(true);
                    swipeAcceptor.setMessage(R.string.destination_required);
                }
                else
                {
                    swipeAcceptor.setDisabled(false);
                    swipeAcceptor.setMessage(R.string.state_dispatched);
                }
            }
            else
            {
                if(hasDestination)
                {
                    swipeAcceptor.setDisabled(true);
                    swipeAcceptor.setMessage(R.string.destination_required);
                }
                else
                {
                    swipeAcceptor.setDisabled(false);
                    // Reset happens only when nothing is pending, so an in-flight swipe is not
                    // undone on screen.
                    swipeAcceptor.reset();
                    swipeAcceptor.setMessage(R.string.state_dispatched);
                }
            }
        }
    }

    @Override
    public void onPause(BaseActivity activity)
    {
        // The UUID is kept so onResume can restore the indicator and doAfter can still match the
        // reply.
        if (ringBackUUID != null)
        {
            activity.stopLoading(ringBackUUID);
        }
    }

    @Override
    public void onResume(BaseActivity activity)
    {
        // Restores the loading indicator and the lock for a ring-back that is still pending.
        if (ringBackUUID != null)
        {
            activity.startLoading(ringBackUUID);
            if(mSwipeAcceptor != null)
            {
                mSwipeAcceptor.setLock(true);
            }
        }
    }

    @Override
    public void onCreate(SwipeToAcceptLayout swipeAcceptor)
    {
        this.mSwipeAcceptor = swipeAcceptor;
    }

    @Override
    public void onDestroy()
    {
        mSwipeAcceptor = null;
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject msg, MainActivity activity)
    {
        // Returns true only for the reply to the pending ring-back; other replies are left to
        // other handlers.
        if (UtilMethods.isMessage(ringBackUUID, msg))
        {
            activity.stopLoading(ringBackUUID);
            // Cleared first, so only a retry leaves a request pending.
            ringBackUUID = null;
            if (msg.isRetry())
            {
                // A retry carries on under the UUID returned by retryDialog, with loading shown
                // again.
                ringBackUUID = activity.retryDialog(msg);
                activity.startLoading(ringBackUUID);
            }
            else if(mSwipeAcceptor != null)
            {
                // Any reply that is not a retry puts the bar back at rest.
                mSwipeAcceptor.reset();
            }
            return true;
        }
        return false;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.ic_ringback;
    }


    @Override
    public void startFlashingSwipeBar()
    {
        // Guarded because the layout may be absent before onCreate or after onDestroy.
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
