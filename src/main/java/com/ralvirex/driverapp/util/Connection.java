/*
 * Connection is the app-wide bridge between the driver app's controllers and the bound
 * ForegroundService. Its static methods forward requests to the service, and its single instance,
 * registered as the service's IRalvirexServiceObserver, receives the service's callbacks and
 * pushes them into controllers, Configuration, ApiConfiguration and two listener sets. newInstance
 * must run before any other static member, because nearly all of them dereference the singleton;
 * checkService fetches the service from MainApplication on demand and throws ServiceException when
 * none is bound. The same instance also subscribes to shared flows for command results, MDT
 * status, form requests, auto-plot and web API reachability, so those events follow the same paths
 * as service callbacks. Shared state covers the last init state, a once-per-start config flag, a
 * deferred meter-start handshake, the printing and payment-transaction flags, and the last
 * odometer state.
 */
package com.ralvirex.driverapp.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.ForegroundService;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ZoneManagerAdapter;
import com.ralvirex.driverapp.businesslogic.base.controllers.CommandsAckController;
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController;
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient;
import com.ralvirex.driverapp.businesslogic.base.services.SocketClient;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.bids.BidJobListDataController;
import com.ralvirex.driverapp.businesslogic.formrequest.controllers.FormRequestController;
import com.ralvirex.driverapp.businesslogic.gps.controllers.GpsController;
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility;
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController;
import com.ralvirex.driverapp.businesslogic.incentives.models.RalvirexChallengeProgressWrapper;
import com.ralvirex.driverapp.businesslogic.incentives.models.RalvirexPerkEarnedWrapper;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.businesslogic.mdtstatus.controllers.MdtStatusController;
import com.ralvirex.driverapp.businesslogic.mdtstatus.models.MdtStatus;
import com.ralvirex.driverapp.businesslogic.messages.controllers.DriverMessageController;
import com.ralvirex.driverapp.businesslogic.taxidatasource.AutoPlotController;
import com.ralvirex.driverapp.businesslogic.udp.controllers.StatusMessageController;
import com.ralvirex.driverapp.businesslogic.userenquiry.models.EnquiryResponse;
import com.ralvirex.driverapp.businesslogic.utils.ExtendedSharedFlow;
import com.ralvirex.driverapp.clover.handler.CloverConnectionHandler;
import com.ralvirex.driverapp.controllers.AnalyticsController;
import com.ralvirex.driverapp.controllers.BluetoothController;
import com.ralvirex.driverapp.controllers.CommandStatusController;
import com.ralvirex.driverapp.controllers.FareController;
import com.ralvirex.driverapp.controllers.FeatureController;
import com.ralvirex.driverapp.controllers.FobController;
import com.ralvirex.driverapp.controllers.GprsController;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.JobPreviewController;
import com.ralvirex.driverapp.controllers.LicencesController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.LoyaltyCardController;
import com.ralvirex.driverapp.controllers.MessageController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.NotificationController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.PayByLinkController;
import com.ralvirex.driverapp.controllers.PreBookingBidController;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.SoundController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.UserEnquiryController;
import com.ralvirex.driverapp.controllers.ZoneDistanceController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.AutoApproveDescriptor;
import com.ralvirex.driverapp.data.AutoApproveQuestionDescriptor;
import com.ralvirex.driverapp.data.Destination;
import com.ralvirex.driverapp.data.Route;
import com.ralvirex.driverapp.meter.BackgroundManager;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.splashscreen.SplashActivity;
import com.ralvirex.driverapp.util.connection.CabCardConnectionHandler;
import com.ralvirex.driverapp.util.connection.CabCardGoConnectionHandler;
import com.ralvirex.driverapp.util.connection.SumUpConnectionHandler;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.ralvirex.driverservice.RalvirexChallengeProgress;
import com.ralvirex.driverservice.RalvirexChargingArea;
import com.ralvirex.driverservice.RalvirexConfig;
import com.ralvirex.driverservice.RalvirexCoordinate;
import com.ralvirex.driverservice.RalvirexDriverMessage;
import com.ralvirex.driverservice.RalvirexEndPoint;
import com.ralvirex.driverservice.RalvirexInitState;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexJobPreview;
import com.ralvirex.driverservice.RalvirexLocale;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexOdometerState;
import com.ralvirex.driverservice.RalvirexPaymentTotals;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.ralvirex.driverservice.RalvirexPerkEarned;
import com.ralvirex.driverservice.RalvirexPerkNotEarned;
import com.ralvirex.driverservice.RalvirexSettings;
import com.ralvirex.driverservice.RalvirexSignatureVertex;
import com.ralvirex.driverservice.RalvirexStatus;
import com.ralvirex.driverservice.RalvirexWallStatus;
import com.ralvirex.driverservice.RalvirexZone;
import com.ralvirex.driverservice.RalvirexZoneDetail;
import com.ralvirex.driverservice.RalvirexZonePolygon;
import com.ralvirex.driverservice.RalvirexZoneUpdate;
import com.ralvirex.driverservice.IRalvirexService;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.ralvirex.driverservice.IRalvirexUsbObserver;
import com.ralvirex.driverservice.IRalvirexUsbTransport;
import com.google.android.gms.maps.model.LatLng;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

/**
 * The constructor is private and newInstance is the only place an instance is made, so every
 * static method works on the one object held in mConnection. Most members log the call and any
 * exception through AnalyticsController and then rethrow. Several service callbacks, such as
 * OnStatus, OnJobReceived, OnInitProgress and OnGprsStateChanged, only log the exception and
 * return, so a failing controller does not throw back into the service.
 */
public class Connection implements IRalvirexServiceObserver {
    /**
     * Ten minutes converted to milliseconds, which is 600000.
     */
    private static final long CLEAR_DELAY = TimeUnit.MINUTES.toMillis(10);
    /**
     * Null until newInstance runs. Only OnStaticAutoPlotStateChanged checks it for null; every
     * other static method dereferences it directly and would throw NullPointerException if called
     * first.
     */
    private static Connection mConnection = null;
    /**
     * It is set by setRalvirexService, or filled on demand by checkService and restartService
     * through mainApplication.getService(). Instance callbacks such as OnStatus and onNotification
     * use it without calling checkService, so they rely on it already being set.
     */
    private ForegroundService mRalvirexService;
    /**
     * This holds the most recent state passed to OnInitProgress. getMeterState reads the internal
     * meter only while it equals READY. restartService resets it to null, so getRalvirexInitState
     * returns null until the service reports progress again.
     */
    private RalvirexInitState mLastInitState = null;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that runs newInstance,
     * so that thread must have a Looper.
     */
    private final Handler emergencyHandler = new Handler();
    private LatLng emergencyLocation;
    private MainApplication mainApplication;
    /**
     * Guards the one-time config read in handleRalvirexInitState. It is set only after every step
     * of that read has succeeded, and restartService clears it so the next non-LOADING state reads
     * the config again.
     */
    private boolean iHaveConfig = false;
    private PaymentListener iPaymentListener;
    private PrinterListener printerListener;
    /**
     * Set when a HIRED request had to wait for the meter timetable. OnMeterTimetableChanged checks
     * it to replay the start once the timetable arrives.
     */
    private boolean iMeterStartRequested = false;
    /**
     * It becomes true on the first OnMeterTimetableChanged after a start or restart. After that, a
     * HIRED request goes straight to the service instead of asking for the timetable first.
     */
    private boolean iTimetableReceived = false;
    /**
     * Set when the command whose source is SOURCE_EXTERNAL_METER_FARE completes with any result
     * other than ACK. It makes canSendExternalMeterFare return true, and OnStatus clears it when
     * the status changes to CLEAR or NOT_WORKING.
     */
    private boolean iExternalMeterFareNak = false;
    /**
     * True from the moment a print is started through printReceipt or confirmPrint(true) until
     * onPrintingComplete or abortPrinting clears it.
     */
    private boolean printing = false;
    /**
     * Mirrors the inverse of the meter-not-connected bit in the user warnings. setMeterConnected
     * updates it, and mustUseMeter reads it.
     */
    private boolean meterConnected = false;
    /**
     * Both sets are created empty in newInstance. Being HashSets, they register a listener only
     * once even if it is attached twice, and they notify listeners in no defined order.
     */
    private HashSet<ConnectionListener> connectionListeners;
    private HashSet<InitConnectionListener> initConnectionListener;

    /**
     * Each observer is a final field of the singleton, so each flow is given the same observer
     * object for as long as this instance lives. The method references point to static handlers,
     * which reach the instance through mConnection.
     */
    private final ExtendedSharedFlow.Observer<CommandsAckController.CommandFinishedResponse> commandFinishedResponseObserver = Connection::onCommandSent;
    /**
     * Unlike the other flows, which come ready-wrapped from their controllers, this one wraps
     * KtorApiClient's raw unreachable flow here.
     */
    private final ExtendedSharedFlow webApiUnreachableFlow = new ExtendedSharedFlow<>(KtorApiClient.getWebApiUnreachableSharedFlow());
    /**
     * Every emission, whatever its value, marks the web API unreachable in the service. Nothing on
     * this path ever passes false.
     */
    private final ExtendedSharedFlow.Observer<Object> webApiUnreachableObserver = (response) -> setWebApiUnreachable(true);
    private final ExtendedSharedFlow.Observer<Long> mdtStatusChangeObserver = Connection::onMdtStatusChanged;
    private final ExtendedSharedFlow.Observer<Unit> formItemsObserver = Connection::onFormRequest;
    /**
     * The lambda goes through the static wrapper, which returns quietly when no singleton exists,
     * rather than calling the instance method directly.
     */
    private final ExtendedSharedFlow.Observer<Boolean> autoPlotStateChangedObserver = autoPlot -> Connection.OnStaticAutoPlotStateChanged(autoPlot);

    private Connection() { }

    /**
     * Each call replaces the previous singleton with a fresh one that has empty listener sets, no
     * service and cleared flags, and subscribes the new instance's observers.
     */
    public static void newInstance(MainApplication mainApplication) {
        mConnection = new Connection();
        mConnection.mainApplication = mainApplication;
        mConnection.initConnectionListener = new HashSet<>();
        mConnection.connectionListeners = new HashSet<>();
        // This must come after the assignment to mConnection, because startObserversForever reads
        // the observer fields through the static reference.
        startObserversForever();

    }

    /**
     * Subscribes the five observer fields to command-status, web-API-unreachable, auto-plot,
     * MDT-status and form-item flows. Events from the data channel then enter the same handlers
     * that service callbacks use.
     */
    private static void startObserversForever() {
        CommandStatusController.extendedCommandStatusFlow.observe(mConnection.commandFinishedResponseObserver);
        mConnection.webApiUnreachableFlow.observe(mConnection.webApiUnreachableObserver);
        AutoPlotController.INSTANCE.getExtendedSharedFlow().observe(mConnection.autoPlotStateChangedObserver);
        MdtStatusController.extendMdtStatusChangeFlow.observe(mConnection.mdtStatusChangeObserver);
        FormRequestController.getExtendedFormItemsFlow().observe(mConnection.formItemsObserver);
    }


    /**
     * Returns the singleton so the service can register it for callbacks. Before newInstance this
     * returns null.
     */
    public static IRalvirexServiceObserver getServiceObserver() {
        AnalyticsController.getInstance().logConnectionMethod();
        return mConnection;
    }

