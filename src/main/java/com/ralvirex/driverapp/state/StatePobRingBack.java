/*
 * Runs the swipe bar and drawer menu while the taxi is in the POB ringback state. A swipe sends a
 * ringback request through RalvirexMessenger and keeps the request UUID, which then ties together
 * the loading indicator, the bar lock and the matching of the server reply in doAfter. onPause and
 * onResume stop and restart loading for a pending request. onUpdate redraws the bar depending on
 * whether a request is pending and whether a destination is required. The stored layout is set by
 * onCreate, onUpdate and onLayoutSwiped and cleared by onDestroy, so every use checks it for null.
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

public class StatePobRingBack extends BaseState
{
    private static final String RING_BACK_UUID = "RING_BACK_UUID";
    private SwipeToAcceptLayout mSwipeAcceptor;
    /**
     * Holds the UUID of the ringback request awaiting a reply; set on swipe or retry and nulled
     * once doAfter handles the matching response.
     */
    private UUID ringbackUUID;

    private final EnumSet<DrawerItem> mOverflowItems = EnumSet.of(
            DrawerItem.TelephoneIcon,
                DrawerItem.Telephone,
                    DrawerItem.OfficePhone,
                    DrawerItem.CustomerPhone,
                    DrawerItem.RingBackPhone,

            DrawerItem.MapViewIcon,
                DrawerItem.ZonesViewIcon,

            DrawerItem.SoonToClearIcon,
                DrawerItem.SoonToClear,

            DrawerItem.MessagesIcon,

            DrawerItem.OverflowIcon,
            DrawerItem.JobData,
            
            DrawerItem.Prebookings,

            DrawerItem.Commands,
            DrawerItem.Yes,
            DrawerItem.No,
            DrawerItem.LimitWork,
            DrawerItem.RingBack,
            DrawerItem.PhoneCustomer,
            DrawerItem.Emergency,
            DrawerItem.EmergencyIcon,
            DrawerItem.EmergencyConfirm,
            DrawerItem.EmergencyCancel,

            DrawerItem.Request,
            DrawerItem.VoiceRequest,
            DrawerItem.CancelRequest,
            
            DrawerItem.Break,
            DrawerItem.LongBreak,
            DrawerItem.ShortBreak,
            DrawerItem.FinishBreak,
            
            DrawerItem.Replot,

            DrawerItem.AddVia,

            DrawerItem.JobCodeSearch
            );

    @Override
    public EnumSet<DrawerItem> getMenuItems()
    {
        return mOverflowItems;
    }

    @Override
    public void onLayoutSwiped(SwipeToAcceptLayout layout, BaseActivity a)
    {
        mSwipeAcceptor = layout;
        // Stops loading for any earlier request before the new UUID overwrites it, so a repeated
        // swipe does not leave an orphaned indicator.
        a.stopLoading(ringbackUUID);
        ringbackUUID =  RalvirexMessenger.ringback(null);
        a.startLoading(ringbackUUID);
        // Keeps the bar locked in its swiped position until doAfter resets it when the reply
        // arrives.
        layout.setLock(true);
    }

    @Override
    public void onUpdate(boolean destRequired, SwipeToAcceptLayout layout)
    {
        mSwipeAcceptor = layout;
        
        if (mSwipeAcceptor != null)
        {
            mSwipeAcceptor.setImageResource(getIcon());
            mSwipeAcceptor.setWarning(false);
            // While a request is pending the bar stays locked and reset is never called, so
            // redraws do not undo the swipe.
            if (ringbackUUID != null)
            {
                mSwipeAcceptor.setLock(true);
                if (destRequired)
                {
                    mSwipeAcceptor.setDisabled(true);
                    mSwipeAcceptor.setMessage(R.string.destination_required);
                }
                else
                {
                    mSwipeAcceptor.setDisabled(false);
                    mSwipeAcceptor.setMessage(R.string.state_pob_ringback);
                }
            }
            else
            {
                if (destRequired)
                {
                    mSwipeAcceptor.setDisabled(true);
                    mSwipeAcceptor.setMessage(R.string.destination_required);
                }
                else
                {
                    mSwipeAcceptor.setDisabled(false);
                    // Reset happens only with no request pending and no destination required,
                    // returning the bar to its start position.
                    mSwipeAcceptor.reset();
                    mSwipeAcceptor.setMessage(R.string.state_pob_ringback);
                }
            }
        }
    }

    @Override
    public void onPause(BaseActivity a)
    {
        if (ringbackUUID != null)
        {
            // Only the indicator stops; the UUID is kept so onResume can restart loading for the
            // same request.
            a.stopLoading(ringbackUUID);
        }
    }

    @Override
    public void onResume(BaseActivity a)
    {
        if (ringbackUUID != null)
        {
            a.startLoading(ringbackUUID);
            if (mSwipeAcceptor != null)
            {
                // Re-locks the bar after resuming, since the request may still be outstanding.
                mSwipeAcceptor.setLock(true);
            }
        }
    }

    @Override
    public void onCreate(SwipeToAcceptLayout layout)
    {
        mSwipeAcceptor = layout;
    }

    @Override
    public void onDestroy()
    {
        mSwipeAcceptor = null;
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject response, MainActivity a)
    {
        // Only the reply whose UUID matches the pending request is handled; any other response
        // returns false so other handlers can take it.
        if (UtilMethods.isMessage(ringbackUUID, response))
        {
            a.stopLoading(ringbackUUID);
            // Cleared before the retry check, so a reply without retry leaves no pending request
            // and onUpdate will allow a fresh swipe.
            ringbackUUID = null;
            if(response.isRetry())
            {
                // The retry dialog supplies a new UUID, which becomes the pending request and gets
                // its own loading indicator.
                ringbackUUID = a.retryDialog(response);
                a.startLoading(ringbackUUID);
            }
            else
            {
                if (mSwipeAcceptor != null)
                {
                    mSwipeAcceptor.reset();
                }
            }
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void startFlashingSwipeBar()
    {
        if (mSwipeAcceptor != null)
        {
            mSwipeAcceptor.startFlashingAnimation();
        }
    }

    @Override
    public void stopFlashingSwipeBar()
    {
        if (mSwipeAcceptor != null)
        {
            mSwipeAcceptor.stopFlashingAnimation();
        }
    }
    
    @Override
    public TaxiStateController.TaxiState getState()
    {
        return TaxiStateController.TaxiState.POB_RINGBACK;
    }

    @Override
    public int getIcon()
    {
        return R.drawable.ic_ringback;
    }
}
