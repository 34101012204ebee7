/*
 * Drives the swipe bar while the taxi is at a passenger pickup: each swipe sends a picked-up
 * message and locks the bar until doAfter receives the matching response. The pending message's
 * UUID is held in a field, and a non-null value keeps the bar locked in onUpdate and onResume.
 * onPause and onResume stop and restart the loading indicator for that pending message.
 */
package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.TaxiStateController.TaxiState;
import com.ralvirex.driverapp.data.DrawerItem;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.RalvirexMessenger.ResponseObject;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;

import java.util.EnumSet;
import java.util.UUID;

import static com.ralvirex.driverapp.data.DrawerItem.*;

public class StatePobPickup extends BaseState {

    private static final String PICKED_UP_UUID = "PICKED_UP_UUID";
    /**
     * Unlike the drop-off state's set, this one adds the customer phone, ring-back phone,
     * phone-customer and NoJob entries and leaves out card payment.
     */
    private final EnumSet<DrawerItem> mOverflowItems = EnumSet.of(
            TelephoneIcon,
            Telephone, OfficePhone, CustomerPhone, RingBackPhone, MapViewIcon,
            ZonesViewIcon, SoonToClearIcon, SoonToClear,
            MessagesIcon, OverflowIcon, JobData, Prebookings, Commands,
            Yes, No, NoJob,
            LimitWork, RingBack, PhoneCustomer, Emergency, EmergencyIcon,
            EmergencyConfirm, EmergencyCancel, Request, VoiceRequest, CancelRequest,
            Break, LongBreak, ShortBreak, FinishBreak, Replot, AddVia, JobCodeSearch);
    /**
     * Non-null while a picked-up message awaits its response; doAfter clears it or replaces it
     * after a retry.
     */
    private UUID pickedUpUUID;

    private SwipeToAcceptLayout mSwipeAcceptor;

    @Override
    public EnumSet<DrawerItem> getMenuItems() {
        return mOverflowItems;
    }

    @Override
    public void onLayoutSwiped(final SwipeToAcceptLayout swipeToAccept, BaseActivity context) {

        // Every swipe sends the message; any earlier indicator is stopped before its UUID is
        // overwritten.
        mSwipeAcceptor = swipeToAccept;
        context.stopLoading(pickedUpUUID);
        pickedUpUUID = RalvirexMessenger.pickedUp(null);
        context.startLoading(pickedUpUUID);
        swipeToAccept.setLock(true);
    }

    /**
     * Updates the swipe bar icon, message and lock state.
     *
     * @param needDestination true if a destination is required
     * @param swipeToAccept the swipe bar
     */
    @Override
    public void onUpdate(boolean needDestination, final SwipeToAcceptLayout swipeToAccept) {
        mSwipeAcceptor = swipeToAccept;
        if (mSwipeAcceptor != null) {
            mSwipeAcceptor.setImageResource(getIcon());
            mSwipeAcceptor.setWarning(false);

            // A pending message keeps the bar locked; the destination-required check still
            // disables it and changes the message.
            if (pickedUpUUID != null) {
                // UUID is set, so a message is already pending. Lock the swipe bar until the response arrives.
                swipeToAccept.setLock(true);

                if (needDestination) {
                    swipeToAccept.setDisabled(true);
                    swipeToAccept.setMessage(R.string.destination_required);
                } else {
                    swipeToAccept.setDisabled(false);
                    swipeToAccept.setMessage(R.string.state_pob_pickup);
                }
            } else {
                // No uuid means no pending message. This is a Normal state, let user swipe when ready...
                if (needDestination) {
                    swipeToAccept.setDisabled(true);
                    swipeToAccept.setMessage(R.string.destination_required);
                } else {
                    swipeToAccept.setDisabled(false);
                    // Only in the idle case is the bar reset, which re-arms it for another swipe.
                    swipeToAccept.reset();
                    swipeToAccept.setMessage(R.string.state_pob_pickup);
                }
            }
        }
    }

    @Override
    public void onPause(BaseActivity context) {
        if (pickedUpUUID != null) context.stopLoading(pickedUpUUID);
    }

    @Override
    public void onResume(BaseActivity context) {
        // The lock is applied again because the bar may have been recreated while the activity was
        // paused.
        if (pickedUpUUID != null) {
            context.startLoading(pickedUpUUID);
            if (mSwipeAcceptor != null) mSwipeAcceptor.setLock(true);
        }
    }

    @Override
    public void onCreate(final SwipeToAcceptLayout swipeToAccept) {
        mSwipeAcceptor = swipeToAccept;
    }

    @Override
    public void onDestroy() {
        mSwipeAcceptor = null;
    }

    @Override
    public boolean doAfter(ResponseObject object, MainActivity context) {

        // Retry replaces the UUID with the resent message's UUID; success and failure both reset
        // the bar. Returns false for responses to other messages.
        if (UtilMethods.isMessage(pickedUpUUID, object)) {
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
        }

        return false;
    }

    @Override
    public int getIcon() {
        // The pickup icon is used for every stage in this state.
        return R.drawable.ic_pickup;
    }

    @Override
    public void startFlashingSwipeBar() {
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
        return TaxiState.POB_PICKUP;
    }
}