    /**
     * Passing null is accepted. The next checkService then asks MainApplication for the service
     * again.
     */
    public static void setRalvirexService(ForegroundService service) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.mRalvirexService = service;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * There is a single payment listener slot, and a new call replaces the old listener. Passing
     * null silences the reader callbacks, because each of them checks for null before calling it.
     */
    public static void setPaymentListener(Connection.PaymentListener paymentListener) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.iPaymentListener = paymentListener;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setPrinterListener(Connection.PrinterListener printerListener) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.printerListener = printerListener;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Returns null before the first OnInitProgress and again after restartService.
     */
    public static RalvirexInitState getRalvirexInitState() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            return mConnection.mLastInitState;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Allowed to send meter fare details
     *
     * @return value
     */
    public static boolean canSendExternalMeterFare() {
        // True when a previous external-meter fare send was not acknowledged, or when the external
        // meter is OFF_PENDING. Because of short-circuit evaluation, the service is asked for the
        // meter state only when the NAK flag is false, and that query can throw ServiceException
        // when no service is bound.
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            return mConnection.iExternalMeterFareNak || getExternalMeterState() == IRalvirexService.ExternalMeterState.OFF_PENDING;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Restart the Service.
     */
    public static void restartService() {
        // Restarts the service and resets this class's per-start state. The local flags and init
        // state are cleared even when no service can be found, but XamarinController and
        // RalvirexMessenger are reset only after an actual restart.
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            // Cleared first. handleRalvirexInitState writes config.MdtId back once the restarted
            // service delivers its config.
            ApiConfiguration.mdtId = -1;
            if (mConnection.mRalvirexService == null) {
                mConnection.mRalvirexService = mConnection.mainApplication.getService();
            }
            if (mConnection.mRalvirexService != null) {
                mConnection.mRalvirexService.restart();

                XamarinController.resetControllerState();
                RalvirexMessenger.clearPreviousCommand();
            }
            ApiConfiguration.mdtUpdated = false;
            // Clearing these four values makes the next non-LOADING init state read the config
            // again. It also means the first HIRED request after the restart asks for the meter
            // timetable before starting the meter.
            mConnection.mLastInitState = null;
            mConnection.iHaveConfig = false;
            mConnection.iMeterStartRequested = false;
            mConnection.iTimetableReceived = false;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void sendDisclaimerAccepted() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            mConnection.mRalvirexService.DisclaimerAccepted();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean getRejectNonCodeBookings() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getRejectNonCodeBookings();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setRejectNonCodeBookings(boolean value) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(value);
            checkService();
            mConnection.mRalvirexService.setRejectNonCodeBookings(value);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Precondition: JobController must hold a job. If it does not, the SequenceNumber lookup
     * throws NullPointerException, which is logged and rethrown.
     */
    public static void sendAcceptJob() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            mConnection.mRalvirexService.acceptOrRejectJob(
                    JobController.getJob().SequenceNumber, IRalvirexService.AcceptOrReject.ACCEPT);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * A manual rejection and a timer rejection are sent as different AcceptOrReject values for the
     * same job sequence number. The return value is the service's answer, and the same job
     * precondition applies as for accepting.
     */
    public static boolean sendRejectJob(boolean manual) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(manual);
            checkService();
            IRalvirexService.AcceptOrReject answer = (manual) ?
                    IRalvirexService.AcceptOrReject.MANUAL_REJECT : IRalvirexService.AcceptOrReject.TIMER_REJECT;
            return mConnection.mRalvirexService.acceptOrRejectJob(
                    JobController.getJob().SequenceNumber, answer);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * All amounts are passed through unchanged. The last argument tells the service whether
     * gratuity applies, read from the current driver settings at call time.
     */
    public static boolean sendFare(int distance, int waiting, int fare, int extras, int gratuity, int tolls) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(distance, waiting, fare, extras, gratuity, tolls);
            checkService();
            return mConnection.mRalvirexService.sendFare(
                    distance,
                    waiting,
                    fare,
                    extras,
                    gratuity,
                    tolls,
                    ApiConfiguration.getDriverSettings().useGratuity());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Returns null unless the last init state is READY. checkService still runs first, so this
     * throws ServiceException when no service is bound even before the service is ready.
     */
    public static RalvirexMeterState getMeterState() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            RalvirexMeterState meterState = null;
            if (mConnection.mLastInitState == RalvirexInitState.READY) {
                meterState = mConnection.mRalvirexService.getInternalMeterState();
            }
            return meterState;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Starting the meter (HIRED) needs the timetable first unless the app controls the meter. For
     * example, a HIRED request before any timetable has arrived sets iMeterStartRequested, asks
     * for the timetable and returns that request's result. OnMeterTimetableChanged then calls this
     * again, and with iTimetableReceived now true the else branch sets the mode. Any other mode,
     * or HIRED once the timetable is known, is applied immediately.
     */
    public static boolean setMeterState(RalvirexMeterState.Mode mode) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, mode);
            checkService();
            final boolean status;
            if (RalvirexMeterState.Mode.HIRED == mode && !mConnection.iTimetableReceived
                    && !Configuration.appControlledMeter) {

                mConnection.iMeterStartRequested = true;
                status = mConnection.mRalvirexService.RequestMeterTimetable();
            } else {
                // Clearing the request flag here stops a later timetable update from replaying a
                // start that has already been applied or replaced by another mode.
                mConnection.iMeterStartRequested = false;
                status = mConnection.mRalvirexService.SetMeterState(mode);
                // Refreshes MeterController from the service right after the mode change. The
                // timetable branch skips this, because it has not changed the mode.
                updateMeterState();
            }
            return status;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean requestMeterTimetable() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.RequestMeterTimetable();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Pushes the result of getMeterState into MeterController, which can be null when the service
     * is not READY.
     */
    public static void updateMeterState() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            MeterController.setMeterState(getMeterState());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setMeterExtras(int extras, int tolls) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, extras, tolls);
            checkService();
            mConnection.mRalvirexService.setMeterExtras(extras, tolls);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setMeterGratuity(int gratuity) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, gratuity);
            checkService();
            mConnection.mRalvirexService.setMeterGratuity(gratuity);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setMeterCompanionFare(
            int fare, int distance, int waiting, int extras, int gratuity) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(fare, distance, waiting, extras, gratuity);
            checkService();
            mConnection.mRalvirexService.setMeterCompanionFare(fare, distance, waiting, extras, gratuity);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }


    public static void setMeterCompanionState(boolean present, boolean poB) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(present, poB);
            checkService();
            mConnection.mRalvirexService.setMeterCompanionState(present, poB);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Sends the wrapped service destination held by the Destination together with the caller's
     * address type byte. The service's boolean result is returned unchanged.
     */
    public static boolean setAddress(Destination destination, byte addressType) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, destination, addressType);
            checkService();
            return mConnection.mRalvirexService.selectAddress(destination.getDestination(), addressType);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean setDestination(Destination destination) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, destination);
            checkService();
            return mConnection.mRalvirexService.selectDestination(destination.getDestination());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The service looks up zones with integer coordinates, so each degree value is converted with
     * GeoUtility.degreesToMilliArcSeconds before the call.
     */
    public static short getZoneContainingPoint(double latitude, double longitude) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(latitude, longitude);
            checkService();
            final int intLatitude = GeoUtility.degreesToMilliArcSeconds(latitude);
            final int intLongitude = GeoUtility.degreesToMilliArcSeconds(longitude);
            return mConnection.mRalvirexService.getZoneContainingPoint(intLatitude, intLongitude);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean sendLoginPin(String pin) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, pin);
            checkService();
            return mConnection.mRalvirexService.SendLoginPin(pin);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean sendLoyaltyCard(String cardNumber, String pin) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, cardNumber, pin);
            checkService();
            return mConnection.mRalvirexService.sendLoyaltyCard(cardNumber, pin);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The reply goes out on the data channel through DriverMessageController; true means the send
     * was started, not that the base acknowledged it.
     */
    public static boolean sendDriverMessage(short messageNumber, String response) {
        // Unlike most senders, this does not call checkService. The message goes through
        // DriverMessageController, so it does not depend on a bound service.
        try {
            AnalyticsController.getInstance().logConnectionMethod(messageNumber, response);
            DriverMessageController.sendKnownDriverMessage(messageNumber, response);
            return true;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean sendListSelection(byte messageReference, short selectionReference) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(messageReference, selectionReference);
            // This also bypasses the service. The result is whatever BidJobListDataController
            // reports for the selection.
            return BidJobListDataController.sendSelectionList(messageReference, selectionReference);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * response is the byte of an EnquiryResponse (1 yes, 2 no, 3 timeout); any other value sends
     * nothing and returns false.
     */
    public static boolean sendUserEnquiryResponse(int sequenceNumber, byte response) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(sequenceNumber, response);
            // Scans EnquiryResponse values in declaration order and sends the first one whose byte
            // value matches. For example, a response byte of 7 matches none, so nothing is sent
            // and the method returns false.
            for (EnquiryResponse enquiryResponse : EnquiryResponse.values()) {
                if (enquiryResponse.getValue() == response) {
                    com.ralvirex.driverapp.businesslogic.userenquiry.controllers.UserEnquiryController.INSTANCE
                            .sendUserEnquiryResponse(sequenceNumber, enquiryResponse);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean setSignature(ArrayList<RalvirexSignatureVertex> vertices) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(vertices);
            checkService();
            // The service's result is returned as is. The vertex list is passed straight through
            // without being copied here.
            return mConnection.mRalvirexService.setSignature(vertices);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static byte[] signatureToBlob(List<RalvirexSignatureVertex> vertices, String signerName) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(vertices, signerName);
            checkService();
            // The service encodes the vertices and signer name into bytes. This method only adds
            // logging and the service check.
            return mConnection.mRalvirexService.signatureToBlob(vertices, signerName);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean initialisePayment() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.initialisePayment();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Each missing configuration object or field becomes an empty string, so neither receiver is
     * given null. The plate and VAT numbers go to StatusMessageController, and only the licence
     * number goes to the service, after the status controller has been updated.
     */
    public static void setDriverVehicleInfo() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            String licenceNumber = "";
            if (Configuration.driverDetails != null && Configuration.driverDetails.getLicenseNumber() != null) {
                licenceNumber = Configuration.driverDetails.getLicenseNumber();
            }

            String vehicleNumber = "";
            if (Configuration.vehicleDetails != null && Configuration.vehicleDetails.getPlateNumber() != null) {
                vehicleNumber = Configuration.vehicleDetails.getPlateNumber();
            }
            String vatNumber = "";
            if (Configuration.driverDetails != null && Configuration.driverDetails.getVatNumber() != null) {
                vatNumber = Configuration.driverDetails.getVatNumber();
            }

            StatusMessageController.setDriverVehicleInfo(vehicleNumber, vatNumber);

            mConnection.mRalvirexService.setDriverVehicleInfo(licenceNumber);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    //Set while a payment transaction is in progress, to prevent the app from starting multiple payments
    public static boolean transactionStarted = false;

    /**
     * While transactionStarted is true, only a call with driverAction set can create another
     * transaction; any other call returns null without contacting the service. A transaction the
     * service does return always leaves here with an empty PartialPan and TransactionId, and the
     * service may also return null.
     */
    public static RalvirexPaymentTransaction createPaymentTransaction(int fare, String description,
                                                                     boolean reference, boolean driverAction) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, fare, description, reference, driverAction, transactionStarted);
            checkService();
            if (!transactionStarted || driverAction) {
                RalvirexPaymentTransaction transaction =
                        mConnection.mRalvirexService.createPaymentTransaction(fare, description, reference);

                if (transaction != null) {
                    transaction.PartialPan = "";
                    transaction.TransactionId = "";
                }
                // Logs a second time so the analytics record holds the transaction actually
                // returned, not only the arguments.
                AnalyticsController.getInstance().logConnectionMethod(true, transaction);
                return transaction;
            }

            return null;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean canBeginTransaction() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.canBeginTransaction();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean beginTransaction(RalvirexPaymentTransaction transaction) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(transaction);
            checkService();
            // The flag takes the service's answer. A false result leaves it false, so
            // createPaymentTransaction keeps accepting requests that are not driver actions.
            transactionStarted = mConnection.mRalvirexService.beginTransaction(transaction);
            return transactionStarted;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean endTransaction(RalvirexPaymentTransaction transaction) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(transaction);
            checkService();
            // The flag is cleared and warnings are refreshed before the service call, so they are
            // reset even if endTransaction later throws. updateUserWarnings itself queries the
            // service for the current warning bits.
            transactionStarted = false;
            updateUserWarnings();
            return mConnection.mRalvirexService.endTransaction(transaction);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void abortTransaction(RalvirexPaymentTransaction transaction) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(transaction);
            checkService();
            // Same order as endTransaction: the flag is cleared and warnings are refreshed before
            // the service is told to abort.
            transactionStarted = false;
            updateUserWarnings();
            mConnection.mRalvirexService.abortTransaction(transaction);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static RalvirexPaymentTotals getPaymentTotals() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getPaymentTotals();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * This reads the flag straight from the shared MDT status object, with no logging and no
     * service check. The setter below writes to that same object.
     */
    public static boolean getPayByLinkAtEnd() {
        return MdtStatusController.status.payByLinkAtEnd;
    }


    public static void setPayByLinkAtEnd(boolean value) {
        MdtStatusController.status.payByLinkAtEnd = value;
    }

    public static boolean connectBluetoothDevice(RalvirexBluetoothDevice device) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(device);
            checkService();
            return mConnection.mRalvirexService.connectBluetoothDevice(device);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean disconnectBluetoothDevice(RalvirexBluetoothDevice.Type type) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(type);
            checkService();
            return mConnection.mRalvirexService.disconnectBluetoothDevice(type);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static List<RalvirexBluetoothDevice> getConnectedBluetoothDevices() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getConnectedBluetoothDevices();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The printer counts as available only if the service has one and the driver is busy or the
     * service already holds a receipt. The receipt check is skipped whenever the driver is busy.
     */
    public static boolean isPrinterAvailable() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.isPrinterAvailable()
                    && (StatusController.isBusy() || mConnection.mRalvirexService.haveReceipt());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setReceiptTemplate(String link, byte[] logo) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(link, logo);
            checkService();
            mConnection.mRalvirexService.setReceiptTemplate(link, logo);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Builds a receipt only while the driver is busy; otherwise it does nothing. The figures come
     * from MeterController when the job uses the meter, or from FareController when it does not.
     * Gratuity is sent as 0 unless driver settings enable it. The final argument tells the service
     * which of the two sources supplied the figures.
     */
    public static void buildReceipt() {
        try {
            AnalyticsController.getInstance().logConnectionMethod(StatusController.isBusy());
            if (StatusController.isBusy()) {
                checkService();
                if (JobController.isUsingMeter()) {
                    int gratuity = 0;
                    if (ApiConfiguration.getDriverSettings().useGratuity()) {
                        gratuity = MeterController.getGratuity();
                    }

                    mConnection.mRalvirexService.buildReceipt(
                            MeterController.getDistanceTenths(),
                            MeterController.getWaitingTime(),
                            MeterController.getFare(),
                            MeterController.getExtras(),
                            gratuity,
                            true);
                } else {
                    int gratuity = 0;
                    if (ApiConfiguration.getDriverSettings().useGratuity()) {
                        gratuity = FareController.getGratuity();
                    }
                    mConnection.mRalvirexService.buildReceipt(
                            FareController.getDistance(),
                            FareController.getWaitingTime(),
                            FareController.getFare(),
                            FareController.getExtras(),
                            gratuity,
                            false);
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean isPrinting() {
        try {
            AnalyticsController.getInstance().logConnectionMethod(mConnection.printing);
            return mConnection.printing;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * There are three routes. When the configured payment terminal prints its own receipts and
     * already holds one, that terminal prints it. Otherwise, with the same configuration, the
     * service's receipt lines are handed to the terminal. In every other configuration, the
     * service prints the receipt itself.
     */
    public static void printReceipt() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            if (Configuration.isUsingClover() && DataStore.getPaymentSubject().hasReceipt()) {
                DataStore.getPaymentSubject().printReceipt();
            } else {
                checkService();
                // With a passenger on board, the receipt is rebuilt first so it reflects the
                // current meter or fare figures before being fetched or printed.
                if (StatusController.getStatus().Status == RalvirexStatus.StatusType.BUSY_POB) {
                    Connection.buildReceipt();
                }
                if (Configuration.isUsingClover()) {

                    final List<String> cloverReceipt = mConnection.mRalvirexService.GetReceipt();

                    // A null or empty receipt from the service prints nothing, and the printing
                    // flag is not touched on this route.
                    if (cloverReceipt != null && !cloverReceipt.isEmpty()) {
                        DataStore.getPaymentSubject().printReceipt(cloverReceipt);
                    }
                } else {
                    // The flag is set and the listener notified before the service call, so the UI
                    // sees printing start even if completion is reported during printReceipt
                    // itself.
                    mConnection.printing = true;
                    if (mConnection.printerListener != null) {
                        mConnection.printerListener.onPrintingStarted();
                    }
                    mConnection.mRalvirexService.printReceipt();
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void abortPrinting() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            // The flag is cleared before the service is told to abort. The printer listener is not
            // notified on this path.
            mConnection.printing = false;
            mConnection.mRalvirexService.abortPrinting();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Only drop set to true marks printing as started and notifies the listener. Both values are
     * passed on to the service. onPrintingComplete calls this with false when no printer listener
     * is registered.
     */
    public static void confirmPrint(boolean drop) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(drop);
            checkService();
            if (drop) {
                mConnection.printing = true;
                if (mConnection.printerListener != null) {
                    mConnection.printerListener.onPrintingStarted();
                }
            }

            mConnection.mRalvirexService.confirmPrint(drop);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Does nothing until the application reports ready. Power saving turns on only when the driver
     * is not working and the app is in the background. Location and zone tracking are stopped or
     * started to match, and the same value is given to the service.
     */
    public static void updatePowerSaving() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            if (mConnection.mainApplication.isApplicationReady()) {
                boolean powerSaving = !StatusController.isWorking() && BackgroundManager.get().isInBackground();
                mConnection.mRalvirexService.setPowerSaving(powerSaving);
                if (powerSaving) {
                    LocationController.stop();
                    ZonesController.stop();
                } else {
                    LocationController.start();
                    ZonesController.start();
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void startMeterWaiting() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            mConnection.mRalvirexService.MeterStartWaiting();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static boolean isMeterActive() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            // A meter companion counts as active without asking the service, because of
            // short-circuit evaluation.
            boolean result = MeterController.isUsingMeterCompanion() || mConnection.mRalvirexService.isMeterActive();
            // A side effect: when an external data meter is in use and the meter reads active, the
            // current job is marked as having used the external meter.
            if (result && MeterController.isUsingExternalDataMeter()) {
                JobController.setExternalMeterUsed(true);
            }
            return result;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The meter is required whenever it is connected, or whenever the settings forbid pick-up with
     * the meter disconnected. For example, with the meter disconnected and pick-up allowed without
     * it, this returns false.
     */
    public static boolean mustUseMeter() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            return mConnection.meterConnected || !Configuration.allowPickUpIfMeterDisconnected;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * An instance method called from onUserWarningsChanged. StatusController observers are
     * notified only when the value actually flips, so repeated warning updates with the same bit
     * cause no extra notifications.
     */
    public void setMeterConnected(boolean meterConnected) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(meterConnected);
            if (meterConnected != this.meterConnected) {
                this.meterConnected = meterConnected;
                StatusController.notifyAllObservers();
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static List<String> getAvailableTariffNames() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getAvailableTariffNames();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void selectTariffByName(String tariffName) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(tariffName);
            checkService();
            mConnection.mRalvirexService.selectTariffByName(tariffName);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static IRalvirexService.ExternalMeterState getExternalMeterState() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getExternalMeterState();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void sendExternalMeterFare() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            mConnection.mRalvirexService.sendExternalMeterFare();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void requestExternalMeterFare() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            mConnection.mRalvirexService.requestExternalMeterFare();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static RalvirexOdometerState getJourneyDistance() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getJourneyDistance();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void changeOdometer(IRalvirexService.OdometerCommand command) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(command);
            checkService();
            // The journey distance is read again after the command, so OdoMeterController is
            // notified with the state the command produced.
            mConnection.mRalvirexService.changeOdometer(command);
            OdoMeterController.notifyChanged(getJourneyDistance());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static String getZoneName(short zone) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(zone);
            checkService();
            return mConnection.mRalvirexService.getZoneName(zone);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static int getUserWarnings() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getUserWarnings();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static long getTotalManagedMemory() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            return mConnection.mRalvirexService.getTotalManagedMemory();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setWebApiUnreachable(boolean value) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(value);
            checkService();
            mConnection.mRalvirexService.setWebApiUnreachable(value);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void setShowLoggedOffMessages(boolean value) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(value);
            checkService();
            mConnection.mRalvirexService.setShowLoggedOffMessages(value);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Fetches the service from MainApplication when none is held and throws ServiceException if it
     * is still missing. It does not log itself; the callers' catch blocks log the exception and
     * rethrow it. A later successful fetch is kept in the field, so it is fetched only once while
     * it stays non-null.
     */
    private static void checkService() {
        if (mConnection.mRalvirexService == null) {
            mConnection.mRalvirexService = mConnection.mainApplication.getService();
            if (mConnection.mRalvirexService == null) {
                throw new ServiceException("No Service connected");
            }
        }
    }

    /**
     * The external entry point for a plain result. It passes command source 0, so this path never
     * marks an external meter fare as unacknowledged.
     */
    public static void onCommandSent(IRalvirexServiceObserver.CommsResult result) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(result);
            mConnection.onCommandSent(result, 0);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Pulls the current warning bits from the service and runs them through the same handler the
     * service calls. As a result it throws ServiceException when no service is bound.
     */
    public static void updateUserWarnings() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.onUserWarningsChanged(getUserWarnings());
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The overloads of attach and remove are chosen by the listener's type, so a class
     * implementing both interfaces has to be attached once for each set.
     */
    public static void attach(ConnectionListener listener) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.connectionListeners.add(listener);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void remove(ConnectionListener listener) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.connectionListeners.remove(listener);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void attach(InitConnectionListener listener) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.initConnectionListener.add(listener);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void remove(InitConnectionListener listener) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            mConnection.initConnectionListener.remove(listener);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Called both when the service reports an installed update and when updated settings arrive.
     * Each init listener is told that an update was downloaded.
     */
    private static void onProgramUpdated() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            for (InitConnectionListener listener : mConnection.initConnectionListener) {
                listener.onUpdateDownloaded();
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Runs only when a card reader is configured. The reader counts as connected only in the
     * Connected state, which also resets both warning flags. UpdateRequired and Connecting each
     * post their urgent message at most once, and only when jobs are rejected on reader
     * disconnect. For example, two Connecting reports in a row show one message, and a later
     * Connected allows it to appear again. Every state is then reported to the service and the
     * warnings are refreshed.
     */
    public static void setCardReaderConnected() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            if (Configuration.isUsingCardReader()) {
                boolean connected = false;
                switch (DataStore.getPaymentSubject().getDeviceState()) {
                    case Connected:
                        cardReaderDisconnectionWarningShown = false;
                        cardReaderUpdateWarningShown = false;
                        connected = true;
                        break;
                    case UpdateRequired:
                        if (Configuration.rejectJobsOnCardReaderDisconnect && !cardReaderUpdateWarningShown) {
                            cardReaderUpdateWarningShown = true;
                            MessageController.addIncoming(mConnection.mainApplication.getString(
                                    R.string.card_reader_update_warning), IRalvirexServiceObserver.MESSAGE_FLAG_URGENT);
                        }
                        break;
                    case Connecting:
                        if (Configuration.rejectJobsOnCardReaderDisconnect && !cardReaderDisconnectionWarningShown) {
                            cardReaderDisconnectionWarningShown = true;
                            MessageController.addIncoming(mConnection.mainApplication.getString(
                                    R.string.card_reader_disconnect_warning), IRalvirexServiceObserver.MESSAGE_FLAG_URGENT);
                        }
                        break;
                    default:
                }
                checkService();
                mConnection.mRalvirexService.setCardReaderConnected(connected);
                updateUserWarnings();
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Both flags are public and static. Only the Connected case in setCardReaderConnected resets
     * them, so each warning stays suppressed until the reader connects again.
     */
    public static boolean cardReaderDisconnectionWarningShown = false;
    public static boolean cardReaderUpdateWarningShown = false;

    /**
     * Converts each API charging area into the service's form. A centre sets both the centre and
     * the radius, boundary coordinates are appended in order, and an area may carry both. An empty
     * list sends an empty replacement. Configuration records lastModified only after the service
     * call succeeds, and the service receives it as a Date.
     */
    public static void replaceChargingAreas(List<WebAPIConnection.ChargingAreaModel> chargingAreas, Calendar lastModified) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(chargingAreas, lastModified);
            checkService();
            ArrayList<RalvirexChargingArea> data = new ArrayList<>();
            for (WebAPIConnection.ChargingAreaModel areaModel : chargingAreas) {
                WebAPIConnection.CoordinateModel centre = areaModel.getCentre();
                WebAPIConnection.CoordinateModel[] boundary = areaModel.getBoundary();
                RalvirexChargingArea area = new RalvirexChargingArea();
                area.AreaId = areaModel.getId();
                if (centre != null) {
                    area.Centre = new RalvirexCoordinate(centre.getLatitude(), centre.getLongitude());
                    area.Radius = areaModel.getRadius();
                }
                if (boundary != null) {
                    for (WebAPIConnection.CoordinateModel coordinateModel : boundary) {
                        area.Points.add(new RalvirexCoordinate(
                                coordinateModel.getLatitude(), coordinateModel.getLongitude()));
                    }
                }
                data.add(area);
            }

            mConnection.mRalvirexService.replaceChargingAreas(data, lastModified.getTime());
            Configuration.chargingAreasLastModified = lastModified;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    public static void replaceZones(WebAPIConnection.Zones zoneResponse) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(zoneResponse);
            checkService();
            // The zone list, the polygons and the displayed special-zone value all come from one
            // response. The service is updated first, then the local zone and distance
            // controllers.
            ArrayList<RalvirexZone> data = zoneResponse.getRalvirexZones();
            ArrayList<RalvirexZonePolygon> points = zoneResponse.getPoints();
            short special = zoneResponse.getDisplayed();

            mConnection.mRalvirexService.replaceZones(data, points, special);

            ZonesController.setSpecialZoneStart(special);
            ZonesController.updateZones(data);
            ZoneDistanceController.setZones(points);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The odometer state from the previous journey-distance callback. onJourneyDistanceChanged
     * compares against it to detect entry into the active state, and clearOdometerState resets it
     * to STATE_OFF.
     */
    private int iOdometerState;

    public static void clearOdometerState() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            checkService();
            mConnection.iOdometerState = RalvirexOdometerState.STATE_OFF;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Brings the app's launch activity to the front once the application is ready. A
     * non-interactive screen counts as background, and in that case a full wake lock is taken and
     * released at once so the screen turns on. ON_AFTER_RELEASE keeps the screen on for a while
     * after the release.
     */
    public static void bringAppToFront() {
        try {
            AnalyticsController.getInstance().logConnectionMethod(mConnection.mainApplication.isApplicationReady());
            if (mConnection.mainApplication.isApplicationReady()) {
                boolean wasInBackground = false;
                PowerManager powerManager = (PowerManager) mConnection.mainApplication.getSystemService(Context.POWER_SERVICE);

                if (!powerManager.isInteractive()) {
                    wasInBackground = true;
                }

                PackageManager pckManager = mConnection.mainApplication.getPackageManager();
                Intent intent = pckManager.getLaunchIntentForPackage(mConnection.mainApplication.getPackageName());
                // Clears the package restriction that the platform placed on the launch intent,
                // leaving only its component to target the activity.
                intent.setPackage(null);

                // NEW_TASK is needed because this starts an activity from the application context.
                // RESET_TASK_IF_NEEDED brings an existing task forward rather than stacking
                // another copy.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                PendingIntent pendingIntent = PendingIntent.getActivity(mConnection.mainApplication, 0, intent, PendingIntent.FLAG_IMMUTABLE);

                try {
                    // The activity is started by sending a PendingIntent. If the intent has been
                    // cancelled, this is only logged, and the wake-lock step still runs.
                    pendingIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    AnalyticsController.getInstance().logException(e);
                }

                if (wasInBackground) {
                    int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK
                            | PowerManager.ON_AFTER_RELEASE;
                    PowerManager.WakeLock screenLock
                            = powerManager.newWakeLock(
                            flags,
                            "DriverCompanion - FULL WAKE LOCK:");
                    screenLock.acquire();
                    screenLock.release();
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }


    /**
     * Runs the rejection handler as if the service had confirmed a successful clear. It has an
     * effect only while an offer is being made or rejected.
     */
    public static void forceJobRejected() {
        try {
            mConnection.OnJobRejected(true);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Records every init state. On the first state other than LOADING, it reads the service config
     * once and copies it into ApiConfiguration and Configuration. It then applies the locale,
     * settings and endpoints, loads zones, initialises the meter, fare, offer, enquiry and payment
     * controllers, and prunes the bid filters. iHaveConfig is set last, so an exception part-way
     * through leaves it false and the next state retries the whole read. Init listeners are called
     * for every state.
     */
    private void handleRalvirexInitState(RalvirexInitState initState) {
        try {
            mLastInitState = initState;

            if (initState != RalvirexInitState.LOADING && !iHaveConfig) {
                // Called on the instance's own service field without checkService, so the service
                // must already be set when init progress arrives.
                RalvirexConfig config = mRalvirexService.GetConfig();
                AnalyticsController.getInstance().logConfig(config);
                ApiConfiguration.terminalUniqueId = config.TerminalUniqueId;
                ApiConfiguration.terminalUniqueIdBytes = config.TerminalUniqueIdBytes;
                MainApplication.getAnswers().setUserId(config.TerminalUniqueId);
                Configuration.serviceVersion = config.ServiceVersion;
                ApiConfiguration.mdtId = config.MdtId;
                MainApplication.getAnswers().setUserProperty("MDT", String.valueOf(config.MdtId));
                ApiConfiguration.systemId = config.SystemId;
                Configuration.airportFilter = config.AirportFilter;
                Configuration.externalMeterExtras = config.MeterMdtExtras;
                Configuration.externalMeterTolls = config.MeterTolls;
                Configuration.appControlledMeter = config.AppControlledMeter;
                Configuration.cardReaderType = config.PaymentCardReader;
                ApiConfiguration.usingJobPreview = config.UsingJobPreview;
                Configuration.usingAirportBrowser = config.UsingAirportBrowser;
                // Any non-zero BidBeepMode enables the bid beep.
                ApiConfiguration.enableBidBeep = config.BidBeepMode != 0;
                // Bit 0x10 of FareScreenMode controls whether the gratuity is shown, whatever the
                // other bits hold.
                ApiConfiguration.fareScreenShowsGratuity = (config.FareScreenMode & 0x10) != 0;
                // NavigationObjective is read as two independent bits. For example, a value of 3
                // sets both the shortest objective and the selectable flag, while 2 sets only the
                // selectable flag.
                Configuration.navigationObjectiveShortest = (config.NavigationObjective & 1) != 0;
                Configuration.navigationObjectiveSelectable = (config.NavigationObjective & 2) != 0;
                ApiConfiguration.allowManualJobReject = config.AllowManualJobReject;
                // Configuration gets its own copy of the array, so later changes to the config's
                // array do not reach it.
                Configuration.bluetoothTypes = config.BluetoothTypes.clone();
                Configuration.doNotHideMeter = config.DoNotHideMeter;
                Configuration.bluetoothRequired = config.BluetoothRequired;
                // A new Calendar is created and set to the config's date, replacing any earlier
                // value.
                Configuration.chargingAreasLastModified = Calendar.getInstance();
                Configuration.chargingAreasLastModified.setTime(
                        config.ChargingAreasLastModified);

                // Locale and settings are applied before the endpoints. Applying settings also
                // sets the advanced booking times that the filter pruning below reads. Passing
                // false means this call does not count as an update and does not notify listeners.
                onLocaleChanged(config.Locale);
                onSettingsChanged(false, config.Settings);
                onApiHostChanged(config.WebApiEndPoints, config.DataChannelEndPoints, config.WebApiHttps);

                // Both collections are copied into new lists before being handed to the
                // controllers.
                ZonesController.updateZones(new ArrayList<>(config.Zones));
                ZoneDistanceController.setZones(new ArrayList<>(config.ZonePolygons));

                MeterController.setMeterConnection(config.Meter);
                FareController.init();

                JobOfferController.init();
                UserEnquiryController.init();
                DataStore.getPaymentSubject().init();

                // Bid filters for advanced-booking columns are removed when the matching booking
                // time is 0. Stored filters that are null are treated as empty. For example, a
                // saved set holding ADVANCED_1 and one other column, with the first booking time
                // at 0, is saved back with only the other column.
                Set<String> filter = SettingsController.getBidFilters();
                Set<ZoneManagerAdapter.COL_TYPE> filterEnunSet =
                        ZoneManagerAdapter.COL_TYPE.toFilterSet(filter != null ? filter : new HashSet<>());
                if (Configuration.advancedBookingTime1 == 0) {
                    filterEnunSet.remove(ZoneManagerAdapter.COL_TYPE.ADVANCED_1);
                }
                if (Configuration.advancedBookingTime2 == 0) {
                    filterEnunSet.remove(ZoneManagerAdapter.COL_TYPE.ADVANCED_2);
                }
                SettingsController.setBidFilters(ZoneManagerAdapter.COL_TYPE.toStringSet(filterEnunSet));

                // Setting this only after every step above has succeeded is what makes a failed
                // read retry on the next init state.
                iHaveConfig = true;
            }

            // Listeners are notified even if the config was not read
            for (final InitConnectionListener l : initConnectionListener) {
                l.onRalvirexInitState(initState);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void OnInitProgress(final RalvirexInitState initState) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(initState);
            handleRalvirexInitState(initState);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * All programs updates have been installed, some may need to be activated.
     *
     * @param updated   true if update has been downloaded
     * @param programVerMajor  Version major part of version string of service
     * @param programVerMinor  Version minor part of version string of service
     * @param programVerBuild  Version build part of version string of service
     * @param minVerMajor Minimum version major part of version string
     * @param minVerMinor Minimum version minor part of version string
     * @param minVerBuild Minimum version build part of version string
     * @param storeVerMajor  Version major part of version string in Google Play Store
     * @param storeVerMinor  Version minor part of version string in Google Play Store
     * @param storeVerBuild  Version build part of version string in Google Play Store
     */
    @Override
    public void OnUpdateFinished(final boolean updated,
                                 final int programVerMajor, final int programVerMinor, final int programVerBuild,
                                 final int minVerMajor, final int minVerMinor, final int minVerBuild,
                                 final int storeVerMajor, final int storeVerMinor, final int storeVerBuild) {
        // When updated is true, the MDT is marked updated and init listeners are told. The system
        // version shown is the program version for builds not installed from the store, and the
        // store version otherwise. The minimum version is always stored. Exceptions are logged,
        // not rethrown.
        try {
            AnalyticsController.getInstance().logConnectionMethod(updated, programVerMajor, programVerMinor, programVerBuild, minVerMajor, minVerMinor, minVerBuild, storeVerMajor, storeVerMinor, storeVerBuild);
            if (updated) {
                ApiConfiguration.mdtUpdated = true;
                onProgramUpdated();
            }
            final String systemVer;
            if (UtilMethods.isNotFromStore()) {
                systemVer = UtilMethods.getVersion(programVerMajor, programVerMinor, programVerBuild);
            } else {
                systemVer = UtilMethods.getVersion(storeVerMajor, storeVerMinor, storeVerBuild);
            }
            final String minVer = UtilMethods.getVersion(minVerMajor, minVerMinor, minVerBuild);

            SettingsController.setSystemVersion(systemVer);
            SettingsController.setMinimumVersion(minVer);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    @Override
    public void onMeterSSO(String value) {
        if (value != null && !value.isEmpty()) {
            int pin = Integer.parseInt(value);
            BaseActivity activity = MainApplication.getCurrentActivity();
            if (activity instanceof SplashActivity) {
                ((SplashActivity) activity).onMeterSSO(pin);
            } else {
                ApiConfiguration.driverPin = pin;
            }
        }
    }

    @Override
    public IRalvirexUsbTransport createUsbTransport(IRalvirexUsbObserver observer) {
        // Each call creates a new transport bound to the application and the observer the service
        // passes in.
        return new TrapezeUsbTransport(mainApplication, observer);
    }

    /**
     * Call-back for company-wide settings.
     */
    @Override
    public void onSettingsChanged(boolean updated, RalvirexSettings settings) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(updated, settings);
            Configuration.advancedBookingTime1 = settings.AdvancedBookingTime1;
            Configuration.advancedBookingTime2 = settings.AdvancedBookingTime2;
            Configuration.messageDisplayTime = settings.MessageDisplayTime;
            // The two location flags test LocationMode differently. Mock locations are allowed
            // when bit 0x8 is set, and network locations when bit 0x2 is clear. For example, 0x0A
            // allows mock locations but not network locations.
            Configuration.allowMockLocations = (settings.LocationMode & 0x8) != 0;
            Configuration.allowNetworkLocations = (settings.LocationMode & 0x2) == 0;
            Configuration.allowPickUpIfMeterDisconnected = settings.AllowPickUpIfMeterDisconnected;
            Configuration.cardReaderSupportsGratuity = settings.CardReaderSupportsGratuity;
            Configuration.meterOnImpliesPob = settings.MeterOnImpliesPob;
            Configuration.phoneCustomerDirect = settings.PhoneCustomerDirect;
            Configuration.printerSupportsSwipe = settings.PrinterSupportsSwipe;
            Configuration.rejectJobsOnCardReaderDisconnect = settings.RejectJobIfNoCardReader;
            Configuration.requireLoyaltyPassword = settings.RequireLoyaltyPassword;
            Configuration.recalculateFareDisplayOnlyInApp = settings.RecalculateFareDisplayOnlyInApp;
            Configuration.recalculateFareRankJobs = settings.RecalculateFareRankJobs;
            Configuration.recalculateFareAutomaticWaitingTime = settings.AutomaticWaitingTime;
            Configuration.usingLoyaltyCards = settings.UsingLoyaltyCards;

            Set<String> filter = SettingsController.getBidFilters();
            Set<ZoneManagerAdapter.COL_TYPE> filterEnunSet =
                    ZoneManagerAdapter.COL_TYPE.toFilterSet(filter != null ? filter : new HashSet<>());
            if (Configuration.advancedBookingTime1 == 0) {
                filterEnunSet.remove(ZoneManagerAdapter.COL_TYPE.ADVANCED_1);
            }
            if (Configuration.advancedBookingTime2 == 0) {
                filterEnunSet.remove(ZoneManagerAdapter.COL_TYPE.ADVANCED_2);
            }
            SettingsController.setBidFilters(ZoneManagerAdapter.COL_TYPE.toStringSet(filterEnunSet));

            if (updated) {
                ApiConfiguration.mdtUpdated = true;
                onProgramUpdated();
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Use new API host
     *
     * @param webEndPoints  server host
     * @param dataEndPoints Data server endpoints
     * @param https         use https instead of http
     */
    @Override
    public void onApiHostChanged(
            List<RalvirexEndPoint> webEndPoints,
            List<RalvirexEndPoint> dataEndPoints,
            boolean https) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(webEndPoints, dataEndPoints, https);
            setUpWebApis(webEndPoints, https);
            setUpDataApis(dataEndPoints);
            GpsController.initialise();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Every web endpoint gets the same scheme, chosen by the https flag. If the resulting list
     * equals the stored addresses, nothing is replaced.
     */
    private static void setUpWebApis(List<RalvirexEndPoint> webEndPoints, boolean https) {
        ArrayList<ApiConfiguration.WebApiAddress> webApiAddresses = new ArrayList<>();
        for (RalvirexEndPoint endPoint : webEndPoints) {
            webApiAddresses.add(new ApiConfiguration.WebApiAddress(
                    endPoint.Host, endPoint.Port,
                    https ? ApiConfiguration.SCHEME.HTTPS : ApiConfiguration.SCHEME.HTTP));
        }
        boolean equals = ApiConfiguration.equalsWebAddresses(webApiAddresses);
        if (equals)
            return;
        ApiConfiguration.replaceAllWebAddresses(webApiAddresses);
    }

    /**
     * Converts the data-channel endpoints and does nothing if they equal the stored list.
     * Otherwise it replaces them and sets up the UDP socket on the current data address.
     */
    private static void setUpDataApis(List<RalvirexEndPoint> dataEndPoints) {
        ArrayList<ApiConfiguration.DataChannelAddress> webApiAddresses = new ArrayList<>();

        for (RalvirexEndPoint endPoint : dataEndPoints) {
            webApiAddresses.add(new ApiConfiguration.DataChannelAddress(
                    endPoint.Host, endPoint.Port));
        }

        boolean equals = ApiConfiguration.equalsDataAddresses(webApiAddresses);
        if (equals)
            return;

        // Checked before the replacement, so the socket setup can tell whether this is the first
        // time any data endpoint has existed.
        boolean hadNoEndpoints = ApiConfiguration.isDataAddressesEmpty();
        ApiConfiguration.replaceAllDataAddresses(webApiAddresses);
        ApiConfiguration.DataChannelAddress dataAddress = ApiConfiguration.getDataAddress();
        // If no data address is available after the replacement, the socket is left as it is.
        if (dataAddress != null)
            SocketClient.setupUdpSocket(dataAddress, hadNoEndpoints);
    }

    /**
     * Use revised locale settings
     *
     * @param locale new locale
     */
    @Override
    public void onLocaleChanged(final RalvirexLocale locale) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(locale);
            LocaleConfig.currencyDecimalPlaces = locale.CurrencyDecimalPlaces > 0;
            LocaleConfig.currencyDecimalPlacesValue = LocaleConfig.currencyDecimalPlaces ? locale.CurrencyDecimalPlaces : 0;
            LocaleConfig.currencyDiv = new BigDecimal(1).movePointRight(LocaleConfig.currencyDecimalPlacesValue).intValue();
            LocaleConfig.currencySymbol = locale.CurrencySymbol;
            LocaleConfig.useMiles = locale.UseMiles;
            LocaleConfig.countryCode = locale.CountryCode;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Notify new job offer
     *
     * @param job    is being offered
     * @param secs total time allocated for offer
     */
    @Override
    public void OnJobReceived(final RalvirexJob job, final int secs) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(job, secs);
            // a job without stages is ignored while a job is already held and the driver is busy or being offered
            if (JobController.getJob() != null && job.Stages.isEmpty() &&
                    (StatusController.isBusy() || JobOfferController.isOffering())) {
                return;
            }
            JobController.setJob(job);
            JobOfferController.onJobReceived(secs, job);
            // With no status yet, a minimal CLEAR status is passed through OnStatus. If the offer
            // controller already reports an offer that is not being rejected, OnStatus returns
            // early and does not store this status.
            if (StatusController.getStatus() == null) {
                RalvirexStatus status = new RalvirexStatus();
                status.Status = RalvirexStatus.StatusType.CLEAR;
                status.RingbackDone = false;
                status.CompletedJobStages = new BitSet();
                status.VehicleCallsign = "";
                status.DriverCallsign = "";
                status.ZoneName = "";
                this.OnStatus(status);
            }
            bringAppToFront();
            // The system notification is needed only when the app cannot appear over other apps
            // while in the background. The checkService call just before it throws if no service
            // is bound.
            if (!UtilMethods.canDrawOverlays() && BackgroundManager.get().isInBackground()){
                checkService();
                ((NotificationController) KoinJavaComponent.get(NotificationController.class))
                        .showNotification(NotificationController.Type.JobOffer);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * Notify update to details of current job
     *
     * @param job       with updated data
     * @param changed   list of non-zero fields which have changed
     * @param fromGroup true if change resulted from group member changing
     */
    @Override
    public void onJobModified(RalvirexJob job, List<RalvirexJob.Info> changed, boolean fromGroup) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(job, changed, fromGroup);
            JobController.modifyJob(job);
            if (fromGroup) {
                JobSummaryBuilder summary = new JobSummaryBuilder(mainApplication.getResources(), false);
                boolean needSend = false;
                boolean applicationChanged = false;
                for (RalvirexJob.Info info : changed) {
                    // ignore changes to destination when we just changed it ourself
                    if (Configuration.destinationUpdated != null &&
                            UtilMethods.minutesBetween(Configuration.destinationUpdated, Calendar.getInstance()) == 0 &&
                            info.Tag == JobController.StageTag.DESTINATION_ADDRESS.getTag()) {
                        applicationChanged = true;
                        continue;
                    }
                    // needSend stays true once any item reports that it added text to the summary.
                    needSend |= summary.addInfo(info);
                }
                if (needSend) {
                    String message = summary.getSummary();
                    if (message.endsWith("\n"))
                        message = message.substring(0, message.length() - 1);
                    OnUserMessage(
                            mainApplication.getString(R.string.job_modified) + "\n" + message,
                            applicationChanged ? 0 : 2);
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
        Configuration.destinationUpdated = null;
    }

    /**
     * notify that request to reject job has been sent
     */
    @Override
    public void OnJobRejecting() {
        // Only logs; the rejection outcome arrives later through OnJobRejected.
        AnalyticsController.getInstance().logConnectionMethod();
    }


    /**
     * Puts the stored status back to CLEAR with queue position 0 and runs it through OnStatus. It
     * does nothing when there is no status or the status is already CLEAR.
     */
    private void checkClearStatus() {
        try {
            RalvirexStatus status = StatusController.getStatus();
            AnalyticsController.getInstance().logConnectionMethod(status);
            if (status != null && status.Status != RalvirexStatus.StatusType.CLEAR) {
                status.Status = RalvirexStatus.StatusType.CLEAR;
                status.QueuePosition = 0;
                this.OnStatus(status);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }


    @Override
    public void OnJobRejected(boolean clearSuccess) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, clearSuccess);
            if (JobOfferController.isRejecting() || JobOfferController.isOffering()) {
                JobOfferController.onJobRejected(clearSuccess);
                if (clearSuccess) {
                    JobController.clearJob();
                    checkClearStatus();
                    RalvirexMessenger.queryStatus(null);
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * Shows a message for an MDT rejection
     *
     * @param reason for the rejection
     */
    @Override
    public void onMdtReject(byte reason) {
        // Only reasons 4 and 6 produce an urgent message, each with its own string resource. Any
        // other reason is only logged.
        try {
            AnalyticsController.getInstance().logConnectionMethod(reason);
            switch (reason) {
                case 4:
                    MessageController.addIncoming(mainApplication.getString(R.string.mdt_reject_pia), IRalvirexServiceObserver.MESSAGE_FLAG_URGENT);
                    break;
                case 6:
                    MessageController.addIncoming(mainApplication.getString(R.string.mdt_reject_card), IRalvirexServiceObserver.MESSAGE_FLAG_URGENT);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void onCommandSending(int commandCode) {
        AnalyticsController.getInstance().logConnectionMethod(commandCode);
    }

    /**
     * Converts the data channel's command result into the service's CommsResult. Results not
     * listed fall back to CANCEL, and a null response is ignored. The response's source value
     * becomes the command number, which is how SOURCE_EXTERNAL_METER_FARE is recognised.
     */
    public static void onCommandSent(final CommandsAckController.CommandFinishedResponse response) {
        if (response == null) return;
        IRalvirexServiceObserver.CommsResult result = IRalvirexServiceObserver.CommsResult.CANCEL;
        switch (response.getResult()) {
            case ACK:
                result = IRalvirexServiceObserver.CommsResult.ACK;
                break;
            case NAK:
                result = IRalvirexServiceObserver.CommsResult.NAK;
                break;
            case MDT_NOT_AUTHORISED:
                result = IRalvirexServiceObserver.CommsResult.MDT_NOT_AUTHORISED;
                break;
            case WRONG_SYSTEM:
                result = IRalvirexServiceObserver.CommsResult.WRONG_SYSTEM;
                break;
            case REGISTRATION_UNAVAILABLE:
                result = IRalvirexServiceObserver.CommsResult.REGISTRATION_UNAVAILABLE;
                break;
            default:
                break;
        }
        mConnection.onCommandSent(result, response.getSource().getValue());
    }

    /**
     * We have sent a message, and have seen the outcome
     *
     * @param result  ack, nak or cancelled.
     * @param command the command source.
     */
    @Override
    public void onCommandSent(IRalvirexServiceObserver.CommsResult result, int command) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, result, command);
            if (command == SOURCE_EXTERNAL_METER_FARE) {
                if (result != IRalvirexServiceObserver.CommsResult.ACK) {
                    iExternalMeterFareNak = true;
                    StatusController.notifyAllObservers();
                }
            }
            switch (result) {
                case ACK:
                    RalvirexMessenger.doAfter(true);
                    break;
                case NAK:
                    RalvirexMessenger.doAfter(false);
                    break;
                case CANCEL:
                    RalvirexMessenger.doAfter(false);
                    break;
                case REGISTRATION_UNAVAILABLE:
                    RalvirexMessenger.doAfter(true);
                    for (final InitConnectionListener l : initConnectionListener) {
                        l.notifyCommandNak(IRalvirexServiceObserver.CommsResult.REGISTRATION_UNAVAILABLE);
                    }
                    break;
                case WRONG_SYSTEM:
                    RalvirexMessenger.doAfter(true);
                    for (final InitConnectionListener l : initConnectionListener) {
                        l.notifyCommandNak(IRalvirexServiceObserver.CommsResult.WRONG_SYSTEM);
                    }
                    break;
                case MDT_NOT_AUTHORISED:
                    RalvirexMessenger.doAfter(true);
                    for (final InitConnectionListener l : initConnectionListener) {
                        l.notifyCommandNak(IRalvirexServiceObserver.CommsResult.MDT_NOT_AUTHORISED);
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * Updates zones
     *
     * @param zones current zones data
     */
    @Override
    public void OnZoneUpdate(List<RalvirexZone> zones, RalvirexZoneUpdate notification) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            // Only updates that flag jobs, either advanced-booking set or cars refresh the zones.
            // The broadcast version is stored before the zone list.
            if (notification.Jobs || notification.AdvancedBookings1 || notification.AdvancedBookings2 ||
                    notification.Cars) {
                ZonesController.setBroadcastVersion(notification.Version);
                ZonesController.updateZones(zones);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * Notify further data detail for given zone data (all zones)
     *
     * @param zones further data
     */
    @Override
    public void onZoneDataDetail(RalvirexZoneDetail zones) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(zones);
            ZonesController.updateZoneDetail(zones);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Passes the driver messages on to the driver message controller
     *
     * @param messages list of messages
     * @param truncated is true if the message data is truncated
     */
    @Override
    public void OnDriverMessageUpdate(List<RalvirexDriverMessage> messages, boolean truncated) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(messages, truncated);
            // The controller receives a new list rather than the service's own list.
            DriverMessageController.update(new ArrayList<>(messages), truncated);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * Set message to be added to display list, optionally cancelling the job offer
     *
     * @param message not empty
     * @param typeBitMask message type bits, 0x40 cancels the job offer
     */
    @Override
    public void OnUserMessage(String message, int typeBitMask) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(message, typeBitMask);
            // The job offer is cancelled before the message is queued, so the message appears
            // after the offer is gone.
            if ((typeBitMask & 0x40) != 0) {
                JobOfferController.cancelJob();
            }

            MessageController.addIncoming(message, typeBitMask);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    @Override
    public void onStartDenied(long startTime, int reason) {
        AnalyticsController.getInstance().logConnectionMethod(startTime, reason);
        // Below web API version 78 a denied start is only logged.
        if (ApiConfiguration.webApiVersion >= 78) {
            LicencesController.INSTANCE.onStartDenied(startTime, reason);
        }
    }

    /**
     * MDT or the web wants the driver's login PIN code
     *
     * @param reason login request
     */
    @Override
    public void OnLoginPinRequest(int reason) {
        // The PIN is sent only when no offer is showing and a PIN is known, with -1 meaning none.
        // Locale.ENGLISH keeps the digits ASCII whatever the device locale is; for example, 1234
        // is sent as the text 1234.
        try {
            AnalyticsController.getInstance().logConnectionMethod(reason);
            if (!JobOfferController.isOffering()) {
                if (ApiConfiguration.driverPin != -1) {
                    RalvirexMessenger.sendLoginPin(String.format(Locale.ENGLISH,
                            "%d", ApiConfiguration.driverPin));
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }


    /**
     * A form request that arrives during a job offer is discarded by clearing the form controller.
     * Otherwise every connection listener is told a form is waiting.
     */
    public static void onFormRequest(Unit unit) {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            if (JobOfferController.isOffering()) {
                FormRequestController.clear();
            } else {
                for (final ConnectionListener l : mConnection.connectionListeners) {
                    l.notifyFormRequest();
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Builds the list of auto-approve steps still to ask: question, photo, signature. Each
     * non-empty prompt becomes a new descriptor. For each empty prompt, any earlier answer stored
     * on the job is copied into the bundle instead. Bit 8 of mandatory makes photo and signature
     * compulsory. The third argument marks the last step, for example a question with no photo or
     * signature prompt is marked last. Nothing runs during an offer, without an activity, or while
     * the dialog is already open.
     */
    @Override
    public void onAutoApproveDriverQuery(String question, List<String> options,
                                         String takePhoto, String getSignature, byte mandatory) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(question, options, takePhoto, getSignature, mandatory);
            // The current activity is cast to MainActivity before the null check, so any other
            // activity type throws ClassCastException, which is logged and rethrown.
            MainActivity activity = (MainActivity) MainApplication.getCurrentActivity();
            if (!JobOfferController.isOffering() && activity != null && !activity.isAutoApproveOpen()) {
                boolean forceBoolean = (mandatory & 8) != 0;
                Bundle questionResponses = new Bundle();
                List<AutoApproveDescriptor> questionsFromJob = JobController.getAutoApproveQuestions();
                List<AutoApproveDescriptor> toAsk = new ArrayList<>();
                boolean autoApprovedQuestionEmpty = question == null || question.isEmpty();
                boolean autoApprovedPhotoEmpty = takePhoto == null || takePhoto.isEmpty();
                boolean autoApprovedSignatureEmpty = getSignature == null || getSignature.isEmpty();
                if (!autoApprovedQuestionEmpty) {
                    toAsk.add(AutoApproveDescriptor.newQuestionInstance(question, options, autoApprovedPhotoEmpty && autoApprovedSignatureEmpty));
                } else if (questionsFromJob != null) {
                    for (AutoApproveDescriptor descriptor : questionsFromJob) {
                        if (descriptor.getType() == AutoApproveDescriptor.Type.QUESTION) {
                            if (descriptor.isAnswered() != null)
                                questionResponses.putString("questionAnswer", ((AutoApproveQuestionDescriptor) descriptor).getAnswer());
                            break;
                        }
                    }
                }

                if (!autoApprovedPhotoEmpty) {
                    toAsk.add(AutoApproveDescriptor.newPhotoInstance(takePhoto, forceBoolean, autoApprovedSignatureEmpty));
                } else if (questionsFromJob != null) {
                    for (AutoApproveDescriptor descriptor : questionsFromJob) {
                        if (descriptor.getType() == AutoApproveDescriptor.Type.PHOTO) {
                            if (descriptor.isAnswered() != null)
                                questionResponses.putBoolean("photoAnswer", descriptor.isAnswered());
                            break;
                        }
                    }
                }
                if (!autoApprovedSignatureEmpty) {
                    toAsk.add(AutoApproveDescriptor.newSignatureInstance(getSignature, forceBoolean, true));
                } else if (questionsFromJob != null) {
                    // A signature already captured for this job counts as answered true, without
                    // looking at the stored descriptors.
                    if (!DataStore.isSignatureSet()) {
                        for (AutoApproveDescriptor descriptor : questionsFromJob) {
                            if (descriptor.getType() == AutoApproveDescriptor.Type.SIGNATURE) {
                                if (descriptor.isAnswered() != null)
                                    questionResponses.putBoolean("signatureAnswer", descriptor.isAnswered());
                                break;
                            }
                        }
                    } else {
                        questionResponses.putBoolean("signatureAnswer", true);
                    }
                }

                // With nothing to ask, the job's stored questions are cleared. Otherwise they are
                // replaced by the new steps, and the dialog receives the collected answers, or
                // null if there are none.
                if (!toAsk.isEmpty()) {
                    JobController.setAutoApproveQuestions(toAsk);
                    activity.showAndHandleAutoApprove(questionResponses.isEmpty() ? null : questionResponses);
                } else {
                    JobController.setAutoApproveQuestions(null);
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void onPayByLink(String url) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, url);
            // Status observers are refreshed after the link is stored, so views that depend on
            // status can show the QR link.
            PayByLinkController.qrLinkReceived(url);
            StatusController.notifyAllObservers();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void onUserEnquiry(int sequenceNumber, int millisTimeout, byte type, String text, String question) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(sequenceNumber, millisTimeout, type, text, question);
            // An enquiry that arrives during a job offer is ignored, not queued. Cancellations are
            // still passed through.
            if (!JobOfferController.isOffering()) {
                UserEnquiryController.onUserEnquiryReceived(sequenceNumber, millisTimeout, type, text, question);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void cancelUserEnquiry(int sequenceNumber) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(sequenceNumber);
            UserEnquiryController.onUserEnquiryCanceled(sequenceNumber);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void onFobOffer(int fobId, int forteCost, long secondsRequired) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(fobId);
            UserEnquiryController.onFobOffer(fobId, forteCost, secondsRequired);
            bringAppToFront();
            if (!UtilMethods.canDrawOverlays() && BackgroundManager.get().isInBackground()) {
                checkService();
                ((NotificationController) KoinJavaComponent.get(NotificationController.class))
                        .showNotification(NotificationController.Type.FobOffer);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Expands the bytes into a BitSet with the most significant bit first. For example, the bytes
     * 0x81 set bits 0 and 7, and the bytes 0x00, 0x40 set only bit 9. Null input returns null, and
     * empty input returns an empty set.
     */
    private static BitSet convertJobStages(final byte[] stages) {
        if (stages != null) {
            final int length = 8 * stages.length;
            final BitSet bsStages = new BitSet(length);
            int byteIndex = 0;
            byte testByte = (byte) 0x80;
            for (int bitIndex = 0; bitIndex < length; bitIndex++) {
                if ((stages[byteIndex] & testByte) != 0) {
                    bsStages.set(bitIndex);
                }
                // Masking with 0xff before the unsigned shift is needed because the byte 0x80
                // widens to a negative int. Without the mask the shift would not give 0x40. When
                // the single bit moves past 0x01 the value becomes 0, which moves on to the next
                // byte.
                testByte = (byte) ((testByte & 0xff) >>> 1);
                if (testByte == 0) {
                    byteIndex++;
                    testByte = (byte) 0x80;
                }
            }
            return bsStages;
        } else {
            return null;
        }
    }

    /**
     * MDT has sent an update to its status
     *
     * @param aLong change signal, ignored when null
     */
    public static void onMdtStatusChanged(Long aLong) {
        if (aLong == null){
            return;
        }
        RalvirexStatus ralvirexStatus = new RalvirexStatus();
        MdtStatus mdtStatus = MdtStatusController.status;

        if (mdtStatus.working) {
            if (mdtStatus.busy) {
                ralvirexStatus.Status =
                        mdtStatus.pickedUp ?
                                RalvirexStatus.StatusType.BUSY_POB : RalvirexStatus.StatusType.BUSY;
                ralvirexStatus.NeedDestination = mdtStatus.needDestination;
                ralvirexStatus.SelectDestinationMandatory = mdtStatus.getSelectDestinationMandatory();
                ralvirexStatus.FareRequired = mdtStatus.fareRequired;
                ralvirexStatus.HideDestination = mdtStatus.hideDestination;
                ralvirexStatus.RingbackDone = mdtStatus.ringbackDone;
                ralvirexStatus.PaymentRequired = (int) mdtStatus.paymentRequired;
                ralvirexStatus.AwaitingSignature = mdtStatus.awaitingSignature;
                ralvirexStatus.eligibleForFOB = mdtStatus.eligibleForFOB;
                ralvirexStatus.CompletedJobStages = convertJobStages(mdtStatus.completedJobStages);
            } else {
                ralvirexStatus.Status = RalvirexStatus.StatusType.CLEAR;
                ralvirexStatus.QueuePosition = (byte) mdtStatus.position;
                ralvirexStatus.NoFareSelf = mdtStatus.noFareSelf;
                ralvirexStatus.NoFareOther = mdtStatus.noFareOther;

                if (mdtStatus.queuePositions != null && !mdtStatus.queuePositions.isEmpty()) {
                    ralvirexStatus.ExtraZone = mdtStatus.queuePositions.get(0).getZone();
                    ralvirexStatus.ExtraQueuePosition = mdtStatus.queuePositions.get(0).getPosition();
                }

                XamarinController.setPayByLinkUrl(null);
            }
            ralvirexStatus.DriverCallsign = StatusMessageController.getDriverCallSignSync();
            ralvirexStatus.VehicleCallsign = StatusMessageController.getVehicleCallSignSync();
            ralvirexStatus.Zone = (short) mdtStatus.zone;
            ralvirexStatus.ZoneName = mdtStatus.zoneName;
            ralvirexStatus.DestinationModeTimeRemaining = MdtStatusController.getSecondsInDestinationMode();
            ralvirexStatus.PrebookModeTimeSeconds = MdtStatusController.getPrebookModeTimeSeconds();
            ralvirexStatus.RemainingWorkingTimeSeconds = MdtStatusController.getRemainingWorkingTimeSeconds();
            ralvirexStatus.ExtraFlags = (short) mdtStatus.extraFlags;

            // A penalty is copied only while time remains on it. An expired penalty leaves both
            // penalty fields at their defaults.
            if (mdtStatus.penalty != null) {
                int remainingTime = mdtStatus.penalty.getTimeRemaining();

                if (remainingTime > 0) {
                    ralvirexStatus.PenaltyReason = mdtStatus.penalty.getReason();
                    ralvirexStatus.PenaltyTimeRemaining = remainingTime;
                }
            }
        } else {
            ralvirexStatus.Status = RalvirexStatus.StatusType.NOT_WORKING;
            XamarinController.setPayByLinkUrl(null);
        }

        mConnection.OnStatus(ralvirexStatus);
    }

    /**
     * Notify status, changed if data has changed.
     * May be called frequently but we should only act if significant data has changed.
     *
     * @param newStatus Current status
     */
    @Override
    public void OnStatus(final RalvirexStatus newStatus) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, newStatus);
            if (hasStatusChanged(newStatus)) {

                if (newStatus.Status == RalvirexStatus.StatusType.NOT_WORKING ||
                        newStatus.Status == RalvirexStatus.StatusType.CLEAR) {

                    if (!JobOfferController.isOffering()) {
                        JobController.clearJob();
                    } else if (JobOfferController.isRejecting()) {

                        OnJobRejected(true);
                    } else {
                        return;
                    }
                    OdoMeterController.reset();
                    iExternalMeterFareNak = false;
                } else if (JobController.getJob() == null) {
                    // Reached when the status shows work in progress but no job is held. The
                    // latest history job is restored if the service has one; otherwise a street
                    // job is created. In both cases the signature is marked as not yet taken.
                    RalvirexJob job = mRalvirexService.GetHistoryJob(0);
                    if (job != null) {
                        JobController.setJob(job);
                    } else {
                        JobController.setJob(DataStore.createStreetJob());
                    }
                    DataStore.setSignatureSet(false);
                }


                updateMeterState();
            }

            StatusController.setStatus(newStatus);
            LocationController.checkArrivedLocation();
            updateUserWarnings();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * A message has been received from the passenger
     *
     * @param message plain text
     * @param latitude  of customer location or 0
     * @param longitude of customer location or 0
     * @return text to place in MDT
     */
    @Override
    public String formatPassengerMessage(String message, int latitude, int longitude) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(message, latitude, longitude);
            String safeString = null;
            boolean displayLocation = JobController.setPassengerLocation(latitude, longitude);

            if (message.length() > 0) {
                safeString = mainApplication.getString(R.string.passenger_message) + "\n" + message;
            } else if (displayLocation) {
                safeString = mainApplication.getString(R.string.passenger_location);
            }

            return safeString;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * A null new status never counts as changed. A missing old status always does. Otherwise only
     * the listed fields are compared, so a change in an unlisted field alone, such as ExtraZone,
     * PaymentRequired or ExtraFlags, is still stored but does not clear or reload the job.
     */
    private boolean hasStatusChanged(RalvirexStatus newStatus) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(newStatus);
            boolean hasChanged;

            RalvirexStatus oldStatus = StatusController.getStatus();

            hasChanged = newStatus != null &&
                    (oldStatus == null
                            || !UtilMethods.equals(newStatus.DriverCallsign, oldStatus.DriverCallsign)
                            || !UtilMethods.equals(newStatus.VehicleCallsign, oldStatus.VehicleCallsign)
                            || !UtilMethods.equals(newStatus.Status, oldStatus.Status)
                            || !UtilMethods.equals(newStatus.Zone, oldStatus.Zone)
                            || !UtilMethods.equals(newStatus.ZoneName, oldStatus.ZoneName)
                            || !UtilMethods.equals(newStatus.QueuePosition, oldStatus.QueuePosition)
                            || !UtilMethods.equals(newStatus.DestinationModeTimeRemaining,
                            oldStatus.DestinationModeTimeRemaining)
                            || !UtilMethods.equals(newStatus.RankJob, oldStatus.RankJob)
                            || !UtilMethods.equals(newStatus.NeedDestination, oldStatus.NeedDestination)
                            || !UtilMethods.equals(newStatus.SelectDestinationMandatory, oldStatus.SelectDestinationMandatory)
                            || !UtilMethods.equals(newStatus.FareRequired, oldStatus.FareRequired)
                            || !UtilMethods.equals(newStatus.RingbackDone, oldStatus.RingbackDone)
                            || !UtilMethods.equals(newStatus.CompletedJobStages, oldStatus.CompletedJobStages)
                            || !UtilMethods.equals(newStatus.PenaltyReason, oldStatus.PenaltyReason)
                            || !UtilMethods.equals(newStatus.PenaltyTimeRemaining, oldStatus.PenaltyTimeRemaining)
                            || !UtilMethods.equals(newStatus.RemainingWorkingTimeSeconds,
                            oldStatus.RemainingWorkingTimeSeconds)
                            || !UtilMethods.equals(newStatus.NoFareSelf, oldStatus.NoFareSelf)
                            || !UtilMethods.equals(newStatus.NoFareOther, oldStatus.NoFareOther)
                            || !UtilMethods.equals(newStatus.eligibleForFOB, oldStatus.eligibleForFOB));

            return hasChanged;
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Make outgoing GSM call
     *
     * @param phone number
     * @param jobId of intended customer or 0
     */
    @Override
    public void startVoiceCall(String phone, int jobId) {
        // Dials the number through the telephony helper. The job id is only logged.
        try {
            AnalyticsController.getInstance().logConnectionMethod(phone, jobId);
            DataStore.getTelephonyHelper().dial(phone);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    @Override
    public void onWallStatusUpdated(List<RalvirexWallStatus> statuses) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(statuses);
            ZonesController.setWalls(statuses);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * The auto-plot flow can emit before newInstance, so this wrapper returns without effect while
     * no singleton exists.
     */
    public static void OnStaticAutoPlotStateChanged(boolean value) {
        if (mConnection == null){
            return;
        }
        mConnection.OnAutoPlotStateChanged(value);
    }

    @Override
    public void OnAutoPlotStateChanged(boolean autoPlot) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(autoPlot);
            if (Configuration.autoPlot != autoPlot) {
                Configuration.autoPlot = autoPlot;
                for (final ConnectionListener l : connectionListeners) {
                    l.onAutoplotStateChanged();
                }
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void OnGprsStateChanged(IRalvirexServiceObserver.GprsConnectionState state) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(state);
            GprsController.setState(state);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    @Override
    public void OnMeterDisplayChanged() {
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            updateMeterState();
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    @Override
    public void OnMeterTariffChanged(String tariffName, int cost, boolean referenceIsJobRate) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(tariffName, cost, referenceIsJobRate);
            MeterController.onMeterTariffChanged(tariffName, cost, referenceIsJobRate);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void OnMeterTimetableChanged(boolean all, boolean forcedByBroadcast, boolean hired) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(all, forcedByBroadcast, hired);
            MeterController.onMeterTimetableChanged(all, forcedByBroadcast);
            boolean startMeterFlow = iMeterStartRequested && !iTimetableReceived;
            iTimetableReceived = true;
            if (startMeterFlow) {
                setMeterState(RalvirexMeterState.Mode.HIRED);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void updateFareFromExternalMeter(int fare, int extras) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(fare, extras);
            MeterController.updateFareFromExternalMeter(fare, extras);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }


    /**
     * notify update of job fare and extras, note this is the actual fare updated by driver not
     * estimated fare
     *
     * @param fare    fare to be paid
     * @param extras  extras to be paid
     * @param isMeter true if meter result
     * @param isFinal true if fare is confirmed
     */
    @Override
    public void onFareUpdated(Integer fare, Integer extras, boolean isMeter, boolean isFinal) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(fare, extras, isMeter, isFinal);
            JobController.updateFare(fare, extras, isFinal);
            for (final ConnectionListener connectionListener : connectionListeners) {
                connectionListener.onFareUpdated();
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    @Override
    public void onJourneyDistanceChanged(final RalvirexOdometerState odoState) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(odoState);
            if (Configuration.recalculateFareAutomaticWaitingTime
                    && DataStore.getMainApplication().isApplicationReady()
                    && StatusController.isBusy()
                    && !StatusController.isPoB()
                    && odoState.State == RalvirexOdometerState.STATE_ACTIVE
                    && (iOdometerState == RalvirexOdometerState.STATE_OFF
                    || iOdometerState == RalvirexOdometerState.STATE_ACTIVE_NO_WAITING)) {
                SoundController.playSound(SoundController.SoundType.WAIT);
                OdoMeterController.notifyWaitChanged();
            }

            iOdometerState = odoState.State;
            OdoMeterController.notifyChanged(odoState);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Request route calculation
     *
     * @param latitude1  of origin
     * @param longitude1 of origin
     * @param latitude2  of destination
     * @param longitude2 of destination
     * @param callbackTag for matching callback
     * @return true if the calculation was started, false if directions are not enabled
     */
    @Override
    public boolean requestRouteCalculation(final double latitude1, final double longitude1,
                                           final double latitude2, final double longitude2,
                                           final int callbackTag) {
        // Each request gets its own RouteCalculator carrying the callback tag, which is passed
        // back to the service with the result.
        try {
            AnalyticsController.getInstance().logConnectionMethod(latitude1, longitude1, latitude2, longitude2, callbackTag);
            return (new RouteCalculator(callbackTag)).calculate(latitude1, longitude1, latitude2,
                    longitude2);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Notify pre-allocated jobs received
     *
     * @param jobs of summary details
     */
    @Override
    public void OnPreviewJobsReceived(List<RalvirexJobPreview> jobs) {
        // Preview jobs are only logged here.
        AnalyticsController.getInstance().logConnectionMethod(jobs);
    }

    @Override
    public void onPaymentInitialised(boolean allowed, int errorCode) {
        try {
            // Only the allowed flag reaches the payment subject; the error code is logged and
            // otherwise ignored.
            AnalyticsController.getInstance().logConnectionMethod(allowed, errorCode);
            DataStore.getPaymentSubject().setPaymentAllowed(allowed);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * Card reader status changed
     *
     * @param available true if card reader can be used
     */
    @Override
    public void onPaymentStatusChanged(boolean available) {
        // Forwarded to the payment listener when one is registered; otherwise it is dropped.
        try {
            AnalyticsController.getInstance().logConnectionMethod(available);
            if (iPaymentListener != null) {
                iPaymentListener.onReaderStatusChanged(available);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Display informational message (progress) during card payment
     *
     * @param message for passenger
     * @param  error true if error message
     */
    @Override
    public void onPaymentProgressMessage(String message, boolean error) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(message, error);
            if (iPaymentListener != null) {
                iPaymentListener.onReaderProgressMessage(message, error);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Transaction completed (or failed)
     *
     * @param transaction details
     * @param dismissed when false the transaction is no longer marked as started
     */
    @Override
    public void onPaymentTransactionEnd(RalvirexPaymentTransaction transaction, boolean dismissed) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(transaction, dismissed);
            // A dismissed transaction keeps transactionStarted true. A non-dismissed end clears it
            // even when no payment listener is registered.
            if (!dismissed) {
                transactionStarted = false;
            }

            if (iPaymentListener != null) {
                iPaymentListener.onReaderTransactionEnd(transaction, dismissed);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }


    /**
     * Handles Push Notifications
     *
     * @param reason notification type code
     */
    @Override
    public void onNotification(byte reason) {
        // Each push reason maps to one handler, and unknown codes are ignored. Code 1 is acted on
        // only once driver settings have loaded, and then queries status when prebook mode is
        // enabled. Codes 4 and 5 both call the same driver-document notification. The service is
        // used directly, without checkService.
        try {
            AnalyticsController.getInstance().logConnectionMethod(true, reason);
            switch (reason) {
                case 1:
                    if (ApiConfiguration._driverSettings != null) {
                        mRalvirexService.notifyNewPreAllocatedJob();
                        JobPreviewController.update();
                        if (FeatureController.Settings.PRE_BOOK_MODE.isEnabled()) {
                            RalvirexMessenger.queryStatus(null);
                        }
                    }
                    break;
                case 2:
                    PreBookingBidController.getInstance().foregroundNotifyNewPreBiddingJob();
                    break;
                case 3:
                    mRalvirexService.notifyDocumentChange();
                    break;
                case 4:
                    mRalvirexService.notifyDriverDocumentChange();
                    break;
                case 5:
                    mRalvirexService.notifyDriverDocumentChange();
                    break;
                case 6:
                    mRalvirexService.notifyZoneChange();
                    break;
                case 7:
                    FobController.INSTANCE.onCancelled();
                    break;
                case 8:
                    FobController.INSTANCE.onReassigned();
                    break;
                case 9:
                    PreBookingBidController.getInstance().backgroundNotifyNewPreBiddingJob();
                    break;
                case 10:
                    LicencesController.INSTANCE.driverLicensesEdited();
                    break;
                case 11:
                    LicencesController.INSTANCE.vehicleLicensesEdited();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }



    public static void showPrebookModeStarted() {
        try {
            // Shows the prebook-mode notification through the Koin-provided
            // NotificationController. It does not depend on the service.
            AnalyticsController.getInstance().logConnectionMethod();
            ((NotificationController) KoinJavaComponent.get(NotificationController.class))
                    .showNotification(NotificationController.Type.PrebookMode);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Booking notification
     *
     * @param reason notification, 1 means a job was assigned (reference in second parameter)
     */
    @Override
    public void onBookingNotification(byte reason, long reference) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(reason, reference);
            // Only reason 1 reaches the controller, with the reference as its argument. Other
            // reasons are only logged.
            if (reason == 1) {
                FobController.INSTANCE.onJobAssigned(reference);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * asynchronous method called by the RalvirexService to notify that the bluetooth connection has finished.
     *
     * @param success true is the connection succeeded false otherwise
     */
    @Override
    public void onBluetoothConnectionComplete(boolean success) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(success);
            // Forwarded whatever the outcome; exceptions are logged and swallowed.
            BluetoothController.onBluetoothConnectionComplete(success);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
        }
    }

    /**
     * Notify printing finished
     */
    @Override
    public void onPrintingComplete() {
        // The printing flag is cleared first. Without a printer listener, the print is confirmed
        // with drop false, which does not start another print.
        try {
            AnalyticsController.getInstance().logConnectionMethod();
            printing = false;
            if (printerListener != null) {
                printerListener.onPrintingComplete();
            } else {
                confirmPrint(false);
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void onCardSwiped(boolean success, String details) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(success, details);
            LoyaltyCardController.onCardSwiped(success, details);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    @Override
    public void onChallengeNotification(byte type, long id) {
        // Incentives are suppressed only when driver settings have loaded and disable them. Before
        // settings load, notifications are handled. Type 1 refreshes the challenge list, type 2
        // reports a finished job to the controller, and any other type does nothing.
        if (ApiConfiguration._driverSettings != null && !ApiConfiguration.getDriverSettings().showIncentives())
            return;
        AnalyticsController.getInstance().logConnectionMethod(type, id);
        IncentiveController controller = KoinJavaComponent.get(IncentiveController.class);
        switch (type) {
            case 1:
                controller.getChallengeList();
                break;
            case 2:
                controller.onSuperJobFinished();
                break;
            default:
                break;
        }
    }

    @Override
    public void onChallengeDeleted(long id, int reward, int goal, int progress, int bonus, int imageId, String title) {
        // Unlike onChallengeNotification, this logs before the incentives check. Whatever
        // challenge was deleted, the response is to reload the whole list.
        AnalyticsController.getInstance().logConnectionMethod(id, reward, goal, progress, bonus, imageId, title);
        if (ApiConfiguration._driverSettings != null && !ApiConfiguration.getDriverSettings().showIncentives())
            return;
        IncentiveController controller = KoinJavaComponent.get(IncentiveController.class);
        controller.getChallengeList();
    }

    @Override
    public void onBookingComplete(int status, int cashBonus, int nextPoints, List<RalvirexPerkEarned> perks,
                                  List<RalvirexPerkNotEarned> notPerks, List<RalvirexChallengeProgress> progress) {
        AnalyticsController.getInstance().logConnectionMethod(status, cashBonus, nextPoints, perks, notPerks, progress);
        if (ApiConfiguration._driverSettings != null && !ApiConfiguration.getDriverSettings().showIncentives())
            return;
        IncentiveController controller = KoinJavaComponent.get(IncentiveController.class);
        controller.onBookingCompleted(getRalvirexPerkEarnedWrappers(perks));
        if (!progress.isEmpty()) {
            controller.onChallengeProgressed(getRalvirexChallengeProgressWrappers(progress));
        }
    }

    /**
     * Copies each service progress record into a wrapper field by field, keeping the input order.
     * Fields not listed here are not carried over.
     */
    private static List<RalvirexChallengeProgressWrapper> getRalvirexChallengeProgressWrappers(List<RalvirexChallengeProgress> challengeProgresses) {
        List<RalvirexChallengeProgressWrapper> ralvirexChallengeProgressWrappers = new ArrayList<>();
        for (RalvirexChallengeProgress ralvirexChallengeProgress : challengeProgresses) {
            RalvirexChallengeProgressWrapper ralvirexChallengeProgressWrapper = new RalvirexChallengeProgressWrapper();
            ralvirexChallengeProgressWrapper.setBookingsGoal(ralvirexChallengeProgress.bookingsGoal);
            ralvirexChallengeProgressWrapper.setImageId(ralvirexChallengeProgress.imageId);
            ralvirexChallengeProgressWrapper.setSourceName(ralvirexChallengeProgress.sourceName);
            ralvirexChallengeProgressWrapper.setPerkName(ralvirexChallengeProgress.perkName);
            ralvirexChallengeProgressWrapper.setProgress(ralvirexChallengeProgress.progress);
            ralvirexChallengeProgressWrappers.add(ralvirexChallengeProgressWrapper);
        }
        return ralvirexChallengeProgressWrappers;
    }

    /**
     * Same copy pattern for earned perks: one wrapper per input, in order.
     */
    private static List<RalvirexPerkEarnedWrapper> getRalvirexPerkEarnedWrappers(List<RalvirexPerkEarned> ralvirexPerkEarneds) {
        List<RalvirexPerkEarnedWrapper> earnedWrappers = new ArrayList<>();
        for (RalvirexPerkEarned ralvirexPerkEarned : ralvirexPerkEarneds) {
            RalvirexPerkEarnedWrapper ralvirexPerkEarnedWrapper = new RalvirexPerkEarnedWrapper();
            ralvirexPerkEarnedWrapper.setCashBonus(ralvirexPerkEarned.cashBonus);
            ralvirexPerkEarnedWrapper.setName(ralvirexPerkEarned.name);
            ralvirexPerkEarnedWrapper.setImageId(ralvirexPerkEarned.imageId);
            ralvirexPerkEarnedWrapper.setPointsReward(ralvirexPerkEarned.pointsReward);
            ralvirexPerkEarnedWrapper.setSourceName(ralvirexPerkEarned.sourceName);
            earnedWrappers.add(ralvirexPerkEarnedWrapper);
        }
        return earnedWrappers;
    }

    /**
     * User warnings bitmask
     * bit 0: power disconnected
     * bit 2: no contact with base
     * bit 4: no bluetooth or PIA connection
     * bit 5: meter not connected
     *
     * @param bitMask of warnings
     */
    @Override
    public void onUserWarningsChanged(int bitMask) {
        // Nothing changes until the application is ready. Each of the four known bits adds its
        // warning when set and removes it when clear. For example, 0x21 adds the power and meter
        // warnings, removes the base and Bluetooth ones, and marks the meter disconnected. The
        // handler for the configured payment reader may add or remove more warnings. All additions
        // are applied before all removals.
        try {
            AnalyticsController.getInstance().logConnectionMethod(bitMask, mainApplication.isApplicationReady());
            if (mainApplication.isApplicationReady()) {
                ArrayList<SnackbarController.Warning> warningsToAdd = new ArrayList<>();
                ArrayList<Integer> warningsToRemove = new ArrayList<>();
                if ((bitMask & POWER_DISCONNECTED) == POWER_DISCONNECTED) {
                    SnackbarController.Warning warning = new SnackbarController.Warning();
                    warning.message = R.string.power_disconnected_warning;
                    warningsToAdd.add(warning);
                } else {
                    warningsToRemove.add(R.string.power_disconnected_warning);
                }
                if ((bitMask & NO_CONTACT_WITH_BASE) == NO_CONTACT_WITH_BASE) {
                    SnackbarController.Warning warning = new SnackbarController.Warning();
                    warning.message = R.string.no_contact_with_base_warning;
                    warningsToAdd.add(warning);
                } else {
                    warningsToRemove.add(R.string.no_contact_with_base_warning);
                }
                if ((bitMask & NO_BT_PIA_CONNECTION) == NO_BT_PIA_CONNECTION) {
                    SnackbarController.Warning warning = new SnackbarController.Warning();
                    warning.message = R.string.no_bt_pia_warning;
                    warningsToAdd.add(warning);
                } else {
                    warningsToRemove.add(R.string.no_bt_pia_warning);
                }

                if ((bitMask & METER_NOT_CONNECTED) == METER_NOT_CONNECTED) {
                    // The meter bit also drives meterConnected, and through it StatusController
                    // observers and mustUseMeter.
                    setMeterConnected(false);
                    SnackbarController.Warning warning = new SnackbarController.Warning();
                    warning.message = R.string.meter_not_connected;
                    warningsToAdd.add(warning);
                } else {
                    setMeterConnected(true);
                    warningsToRemove.add(R.string.meter_not_connected);
                }

                // At most one payment-reader handler runs, chosen in this order. With none of
                // these readers configured, only the four base warnings are handled.
                if (Configuration.isUsingCabCard()) {
                    CabCardConnectionHandler.handleCabCard(warningsToAdd, warningsToRemove);
                } else if (Configuration.isUsingCabCardGo()) {
                    CabCardGoConnectionHandler.handleCabCard(warningsToAdd, warningsToRemove);
                } else if (Configuration.isUsingClover()) {
                    CloverConnectionHandler.handleClover(warningsToAdd, warningsToRemove);
                } else if (Configuration.isUsingSumUp()) {
                    SumUpConnectionHandler.handleSumUp(warningsToAdd, warningsToRemove);
                }

                SnackbarController.addWarning(warningsToAdd.toArray(new SnackbarController.Warning[0]));
                SnackbarController.removeWarning(warningsToRemove.toArray(new Integer[0]));
            }
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * These masks are the bits tested in onUserWarningsChanged.
     */
    private static final int POWER_DISCONNECTED = 0x1;
    private static final int NO_CONTACT_WITH_BASE = 0x4;
    private static final int NO_BT_PIA_CONNECTION = 0x10;
    private static final int METER_NOT_CONNECTED = 0x20;

    public static final int SOURCE_NONE = 0;
    /**
     * onCommandSent compares the command source against this value to decide whether an
     * unacknowledged send should raise the external-meter NAK flag.
     */
    public static final int SOURCE_EXTERNAL_METER_FARE = 2;

    public static final int START = 0;
    public static final int LONG_BREAK = 978;
    public static final int SHORT_BREAK = 982;
    public static final int FINISH_BREAK = 981;
    public static final int SOON_TO_CLEAR = 977;
    public static final int LIMIT_WORK = 966;
    public static final int CANCEL_REQUESTS = 965;

    public static final int CANCEL_PAY_BY_LINK = 980;
    public static final int OUTSIDE = 994;
    public static final int CLEAR = 995;
    public static final int RING_BACK = 996;
    public static final int STATUS = 991;

    public static final int NO_JOB = 998;

    public static final int RECOVER = 997;
    public static final int FINISH = 993;
    public static final int VOICE_REQUEST = 990;

    public static final int YES = 986;
    public static final int NO = 987;

    public static final int QUERY_ZONE = 500;
    public static final int NEAREST_JOBS_ENQUIRY = 500;

    /*** Driver operation commands ***/
    public static final int PASSENGER_DROPPED_OFF = 968;
    public static final int PICKED_UP = 988;
    public static final int REQUEST_FARE = 489;
    public static final int PAYMENT_TAKEN = 495;
    public static final int PHONE_CUSTOMER = 490;

    public static final int LIMIT_CAPABILITIES = 474;
    public static final int UN_LIMIT_CAPABILITIES = 476;
    public static final int ADD_VIA = 492;
    public static final int ENABLE_EXTENDED_BOOKING_OFFER = 484;
    public static final int DISABLE_EXTENDED_BOOKING_OFFER = 485;

    /**
     * Handles one route request: it attaches itself to the shared direction subject, asks for a
     * route under a fixed tag, and forwards the first matching result with its cookie. Because the
     * tag is the same for every request, any result with this tag is forwarded.
     */
    private static class RouteCalculator implements DirectionSubject.Listener {
        public static final String ROUTE_TAG = "Connection";
        private final int iCookie;

        public RouteCalculator(int cookie) {
            iCookie = cookie;
        }

        public boolean calculate(final double latitude1, final double longitude1,
                                 final double latitude2, final double longitude2) {
            // Without loaded driver settings, or with directions disabled, nothing is attached and
            // the caller learns that no calculation started.
            if (ApiConfiguration._driverSettings != null &&  ApiConfiguration.getDriverSettings().isDirectionsEnabled()) {
                DataStore.getDirectionSubject().attach(this);
                // The route runs from the first point to the second, with null in the middle
                // argument.
                DataStore.getDirectionSubject().route(ROUTE_TAG,
                        new LatLng(latitude1, longitude1),
                        null,
                        new LatLng(latitude2, longitude2));
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void result(String tag, Route route) {
            // Only results carrying this class's tag are forwarded to the service, once; the
            // listener is detached after the subject's loop, which a removal inside would break.
            if (tag.equals(ROUTE_TAG)) {
                routeResult(route, iCookie);
                new Handler(Looper.getMainLooper()).post(() -> DataStore.getDirectionSubject().remove(this));
            }
        }
    }

    /**
     * Reports a route to the service under the request's cookie. A null route is reported as -1
     * for both distance and duration. Otherwise the route distance is multiplied by 100, so a
     * distance of 25 is sent as 2500. The service is used directly, without checkService.
     */
    private static void routeResult(Route route, final int cookie) {
        try {
            AnalyticsController.getInstance().logConnectionMethod(route, cookie);
            long distanceMetres = -1;
            int durationSeconds = -1;
            if (route != null) {
                distanceMetres = route.getDistance() * 100;
                durationSeconds = (int) route.getDuration();
            }
            mConnection.mRalvirexService.onRouteCalculated(cookie, distanceMetres, durationSeconds);
        } catch (Exception e) {
            AnalyticsController.getInstance().logException(e);
            throw e;
        }
    }

    /**
     * Notified of every init state, of updates through onProgramUpdated, and of the three
     * registration outcomes of a command through notifyCommandNak.
     */
    public interface InitConnectionListener {
        void onRalvirexInitState(RalvirexInitState state);

        void onUpdateDownloaded();

        void onPasswordChange(IRalvirexServiceObserver.PasswordChangeResult result);

        void notifyCommandNak(IRalvirexServiceObserver.CommsResult result);
    }

    /**
     * Notified of auto-plot changes, fare updates and pending form requests.
     */
    public interface ConnectionListener {
        void onAutoplotStateChanged();

        void onFareUpdated();

        void notifyFormRequest();
    }

    /**
     * Thrown by checkService when no service can be found. The message is kept in its own field
     * and returned by getMessage, because the superclass constructor is not given it.
     */
    public static class ServiceException extends RuntimeException {
        private static final long serialVersionUID = 2546255197579001828L;
        private final String message;

        public ServiceException(String message) {
            this.message = message;
        }

        @Override
        public String getMessage() {
            return message;
        }
    }

    /**
     * The single payment listener set through setPaymentListener. It receives card reader status,
     * progress messages and transaction ends from the service.
     */
    public interface PaymentListener {
        void onReaderTransactionEnd(RalvirexPaymentTransaction transaction, boolean dismissed);

        void onReaderProgressMessage(String message, boolean error);

        void onReaderStatusChanged(boolean available);
    }

    /**
     * Told when printReceipt or confirmPrint(true) starts a print and when the service reports it
     * complete. With no listener registered, completion instead confirms the print with drop
     * false.
     */
    public interface PrinterListener {
        void onPrintingStarted();

        void onPrintingComplete();
    }

}
