package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;

import java.util.EnumSet;

/**
 * Idle state with no swipe action. Every swipe-bar and lifecycle callback is a no-op, and no
 * request id is held.
 */
public class StateMain extends BaseState
{
    /**
     * Unlike the job states, this set offers street pickup, limit work, nearest jobs and booking
     * offer items, and has no customer phone, ring back or job data items.
     */
    private final EnumSet<DrawerItem> mOverflowItems = EnumSet.of(
            DrawerItem.TelephoneIcon,
            DrawerItem.Telephone,
            DrawerItem.OfficePhone,
            DrawerItem.MapViewIcon,
            DrawerItem.ZonesViewIcon,
            DrawerItem.MessagesIcon,
            DrawerItem.OverflowIcon,
            DrawerItem.Prebookings,
            DrawerItem.StreetPickup,
            DrawerItem.StreetPickupIcon,
            DrawerItem.Commands,
            DrawerItem.Yes,
            DrawerItem.No,
            DrawerItem.PrintReceipt,
            DrawerItem.Emergency,
            DrawerItem.EmergencyIcon,
            DrawerItem.EmergencyConfirm,
            DrawerItem.EmergencyCancel,
            DrawerItem.LimitWork,
            DrawerItem.Request,
            DrawerItem.VoiceRequest,
            DrawerItem.CancelRequest,
            DrawerItem.Replot,
            DrawerItem.NearestJobs,
            DrawerItem.JobCodeSearch,
            DrawerItem.OpenEmergency,
            DrawerItem.ExtendBookingOffer
    );

    @Override
    public EnumSet<DrawerItem> getMenuItems()
    {
        // Returns the field itself, not a copy, so edits by a caller persist.
        return mOverflowItems;
    }

    @Override
    public void onLayoutSwiped(SwipeToAcceptLayout swipeAcceptor, BaseActivity activity)
    {
        //empty implementation as this isn't needed in this state
    }

    @Override
    public void onUpdate(boolean hasDestination, SwipeToAcceptLayout swipeAcceptor)
    {
        //empty implementation as this isn't needed in this state
    }

    @Override
    public void onPause(BaseActivity activity)
    {
        //empty implementation as this isn't needed in this state
    }

    @Override
    public void onResume(BaseActivity activity)
    {
        //empty implementation as this isn't needed in this state
    }

    @Override
    public void onCreate(SwipeToAcceptLayout swipeAcceptor)
    {
        //empty implementation as this isn't needed in this state
    }

    @Override
    public void onDestroy()
    {
        //empty implementation as this isn't needed in this state
    }

    /**
     * Always false, since this state sends no request whose reply it must match, so every response
     * is left to other handlers.
     */
    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject msg, MainActivity activity)
    {
        //empty implementation as this isn't needed in this state
        return false;
    }

    @Override
    public int getIcon()
    {
        // Shares the pickup icon with StateArrivedAtPickup, though onUpdate never puts it on a bar
        // here.
        return R.drawable.ic_pickup;
    }


    @Override
    public void startFlashingSwipeBar()
    {
        //empty implementation as this isn't needed in this state
    }

    @Override
    public void stopFlashingSwipeBar()
    {
        //empty implementation as this isn't needed in this state
    }

    @Override
    public TaxiStateController.TaxiState getState()
    {
        return TaxiStateController.TaxiState.MAIN;
    }

}
