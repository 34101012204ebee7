/*
 * Sends driver commands to the dispatch service one at a time and routes each outcome back to the
 * code that asked for it. Each public static builder gives its command a fresh UUID, logs the
 * expected result and calls send(). send() queues the work on the main thread, where the shared
 * previousCommand field lets only one command be in flight. Completion runs through
 * doAfter(boolean), which clears that gate. The result goes to the command's own DoAfterHolder if
 * it has one; otherwise it is stored in the responses map and offered to the registered
 * CommandListeners. Every static method reads the single instance, so newInstance must run first.
 */
package com.ralvirex.driverapp.util;

import android.os.Handler;
import android.os.Looper;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.commands.BaseCommand;
import com.ralvirex.driverapp.commands.CancelPayByLinkRequest;
import com.ralvirex.driverapp.commands.SendAddress;
import com.ralvirex.driverapp.commands.SendAutoApproveResponse;
import com.ralvirex.driverapp.commands.SendBid;
import com.ralvirex.driverapp.commands.SendCommand;
import com.ralvirex.driverapp.commands.SendDestinationMode;
import com.ralvirex.driverapp.commands.SendFare;
import com.ralvirex.driverapp.commands.SendFormResponse;
import com.ralvirex.driverapp.commands.SendLoginPin;
import com.ralvirex.driverapp.commands.SendLoyaltyCard;
import com.ralvirex.driverapp.commands.SendMeterTimetableRequest;
import com.ralvirex.driverapp.commands.SendNoJob;
import com.ralvirex.driverapp.commands.SendPhoneRequest;
import com.ralvirex.driverapp.commands.SendVehicleQuery;
import com.ralvirex.driverapp.commands.SetMeterState;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.Destination;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.viewmodel.MainNetworkViewModel;
import com.ralvirex.driverservice.RalvirexDestination;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexMeterState;

import java.io.Serializable;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the sole WebAPIConnection listener this class registers, so it can follow a finished
 * authentication with the start command.
 */
public class RalvirexMessenger implements WebAPIConnection.CommandListener {
    /**
     * The one shared instance, created by newInstance; every static method reads its fields
     * through it.
     */
    private static RalvirexMessenger mRalvirexMessenger;

    /**
     * Listeners offered responses whose command had no DoAfterHolder; as a set, attaching the same
     * listener twice registers it only once.
     */
    private HashSet<CommandListener> commandListeners = new HashSet<>();
    /**
     * Responses not yet consumed, keyed by message UUID; checkStatus replays them, and an entry is
     * removed when a listener accepts it or when the app is active at delivery.
     */
    private ConcurrentHashMap<UUID, ResponseObject> responses = new ConcurrentHashMap<>();
    /**
     * The in-flight command. While non-null, send() rejects any new command with FAILED; doAfter
     * and clearPreviousCommand reset it.
     */
    private BaseCommand previousCommand;
    private MainApplication mainApplication;
    /**
     * Bound to the main looper so the busy check and the execution in send() run in posting order
     * on one thread.
     */
    private Handler handler;

    private RalvirexMessenger() {
        handler = new Handler(Looper.getMainLooper());
        // Registers this instance with WebAPIConnection, so its
        // doAfter(WebAPIConnection.ResponseObject) sees authentication responses, including the
        // one start() waits for.
        WebAPIConnection.attach(this);
    }

    /**
     * Must run before any other static method; they all dereference mRalvirexMessenger and would
     * throw a NullPointerException otherwise.
     */
    public static void newInstance(MainApplication context) {
        mRalvirexMessenger = new RalvirexMessenger();
        mRalvirexMessenger.mainApplication = context;
    }

    //region Commands
    //region Bidding & Fare

