/*
 * Drives the swipe bar in the PAYMENT_REQUIRED taxi state. A swipe sends
 * RalvirexMessenger.clear(true), keeps its UUID, shows loading and locks the bar. doAfter matches
 * the reply and either retries through the activity's dialog or resets the bar; on success it also
 * clears the on-meter dialog if an external meter is still running. onUpdate disables the bar
 * while the app controls the meter outside a street pickup. Otherwise it enables the bar and locks
 * or resets it depending on whether the clear request is pending.
 */
package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;

import java.util.EnumSet;
import java.util.UUID;

public class StatePaymentRequired extends BaseState
{
    private static final String PAYMENT_TAKEN_UUID = "PAYMENT_TAKEN_UUID";
    /**
     * UUID of the pending clear request; null when none is in flight.
     */
    private UUID iPaymentTakenUUID;
    /**
     * Drawer items for this state; unlike the dispatched and arrived-at-pickup states, it includes
     * the break items.
     */
    private final EnumSet<DrawerItem> mOverflowItems = EnumSet.of(
            DrawerItem.TelephoneIcon,
            DrawerItem.Telephone,
            DrawerItem.OfficePhone,
            DrawerItem.MessagesIcon,
            DrawerItem.OverflowIcon,
            DrawerItem.JobData,
            DrawerItem.Prebookings,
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
            DrawerItem.Break,
            DrawerItem.LongBreak,
            DrawerItem.ShortBreak,
            DrawerItem.FinishBreak,
            DrawerItem.Replot
    );

    /**
     * The latest layout given by a lifecycle, update or swipe call; it is null after onDestroy.
     */
    private SwipeToAcceptLayout mSwipeAcceptor;

    @Override
    public EnumSet<DrawerItem> getMenuItems() {
        return mOverflowItems;
    }

    @Override
    public TaxiStateController.TaxiState getState() {
        return TaxiStateController.TaxiState.PAYMENT_REQUIRED;
    }

    @Override
    public void onLayoutSwiped(final SwipeToAcceptLayout swipeAcceptor, final BaseActivity activity)
    {
        this.mSwipeAcceptor = swipeAcceptor;
        // Ends the loading for an earlier clear request before its UUID is replaced; on a first
        // swipe the old value is null.
        activity.stopLoading(iPaymentTakenUUID);
        iPaymentTakenUUID = RalvirexMessenger.clear(true);
        activity.startLoading(iPaymentTakenUUID);
        // The bar stays locked until doAfter resets it after a reply that is not a retry.
        swipeAcceptor.setLock(true);
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject msg, MainActivity activity)
    {
        // Returns true only for the reply to the pending clear request.
        if (UtilMethods.isMessage(iPaymentTakenUUID, msg))
        {
            activity.stopLoading(iPaymentTakenUUID);
            // Cleared before the outcome is checked, so only a retry leaves a request pending.
            iPaymentTakenUUID = null;
            if (msg.isRetry())
            {
                // A retry continues under the UUID returned by retryDialog, with loading
                // restarted.
                iPaymentTakenUUID = activity.retryDialog(msg);
                activity.startLoading(iPaymentTakenUUID);
            }
            else if(msg.isSuccess())
            {
                // On success, the bar is reset before the meter check below.
                if(mSwipeAcceptor != null)
                {
                    mSwipeAcceptor.reset();
                }
                // An external meter still running needs its on-meter dialog cleared.
                if (!MeterController.isUsingInternalMeter() && Connection.isMeterActive())
                {
                    activity.clearOnMeterDialog();
                }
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

        if(swipeAcceptor != null)
        {
            swipeAcceptor.setImageResource(getIcon());
            swipeAcceptor.setWarning(false);
            // Checked before the pending test. While the app controls the meter and this is not a
            // street pickup, the bar is disabled even with a request in flight, and no lock or
            // reset is applied.
            if (Configuration.appControlledMeter && !StatusController.isStreetPickup())
            {
                swipeAcceptor.setDisabled(true);
                swipeAcceptor.setMessage(R.string.use_meter);
            }
            else
            {
                // No clear is pending, so the bar is enabled and returned to rest. A pending clear
                // keeps the bar locked so the swipe is not undone.
                if(iPaymentTakenUUID == null)
                {
                    swipeAcceptor.setDisabled(false);
                    swipeAcceptor.reset();
                }
                else
                {
                    swipeAcceptor.setLock(true);
                    swipeAcceptor.setDisabled(false);
                }

                // Both sub-branches show the same completion message.
                swipeAcceptor.setMessage(R.string.state_payment_required_complete);
            }
        }
    }

	@Override
	public void onPause(BaseActivity activity)
	{
		// Only the indicator is stopped; the UUID is kept for onResume and for a late reply.
		if (iPaymentTakenUUID != null)
		{
			activity.stopLoading(iPaymentTakenUUID);
		}
	}

	@Override
	public void onResume(BaseActivity activity)
	{
		// Restores the loading indicator and the lock while the clear request is still pending.
		if (iPaymentTakenUUID != null)
		{
			activity.startLoading(iPaymentTakenUUID);
			if(mSwipeAcceptor != null)
            {
                mSwipeAcceptor.setLock(true);
            }
		}
	}

	@Override
	public void onCreate(SwipeToAcceptLayout swipeAcceptor)
	{
        // Only records the layout; its look is set by onUpdate.
        this.mSwipeAcceptor = swipeAcceptor;
    }

	@Override
	public void onDestroy()
    {
        // Dropped so no destroyed view is held; the other methods null-check it.
        mSwipeAcceptor = null;
    }

	@Override
	public int getIcon()
	{
		return R.drawable.ic_flag;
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