    public static UUID sendDetailBidRequest(int index) {
        // The UUID returned is the message id the result will carry, letting the caller match the
        // eventual ResponseObject to this request.
        UUID uuid = UUID.randomUUID();
        // The bid value is offset by 500, so index 3 is sent as 503; sendBid sends its argument
        // with no offset.
        SendBid sendCommand = new SendBid(500 + index);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, index);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendBid(int bidFare) {
        UUID uuid = UUID.randomUUID();
        SendBid sendCommand = new SendBid(bidFare);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, bidFare);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendFare(int currency, int decimalSeparator, int numbersOfDecimalPlaces, int fare, int extra1, int extra2) {
        UUID uuid = UUID.randomUUID();
        // All six arguments go to SendFare unchanged; this method does no formatting or range
        // checking.
        SendFare sendCommand = new SendFare(currency, decimalSeparator, numbersOfDecimalPlaces, fare, extra1, extra2);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, currency, decimalSeparator, numbersOfDecimalPlaces, fare, extra1, extra2);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendFormResponse() {
        UUID uuid = UUID.randomUUID();
        BaseCommand sendCommand = new SendFormResponse();
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendAutoApproveResponse(String raw, boolean isExternal, boolean isApprove) {
        UUID uuid = UUID.randomUUID();
        // The raw value and both flags are passed through as given and echoed into the log
        // expectation.
        BaseCommand sendCommand = new SendAutoApproveResponse(raw, isExternal, isApprove);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, raw, isExternal, isApprove);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendLoginPin(String pin) {
        UUID uuid = UUID.randomUUID();
        SendLoginPin sendCommand = new SendLoginPin(pin);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, pin);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    //endregion

    //region Meter

    public static UUID startMeter(MainNetworkViewModel.DoAfterHolder<ResponseObject> doAfter) {
        // Starts the meter by sending the HIRED mode; a non-null doAfter receives the outcome
        // instead of the shared listeners.
        UUID uuid = UUID.randomUUID();
        SetMeterState sendCommand = new SetMeterState(R.string.start_meter, RalvirexMeterState.Mode.HIRED);
        sendCommand.setMessageId(uuid);
        if (doAfter != null)
            sendCommand.setDoAfter(doAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID stopMeter(boolean hasMinimum) {
        UUID uuid = UUID.randomUUID();
        // hasMinimum picks STOPPED when true and STOPPED_NO_MINIMUM when false; both use the
        // pause_meter command name.
        SetMeterState sendCommand = new SetMeterState(R.string.pause_meter, hasMinimum ? RalvirexMeterState.Mode.STOPPED : RalvirexMeterState.Mode.STOPPED_NO_MINIMUM);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, hasMinimum);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID finishMeter(MainNetworkViewModel.DoAfterHolder<ResponseObject> doAfter) {
        UUID uuid = UUID.randomUUID();
        // Finishing sends the FOR_HIRE mode under the stop_meter name, while stopMeter sends a
        // STOPPED mode under pause_meter.
        SetMeterState sendCommand = new SetMeterState(R.string.stop_meter, RalvirexMeterState.Mode.FOR_HIRE);
        sendCommand.setMessageId(uuid);
        if (doAfter != null)
            sendCommand.setDoAfter(doAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }


    //endregion

    //region START

    public static UUID start() {
        // Authentication goes straight through WebAPIConnection and not through send(), so the
        // busy gate is not checked here. The returned id is kept so doAfter can recognise its
        // response and then send the start command.
        UUID uuid = WebAPIConnection.authenticate();
        BugseeLog.logExpectResult(uuid);
        uuidAuthenticateStartShift = uuid;
        return uuid;
    }

    /**
     * Holds the authentication id between start() and its matching response; it is reset to null
     * after one use so the start command is sent only once.
     */
    private static UUID uuidAuthenticateStartShift = null;

    //endregion

    //region Movement

    public static UUID replot() {
        UUID uuid = UUID.randomUUID();
        // Passes 0 as the command value together with the replot name.
        SendCommand sendCommand = new SendCommand(R.string.replot, 0);
        sendCommand.setMessageId(uuid);

        RalvirexMessenger.send(sendCommand);
        BugseeLog.logExpectResult(uuid);
        return uuid;
    }

    public static UUID plotInZone(short zone) {
        // Only zones 1 to 450 are sent; 0, a negative value or 451 and above return null, and
        // nothing is sent or logged.
        if (zone <= 0 || zone >= 451) return null;

        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.plot_in_zone, zone);
        sendCommand.setMessageId(uuid);

        RalvirexMessenger.send(sendCommand);
        // The log expectation is written after send() has posted; when the caller is on the main
        // thread, the posted work still runs later.
        BugseeLog.logExpectResult(uuid, zone);
        return uuid;
    }

    public static UUID pickedUp(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.picked_up, 988);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID addVia(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.add_via, 492);
        sendCommand.setMessageId(uuid);

        // Unlike most builders here, the holder is set without a null check, so a null argument is
        // stored as is.
        sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID droppedOff() {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.dropped_off, 968);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID ringback(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        // The value comes from the Connection constants, while several neighbouring commands use
        // literal values.
        SendCommand sendCommand = new SendCommand(R.string.ringback, Connection.RING_BACK);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID phoneCustomer(RalvirexJob.Stage stage, MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        // A null stage returns null at once, and nothing is dialled or sent.
        if (stage == null) {
            return null;
        } else {
            // With phoneCustomerDirect off, the request goes to the server and is identified by
            // the stage's index from JobController.
            if (!Configuration.phoneCustomerDirect) {
                UUID uuid = UUID.randomUUID();
                SendPhoneRequest sendCommand = new SendPhoneRequest(JobController.getStageIndex(stage));
                sendCommand.setMessageId(uuid);

                if (responseObjectDoAfter != null)
                    sendCommand.setDoAfter(responseObjectDoAfter);

                BugseeLog.logExpectResult(uuid, stage);
                RalvirexMessenger.send(sendCommand);

                return uuid;
            } else {
                // With phoneCustomerDirect on, the passenger's number is dialled locally and the
                // method returns null, so the caller gets no UUID to wait on.
                String phoneNumber = JobController.getPassengerPhoneNumber(stage);
                DataStore.getTelephonyHelper().dial(phoneNumber);
            }
            return null;
        }
    }

    public static void phoneOffice() {
        // Dials the number from the driver settings directly; no command or response object is
        // involved.
        String number = ApiConfiguration.getDriverSettings().getDriverServicesTelNo();
        DataStore.getTelephonyHelper().dial(number);
    }

    public static UUID clear(boolean isImportantFlash) {
        UUID uuid = UUID.randomUUID();
        // isImportantFlash selects the literal 495; otherwise Connection.CLEAR is sent under the
        // same clear name.
        SendCommand sendCommand = new SendCommand(R.string.clear, isImportantFlash ? 495 : Connection.CLEAR);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, isImportantFlash);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID requestFare() {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.request_fare, 489);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendRecover(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.recover, Connection.RECOVER);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendNoJob(int concatenatedCode, MainNetworkViewModel.DoAfterHolder<ResponseObject> doAfter) {
        UUID uuid = UUID.randomUUID();
        SendNoJob sendCommand = new SendNoJob(concatenatedCode);
        sendCommand.setMessageId(uuid);

        if (doAfter != null)
            sendCommand.setDoAfter(doAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID finishShift(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.finish, Connection.FINISH);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid);
        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID queryStatus(MainNetworkViewModel.DoAfterHolder<ResponseObject> doAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.status, Connection.STATUS);
        sendCommand.setMessageId(uuid);

        if (doAfter != null)
            sendCommand.setDoAfter(doAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID queryNearestJobs(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.nearest_jobs_enquiry, 500);
        sendCommand.setMessageId(uuid);

        // Like addVia, this sets the holder without a null check.
        sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID queryZone(int zoneToQuery) {
        UUID uuid = UUID.randomUUID();
        // The zone is offset by 500 with no range check, so zone 12 is sent as 512.
        SendCommand sendCommand = new SendCommand(R.string.query_zone, 500 + zoneToQuery);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, zoneToQuery);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendVehicleQuery(int vehicleToQuery) {
        UUID uuid = UUID.randomUUID();
        SendVehicleQuery sendCommand = new SendVehicleQuery(vehicleToQuery);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, vehicleToQuery);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendYes(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.yes, 986);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null) {
            sendCommand.setDoAfter(responseObjectDoAfter);
        }

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendNo(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.no, 987);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null) {
            sendCommand.setDoAfter(responseObjectDoAfter);
        }

        BugseeLog.logExpectResult(uuid, "sendNo");
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendExtendBookingOffer(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        int value;
        // The value sent depends on the current state reported by StatusController: 485 when
        // isExtendBookingOffer() is true, else 484.
        if (StatusController.isExtendBookingOffer()) {
            value = 485;
        } else {
            value = 484;
        }

        SendCommand sendCommand = new SendCommand(R.string.extend_booking_offer, value);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendSoonToClear(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.soon_to_clear, Connection.SOON_TO_CLEAR);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendLimitWork(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.limit_work_command, Connection.LIMIT_WORK);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendLimitCapabilities(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        // Here the holder is attached before the message id; the order makes no difference, since
        // both are set before send().
        SendCommand sendCommand = new SendCommand(R.string.limit_capabilities_command, 474);
        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendUnLimitCapabilities(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.un_limit_capabilities_command, 476);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }

    public static UUID sendVoiceRequest(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.voice_request, Connection.VOICE_REQUEST);

        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }

    public static UUID cancelRequests(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.cancel_request, Connection.CANCEL_REQUESTS);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }

    public static UUID sendShortBreakRequest(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.short_break, Connection.SHORT_BREAK);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }
    public static UUID sendLongBreakRequest(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.long_break, Connection.LONG_BREAK);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }
    public static UUID sendFinishBreakRequest(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        SendCommand sendCommand = new SendCommand(R.string.finish_break, Connection.FINISH_BREAK);
        sendCommand.setMessageId(uuid);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }

    //endregion

    //region OTHER

    public static UUID requestMeterTimetable() {
        UUID uuid = UUID.randomUUID();
        SendMeterTimetableRequest sendCommand = new SendMeterTimetableRequest();
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);

        return uuid;
    }
    public static UUID cancelPayByLink(MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        CancelPayByLinkRequest sendCommand = new CancelPayByLinkRequest();
        sendCommand.setMessageId(uuid);
        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }

    public static UUID sendLoyaltyCard(String cardNumber, String responseMessage, MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        // The holder is passed without a null check, and both strings are also written into the
        // log expectation.
        SendLoyaltyCard sendCommand = new SendLoyaltyCard(cardNumber,responseMessage);
        sendCommand.setDoAfter(responseObjectDoAfter);
        sendCommand.setMessageId(uuid);
        BugseeLog.logExpectResult(uuid, cardNumber, responseMessage);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }


    //endregion

    //region Destination

    public static UUID sendAddress(Destination destinationPostCode, byte kind, byte type) {
        UUID uuid = UUID.randomUUID();
        // No log expectation is recorded before sending, yet doAfter still resolves a log entry
        // for this id. A failed send of this type resets Configuration.destinationUpdated in
        // doAfter.
        SendAddress sendAddress = new SendAddress(destinationPostCode, kind, type);
        sendAddress.setMessageId(uuid);
        RalvirexMessenger.send(sendAddress);
        return uuid;
    }

    public static UUID sendStartDestinationModeToHome() {
        UUID uuid = UUID.randomUUID();
        // The home mode carries no destination, hence the null argument.
        SendDestinationMode sendCommand = new SendDestinationMode(SendDestinationMode.Mode.START_HOME, null);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }

    public static UUID sendStartDestinationModeToSpecificAddress(RalvirexDestination destinationAddress) {
        UUID uuid = UUID.randomUUID();
        SendDestinationMode sendCommand = new SendDestinationMode(SendDestinationMode.Mode.START_SPECIFIC, destinationAddress);
        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, destinationAddress);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }

    public static UUID sendEndDestinationMode(boolean isWorkToday, MainNetworkViewModel.DoAfterHolder<ResponseObject> responseObjectDoAfter) {
        UUID uuid = UUID.randomUUID();
        // Leaving destination mode uses the three-argument constructor so isWorkToday goes with
        // the LEAVE mode.
        SendDestinationMode sendCommand = new SendDestinationMode(SendDestinationMode.Mode.LEAVE, null, isWorkToday);

        if (responseObjectDoAfter != null)
            sendCommand.setDoAfter(responseObjectDoAfter);

        sendCommand.setMessageId(uuid);

        BugseeLog.logExpectResult(uuid, isWorkToday);
        RalvirexMessenger.send(sendCommand);
        return uuid;
    }

    //endregion
    //endregion

    //region Send enquiry
    private static void hideMultipleCommandsError() {
        // Removes the duplicate-command snackbar; clearPreviousCommand calls it so the warning
        // disappears once the gate reopens.
        SnackbarController.removeInfo(R.string.duplicate_message_error);
    }

    private static void showMultipleCommandsError() {
        // Queues the same message that hideMultipleCommandsError later removes by its string id.
        SnackbarController.Info errorInfo = new SnackbarController.Info();
        errorInfo.message = R.string.duplicate_message_error;
        SnackbarController.addInfo(errorInfo);
    }

    public static void send(BaseCommand command) {
        // The whole decision is posted, so the busy check and the setting of previousCommand in
        // sendCommand run in one posted task on the main thread. Two sends queued back to back are
        // therefore checked in order: the second sees the first still in flight unless execute()
        // already completed it.
        mRalvirexMessenger.handler.post(() -> {
            // Busy is checked before connectivity, so a command sent while another is in flight
            // gets FAILED even when offline.
            if (mRalvirexMessenger.previousCommand != null) {
                previousCommandInProcess(command);
            }
            else if (!UtilMethods.isConnectedToTheInternet(mRalvirexMessenger.mainApplication) && command.requiresInternet()) {
                noInternet(command);
            }
            else {
                sendCommand(command);
            }
        });
    }

    private static void sendCommand(BaseCommand baseCommand) {
        // Logs the resolved command name; noInternet and doNotRetry log the raw resource id
        // instead.
        AnalyticsController.getInstance().logMethod(RalvirexMessenger.class, MainApplication.getContext().getString(baseCommand.getCommandName()));

        try {
            // The gate is set before execute(), so any send() posted while the command runs is
            // rejected as busy.
            mRalvirexMessenger.previousCommand = baseCommand;

            // execute() returning false means the command finished synchronously, and success is
            // reported at once. Returning true means completion is reported later through
            // doAfter(boolean) or clearPreviousCommand.
            if (!baseCommand.execute()) {
                doAfter(true);
            } else {
                com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController.log("RalvirexMessenger", "sendCommand: noDoAfter");
            }

        } catch (Exception e) {
            // Any exception from execute() is logged and turned into a FAILED response, which also
            // clears the gate through doAfter(false).
            AnalyticsController.getInstance().logException(e);
            doAfter(false);
        }
    }

    private static void noInternet(BaseCommand baseCommand) {
        AnalyticsController.getInstance().logMethod(RalvirexMessenger.class, baseCommand.getCommandName());

        // RETRY with hasInternet false tells the receiver the command was never attempted for lack
        // of connectivity; previousCommand is not touched.
        ResponseObject responseObject = new ResponseObject(baseCommand.getMessageId(), CommandStatus.RETRY, baseCommand);
        responseObject.setHasInternet(false);
        if (baseCommand.getDoAfter() != null)
            baseCommand.getDoAfter().handleResponse(responseObject);
        else
            notifyListeners(responseObject);

        BugseeLog.resolveLog(baseCommand.getMessageId(), null, Status.noConnection);
    }

    /**
     * Logs both the command still in flight and the one being rejected, by their resolved names.
     */
    private static void previousCommandInProcess(BaseCommand baseCommand) {
        AnalyticsController.getInstance().logMethod(RalvirexMessenger.class, MainApplication.getContext().getString(mRalvirexMessenger.previousCommand.getCommandName()), MainApplication.getContext().getString(baseCommand.getCommandName()));

        //If we get multiple calls from the user, notify listeners that the new command has failed.
        ResponseObject responseObject = new ResponseObject(baseCommand.getMessageId(), CommandStatus.FAILED, baseCommand);
        if (baseCommand.getDoAfter() != null)
            baseCommand.getDoAfter().handleResponse(responseObject);
        else
            notifyListeners(responseObject);

        //Since some button may be blocked, display an error message saying that the other action hasn't finished
        RalvirexMessenger.showMultipleCommandsError();

        // The rejected command's log entry is closed as busyFail so it is not left waiting for a
        // result.
        BugseeLog.resolveLog(baseCommand.getMessageId(), null, Status.busyFail);
    }

    public static void doNotRetry(BaseCommand baseCommand) {
        // Reports a command as FAILED without reading or clearing previousCommand; callers that
        // need the gate reopened must do that separately.
        AnalyticsController.getInstance().logMethod(RalvirexMessenger.class, baseCommand.getCommandName());

        BugseeLog.resolveLog(baseCommand.getMessageId(), null, Status.fail);

        // If baseCommand finished with no send (no doAfter received) we need to send the response to listeners
        ResponseObject responseObject = new ResponseObject(baseCommand.getMessageId(), CommandStatus.FAILED, baseCommand);
        if (baseCommand.getDoAfter() != null)
            baseCommand.getDoAfter().handleResponse(responseObject);
        else
            RalvirexMessenger.notifyListeners(responseObject);
    }

    public static void doAfter(boolean success) {
        BaseCommand baseCommand = RalvirexMessenger.mRalvirexMessenger.previousCommand;
        // With no command in flight, a late or repeated completion call is ignored.
        if (baseCommand == null) return;

        // The gate is cleared and the duplicate warning hidden before the response goes out, so
        // any command a response handler sends is not rejected as busy.
        RalvirexMessenger.clearPreviousCommand();

        CommandStatus status;
        if (success) {
            status = CommandStatus.SUCCESS;
            BugseeLog.resolveLog(baseCommand.getMessageId(), null, Status.successful);
        } else {
            // A failed address send resets Configuration.destinationUpdated to null; other
            // failures leave it unchanged.
            if (baseCommand instanceof SendAddress) {
                Configuration.destinationUpdated = null;
            }

            status = CommandStatus.FAILED;
            BugseeLog.resolveLog(baseCommand.getMessageId(), null, Status.fail);
        }

        // The response keeps the command's own message id, which is the UUID the builder method
        // returned to its caller.
        ResponseObject responseObject = new ResponseObject(baseCommand.getMessageId(), status, baseCommand);
        if (baseCommand.getDoAfter() != null)
            baseCommand.getDoAfter().handleResponse(responseObject);
        else
            RalvirexMessenger.notifyListeners(responseObject);
    }

    private static void notifyListeners(ResponseObject responseObject) {
        // Stored first, so the response stays available for checkStatus if no listener takes it
        // now.
        mRalvirexMessenger.responses.put(responseObject.getUuid(), responseObject);
        notifyAllListeners(responseObject);
    }

    public static BaseCommand getPreviousCommand() {
        // Returns the in-flight command, or null when the gate is open.
        return mRalvirexMessenger.previousCommand;
    }

    public interface CommandListener {
        /**
         * Returning true claims the response: delivery stops and it is removed from the stored
         * responses.
         */
        boolean doAfter(ResponseObject response);
    }

    /**
     * Carries a command's outcome. The status field, named success, holds any CommandStatus value,
     * and the isX methods compare against it. baseCommand is null for the cancelled and loading
     * factories.
     */
    public static class ResponseObject extends MainNetworkViewModel.BaseResponse implements Serializable {
        private static final long serialVersionUID = -2293558543118299835L;
        /**
         * Defaults to true; only noInternet sets it to false.
         */
        private boolean hasInternet = true;

        /**
         * Not final because setUuid can rewrite it.
         */
        private  UUID uuid;
        private final CommandStatus success;
        private final BaseCommand baseCommand;

        public ResponseObject(UUID uuid, CommandStatus success, BaseCommand baseCommand) {
            this.uuid = uuid;
            this.success = success;
            this.baseCommand = baseCommand;
        }

        /**
         * Builds a status-only response with no command, for a request the receiver treats as
         * cancelled.
         */
        public static ResponseObject createCancelled(UUID uuid) {
            return new ResponseObject(uuid, CommandStatus.CANCELLED, null);
        }

        /**
         * Builds a status-only response with no command, for a request still in progress.
         */
        public static ResponseObject createLoading(UUID uuid) {
            return new ResponseObject(uuid, CommandStatus.LOADING, null);
        }

        @Override
        public UUID getUuid() {
            return this.uuid;
        }

        /**
         * Also rewrites the command's message id when there is a command, so the response and its
         * command keep the same UUID.
         */
        @Override
        public void setUuid(UUID uuid) {
            if (baseCommand != null) {
                this.baseCommand.setMessageId(uuid);
            }
            this.uuid = uuid;
        }

        public BaseCommand getBaseCommand() {
            return baseCommand;
        }

        @Override
        public boolean isSuccess() {
            return this.success == CommandStatus.SUCCESS;
        }

        @Override
        public boolean isLoading() {
            return this.success == CommandStatus.LOADING;
        }

        @Override
        public boolean isCancelled() {
            return this.success == CommandStatus.CANCELLED;
        }

        @Override
        public boolean isRetry() {
            return this.success == CommandStatus.RETRY;
        }

        public boolean hasInternet() {
            return hasInternet;
        }

        public void setHasInternet(boolean hasInternet) {
            this.hasInternet = hasInternet;
        }
    }

    /**
     * Outcome states of a command; send() and its helpers produce SUCCESS, FAILED and RETRY, while
     * CANCELLED and LOADING come only from the two factories.
     */
    public enum CommandStatus {
        SUCCESS,
        FAILED,
        RETRY,
        CANCELLED,
        LOADING
    }

    /**
     * Result labels passed to BugseeLog.resolveLog: success, execution failure or doNotRetry,
     * rejection while busy, and no connectivity.
     */
    enum Status {
        successful,
        fail,
        busyFail,
        noConnection;
    }
    //endregion

    //region ClearCallbacks

    public static void attach(CommandListener listener) {
        // Listeners are held until remove is called with the same object.
        mRalvirexMessenger.commandListeners.add(listener);
    }

    public static void remove(CommandListener listener) {
        mRalvirexMessenger.commandListeners.remove(listener);
    }

    public static void checkStatus() {
        // Posts to the main looper, so replay runs in order after any sends already queued there.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Replays every stored response. A listener that claims one removes it from the
                // map during the loop, which ConcurrentHashMap's view tolerates without throwing.
                for (ResponseObject bundle : mRalvirexMessenger.responses.values()) {
                    if (bundle == null) {
                        continue;
                    }
                    notifyAllListeners(bundle);
                }
            }
        });
    }

    private static void notifyAllListeners(ResponseObject response) {
        // Iterates over a copy so a listener can attach or remove listeners from inside doAfter.
        CommandListener[] array = mRalvirexMessenger.commandListeners.toArray(new CommandListener[0]);
        for (CommandListener listener : array) {
            // The first listener that returns true ends delivery; later listeners never see that
            // response.
            if (listener.doAfter(response)) {
                mRalvirexMessenger.responses.remove(response.getUuid());
                return;
            }
        }

        // An unclaimed response is dropped only while MainApplication.isActive() is true;
        // otherwise it stays stored for checkStatus to offer again.
        if (MainApplication.isActive()) {
            mRalvirexMessenger.responses.remove(response.getUuid());
        }
    }
    //endregion

    public static void clearPreviousCommand(){
        // Reopens the gate for the next send() and hides the duplicate-command warning; no
        // response is delivered for the cleared command.
        mRalvirexMessenger.previousCommand = null;
        hideMultipleCommandsError();
    }

    public static void clearPreviousCommand(int stringId){
        // Clears only when the in-flight command has this name id, so a completion meant for a
        // different command leaves the current one blocking.
        if (mRalvirexMessenger.previousCommand != null && stringId == mRalvirexMessenger.previousCommand.getCommandName()){
            clearPreviousCommand();
        }
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        // Matches the response against the id saved by start(); once the field is null, later
        // responses fall through.
        if (UtilMethods.isMessage(uuidAuthenticateStartShift, response)) {
            SendCommand sendCommand = new SendCommand(R.string.start, Connection.START);
            // The start command reuses the authentication id, so callers waiting on the UUID from
            // start() receive the start command's outcome.
            sendCommand.setMessageId(uuidAuthenticateStartShift);

            // Cleared before sending so a second matching response cannot send the start command
            // again.
            uuidAuthenticateStartShift = null;
            RalvirexMessenger.send(sendCommand);

            // Returning true tells WebAPIConnection this response was consumed here.
            return true;
        }


        // Any other response is left for WebAPIConnection's other listeners.
        return false;
    }

    static class RequestLogHolder {
        /**
         * Pairs a name with an argument array; nothing in this class reads or writes these fields.
         */
        public String name;
        public Object[] args;
    }
}
