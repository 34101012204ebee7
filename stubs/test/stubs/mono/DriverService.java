/*
 * Stand-in for the managed "DriverService" assembly that the Xamarin/Mono runtime runs behind the Java peers
 * com.ralvirex.driverservice.MainService, ixvelor.RalvirexServiceBinder and ixvelor.KmpServiceBinder.
 * Those peers' n_* native methods reach this class through the Robolectric shadows beside it
 * (ShadowMainService, ShadowRalvirexServiceBinder, ShadowKmpServiceBinder, registered in
 * src/test/resources/robolectric.properties).
 *
 * It keeps what the app tells it (observers, device security, zones, charging areas, tariff, meter and
 * odometer state, payment transactions, Bluetooth devices, receipt, answers to job offers) and answers from
 * it. It calls the app's IRalvirexServiceObserver / IKmpServiceObserver where the app's flow waits for the
 * service: init progress, the activation/logon result (onUpdateFinished), onApiHostChanged with the
 * addresses of the dispatch stand-in (from the device security the app saved, else the System properties
 * dispatch.host / dispatch.web.port / dispatch.udp.port that stubs.dispatch.DispatchServer.start() sets; data
 * addresses only once the app saved a completed activation, as the device's data channel opens then).
 * A run raises what the device would raise through the public methods under "events". Every callback is
 * posted to the main looper, as the service's callbacks arrive on the app's main thread; a Robolectric test
 * delivers them with shadowOf(getMainLooper()).idle().
 */
package stubs.mono;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import android.os.Looper;

import com.ralvirex.driverservice.DeviceSecurityHolder;
import com.ralvirex.driverservice.IKmpServiceObserver;
import com.ralvirex.driverservice.IRalvirexService;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.ralvirex.driverservice.IRalvirexUsbObserver;
import com.ralvirex.driverservice.IRalvirexUsbTransport;
import com.ralvirex.driverservice.MdtStatusHolder;
import com.ralvirex.driverservice.MessageRepeatedResponse;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.ralvirex.driverservice.RalvirexChargingArea;
import com.ralvirex.driverservice.RalvirexConfig;
import com.ralvirex.driverservice.RalvirexDestination;
import com.ralvirex.driverservice.RalvirexEndPoint;
import com.ralvirex.driverservice.RalvirexInitState;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexLocale;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexMeterTotals;
import com.ralvirex.driverservice.RalvirexOdometerState;
import com.ralvirex.driverservice.RalvirexPaymentTotals;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;
import com.ralvirex.driverservice.RalvirexSettings;
import com.ralvirex.driverservice.RalvirexSignatureVertex;
import com.ralvirex.driverservice.RalvirexStatus;
import com.ralvirex.driverservice.RalvirexZone;
import com.ralvirex.driverservice.RalvirexZonePolygon;
import com.ralvirex.driverservice.RalvirexZoneUpdate;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class DriverService {
    private static DriverService current;

    /** The running service (one per process, as on a device); made when MainService is first activated. */
    public static synchronized DriverService get() {
        if (current == null) current = new DriverService();
        return current;
    }

    static synchronized void reset() {
        current = null;
    }

    // ---- what the app told it ----
    public IRalvirexServiceObserver observer;
    public IKmpServiceObserver kmpObserver;
    public String language;
    public DeviceSecurityHolder deviceSecurity;
    public int mdtId;
    public int[] softwareVersions;
    public String driverVehicleInfo;
    public boolean disclaimerAccepted;
    public boolean powerSaving;
    public boolean webApiUnreachable;
    public boolean showLoggedOffMessages;
    public boolean rejectNonCodeBookings;
    public boolean cardReaderConnected;
    /** The service's own card reader (the reader types the app leaves to the service) is connected. */
    public boolean ownReader;
    public boolean viewingZones;
    public short selectedZone;
    public String payByLinkUrl;
    public Boolean meterEmulation;
    public boolean doingRingback;
    public boolean meterDisabledByMessage;
    public boolean meterStartedWhenPickedUp;
    public String[] deviceFingerprint;
    public RalvirexDestination chosenDestination;
    public final List<RalvirexDestination> addresses = new ArrayList<>();
    public final List<RalvirexZone> zones = new ArrayList<>();
    public final List<RalvirexZonePolygon> zonePolygons = new ArrayList<>();
    public short zoneListVersion;
    public final List<RalvirexChargingArea> chargingAreas = new ArrayList<>();
    public Date chargingAreasValidFrom = new Date(0);
    public final List<RalvirexBluetoothDevice> bluetoothDevices = new ArrayList<>();
    public String receiptTemplateName;
    public byte[] receiptTemplate;
    public final List<String> receipt = new ArrayList<>();
    /** The receipts the printer printed. */
    public final List<List<String>> printed = new ArrayList<>();
    public List<RalvirexSignatureVertex> signature;
    public final List<Object[]> jobAnswers = new ArrayList<>();
    public final List<String> loginPins = new ArrayList<>();
    public final List<String[]> loyaltyCards = new ArrayList<>();
    public final List<int[]> fares = new ArrayList<>();
    /** Data-channel traffic the app handed over (onPacketsReceived, onMessageReceived, notifications ...). */
    public final List<byte[]> received = new ArrayList<>();
    public final List<int[]> acksOrNaks = new ArrayList<>();
    public final List<long[]> routes = new ArrayList<>();
    public final List<Byte> phoneRequests = new ArrayList<>();
    public int acksReceived;
    public int retransmits;
    public int signaturesSent;
    public int deviceSecurityFileUpdates;
    public int externalCardDriverChanges;
    public int panicKeyCode;
    public int[] position;
    public byte[] completedJobStages;
    public MdtStatusHolder mdtStatus;
    public boolean baseSystemDataReceived;
    public boolean jobStateRecovered;
    public boolean fareCalculationStarted;
    public boolean meterSurgeBusy;
    public boolean meterCompanionPresent;
    public int gratuity;
    public int tolls;

    // ---- the service's own state ----
    public final RalvirexConfig config = new RalvirexConfig();
    public RalvirexInitState initState = RalvirexInitState.LOADING;
    public RalvirexInitState activationError;
    public boolean started;
    public boolean stopped;
    public RalvirexJob offeredJob;
    public RalvirexJob currentJob;
    public final List<RalvirexJob> history = new ArrayList<>();
    public final List<String> tariffNames = new ArrayList<>();
    /** The most extras (minor units) each tariff of the timetable allows, by name; none when absent. */
    public final Map<String, Integer> tariffMaxExtras = new HashMap<>();
    /** The timetable lets the driver start waiting time by hand. */
    public boolean manualWaiting;
    public final RalvirexMeterState meter = new RalvirexMeterState();
    public RalvirexOdometerState odometer = new RalvirexOdometerState(RalvirexOdometerState.STATE_OFF, 0, 0);
    public IRalvirexService.ExternalMeterState externalMeterState = IRalvirexService.ExternalMeterState.OFF;
    public final RalvirexMeterTotals shiftTotals = new RalvirexMeterTotals();
    /** The app's USB transport to an external meter on the phone's USB port, and what it logged. */
    public IRalvirexUsbTransport usbTransport;
    public final List<String> usbLog = new ArrayList<>();
    public RalvirexPaymentTransaction transaction;
    public int paymentFare;
    public int paymentGratuity;
    public boolean printing;
    public int userWarnings;
    private int transactionSequence;
    private final Set<String> seenJobMessages = new HashSet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private DriverService() {
        config.Locale = new RalvirexLocale();
        config.Locale.CountryCode = 44;
        config.Locale.UseMiles = true;
        config.Locale.CurrencySymbol = "£";
        config.Locale.CurrencyDecimalPlaces = 2;
        config.Settings = new RalvirexSettings();
        config.DriverMessages = new ArrayList<>();
        config.Meter = RalvirexConfig.MeterConnection.INTERNAL;
        config.BluetoothTypes = EnumSet.noneOf(RalvirexBluetoothDevice.Type.class);
        config.PaymentCardReader = RalvirexConfig.CardReaderType.NONE;
        config.AirportFilter = "";
        config.ServiceVersion = "1.0.0";
        UUID terminal = UUID.randomUUID();
        config.TerminalUniqueId = terminal.toString();
        config.TerminalUniqueIdBytes = terminal.toString().getBytes(StandardCharsets.US_ASCII);
        meter.State = RalvirexMeterState.Mode.FOR_HIRE;
        meter.TariffName = "";
    }

    private void post(Runnable r) {
        main.post(() -> {
            if (!stopped && observer != null) r.run();
        });
    }

    // ---- start-up and init state ----

    RalvirexInitState setObserver(IRalvirexServiceObserver observer, String language) {
        this.observer = observer;
        this.language = language;
        if (!started) {
            started = true;
            post(this::startUp);
        }
        return initState;
    }

    /**
     * STARTING, then NEED_ACTIVATION until a program is saved in the device security, else PROGRAM_VALID/READY.
     * An external meter the Bluetooth types leave out is on the USB port: the service asks the app for its USB
     * transport and checks the connection (the transport asks for the accessory's permission).
     */
    private void startUp() {
        if (usbMeter() && usbTransport == null) {
            usbTransport = observer.createUsbTransport(new IRalvirexUsbObserver() {
                @Override public void log(String message) { usbLog.add(message); }
                @Override public boolean onReceive(byte[] data, int length) { return true; }
            });
            usbTransport.checkConnection();
        }
        progress(RalvirexInitState.STARTING);
        progress(programValid() ? programState() : RalvirexInitState.NEED_ACTIVATION);
    }

    private boolean programValid() {
        return deviceSecurity != null && deviceSecurity.iCurrentProgramId != 0;
    }

    private RalvirexInitState programState() {
        return disclaimerAccepted ? RalvirexInitState.READY : RalvirexInitState.PROGRAM_VALID;
    }

    private void progress(RalvirexInitState state) {
        initState = state;
        if (observer != null) observer.OnInitProgress(state);
    }

    void restart() {
        initState = RalvirexInitState.LOADING;
        started = true;
        post(this::startUp);
    }

    void shutdown() {
        stopped = true;
    }

    void disclaimerAccepted() {
        disclaimerAccepted = true;
        if (initState == RalvirexInitState.PROGRAM_VALID) post(() -> progress(RalvirexInitState.READY));
    }

    boolean serviceReady() {
        return started && initState != RalvirexInitState.LOADING;
    }

    /** The result of an activation, logon or status check (UpdateResult: 0 failed, 1 no update, 2 restart). */
    void onUpdateFinished(boolean activation, int updateResult) {
        if (updateResult == 0) {
            if (activation || activationError != null) {
                RalvirexInitState error = activationError != null ? activationError : RalvirexInitState.ACTIVATION_DOWNLOAD_FAILED;
                activationError = null;
                post(() -> progress(error));
            }
            return;
        }
        // The software versions the registration service gave are reported (the service downloads no program here).
        if (softwareVersions != null) {
            int[] program = versions(0), minimum = versions(1), store = versions(2);
            post(() -> {
                if (observer != null) observer.OnUpdateFinished(false, program[0], program[1], program[2],
                        minimum[0], minimum[1], minimum[2], store[0], store[1], store[2]);
            });
        }
        if (updateResult == 2) {
            post(() -> progress(RalvirexInitState.RESTART_REQUIRED));
        } else if (programValid() && initState != RalvirexInitState.READY) {
            post(() -> progress(programState()));
        }
    }

    /** Major, minor and build of a saved software version, as packed by the registration service. */
    private int[] versions(int which) {
        return com.ralvirex.driverapp.businesslogic.utils.VersionUtility.INSTANCE.softwareVersionToComponents(softwareVersions[which]);
    }

    // ---- addresses ----

    public List<RalvirexEndPoint> webEndPoints() {
        if (deviceSecurity != null && deviceSecurity.iEndPointSettings.webApiEndPointsDictionary != null
                && deviceSecurity.iEndPointSettings.webApiEndPointsDictionary.length > 0)
            return endPoints(deviceSecurity.iEndPointSettings.webApiEndPointsDictionary);
        if (deviceSecurity != null && !deviceSecurity.iWebApiHost.isEmpty())
            return endPoints(new String[]{deviceSecurity.iWebApiHost + ":" + deviceSecurity.iWebApiPort});
        return propertyEndPoint("dispatch.web.port");
    }

    /** None until the app has saved a completed activation: the data channel is a link of an activated device. */
    public List<RalvirexEndPoint> dataEndPoints() {
        if (deviceSecurity == null || !deviceSecurity.iActivationComplete) return new ArrayList<>();
        if (deviceSecurity != null && deviceSecurity.iEndPointSettings.dataChannelEndPointsDictionary != null
                && deviceSecurity.iEndPointSettings.dataChannelEndPointsDictionary.length > 0)
            return endPoints(deviceSecurity.iEndPointSettings.dataChannelEndPointsDictionary);
        return propertyEndPoint("dispatch.udp.port");
    }

    private boolean webHttps() {
        return deviceSecurity != null && !deviceSecurity.iWebApiHost.isEmpty() && deviceSecurity.iWebApiHttps;
    }

    private static List<RalvirexEndPoint> endPoints(String[] hostPorts) {
        List<RalvirexEndPoint> list = new ArrayList<>();
        for (String hostPort : hostPorts) {
            int colon = hostPort.lastIndexOf(':');
            RalvirexEndPoint endPoint = new RalvirexEndPoint();
            endPoint.Host = hostPort.substring(0, colon);
            endPoint.Port = Integer.parseInt(hostPort.substring(colon + 1));
            list.add(endPoint);
        }
        return list;
    }

    private static List<RalvirexEndPoint> propertyEndPoint(String portProperty) {
        List<RalvirexEndPoint> list = new ArrayList<>();
        String port = System.getProperty(portProperty);
        if (port != null) {
            RalvirexEndPoint endPoint = new RalvirexEndPoint();
            endPoint.Host = System.getProperty("dispatch.host", "127.0.0.1");
            endPoint.Port = Integer.parseInt(port);
            list.add(endPoint);
        }
        return list;
    }

    void remoteHostChanged() {
        List<RalvirexEndPoint> web = webEndPoints();
        List<RalvirexEndPoint> data = dataEndPoints();
        boolean https = webHttps();
        post(() -> {
            if (observer != null) observer.onApiHostChanged(web, data, https);
        });
    }

    RalvirexConfig getConfig() {
        config.Zones = new ArrayList<>(zones);
        config.ZonePolygons = new ArrayList<>(zonePolygons);
        config.WebApiEndPoints = webEndPoints();
        config.DataChannelEndPoints = dataEndPoints();
        config.WebApiHttps = webHttps();
        config.ChargingAreasLastModified = chargingAreasValidFrom;
        config.MdtId = mdtId != 0 ? mdtId : deviceSecurity != null ? deviceSecurity.iCloudAppMdtId & 0xFFFF : 0;
        config.SystemId = deviceSecurity != null ? deviceSecurity.iSystemId & 0xFFFF : 0;
        if (deviceSecurity != null && deviceSecurity.iCountry != 0) config.Locale.CountryCode = deviceSecurity.iCountry;
        return config;
    }

    // ---- jobs ----

    boolean acceptOrRejectJob(byte sequenceNumber, IRalvirexService.AcceptOrReject answer) {
        jobAnswers.add(new Object[]{sequenceNumber, answer});
        RalvirexJob job = offeredJob;
        if (job == null || job.SequenceNumber != sequenceNumber) return false;
        offeredJob = null;
        if (answer == IRalvirexService.AcceptOrReject.ACCEPT) {
            currentJob = job;
            history.add(job);
        } else {
            post(() -> {
                observer.OnJobRejecting();
                observer.OnJobRejected(true);
            });
        }
        return true;
    }

    RalvirexJob historyJob(int bookingId) {
        for (RalvirexJob job : history)
            if (job.BookingID == bookingId) return job;
        return null;
    }

    MessageRepeatedResponse checkMessageIsRepeated(byte[] message, byte[] detailedAck) {
        MessageRepeatedResponse response = new MessageRepeatedResponse();
        response.ignoreJob = !seenJobMessages.add(Arrays.toString(message));
        if (detailedAck != null) response.detailedAck = detailedAck;
        return response;
    }

    /** The base acknowledges a command the app sent through the service (a stage's address, the destination). */
    void commandSent() {
        post(() -> observer.onCommandSent(IRalvirexServiceObserver.CommsResult.ACK, 0));
    }

    // ---- meter, odometer, receipt, payment ----

    boolean setMeterState(RalvirexMeterState.Mode mode) {
        if (config.Meter != RalvirexConfig.MeterConnection.INTERNAL) return false;
        if (mode == RalvirexMeterState.Mode.HIRED && meter.State != RalvirexMeterState.Mode.HIRED) {
            meter.Fare = 0;
            meter.Extras = 0;
            meter.Distance = 0;
            meter.WaitingTimeMinutes = 0;
            odometer = new RalvirexOdometerState(RalvirexOdometerState.STATE_ACTIVE, 0, 0);
        } else if (mode == RalvirexMeterState.Mode.FOR_HIRE && meter.State != RalvirexMeterState.Mode.FOR_HIRE) {
            shiftTotals.NumberOfHirings++;
            shiftTotals.Fares += meter.Fare;
            shiftTotals.Extras += meter.Extras;
            shiftTotals.HiredDistance += meter.Distance;
            odometer = new RalvirexOdometerState(RalvirexOdometerState.STATE_OFF, 0, 0);
        }
        meter.State = mode;
        post(() -> {
            observer.OnMeterDisplayChanged();
            observer.onCommandSent(IRalvirexServiceObserver.CommsResult.ACK, 0);   // the base acknowledges the meter's new state
        });
        return true;
    }

    void changeOdometer(IRalvirexService.OdometerCommand command) {
        int state = command == IRalvirexService.OdometerCommand.STOP ? RalvirexOdometerState.STATE_STOPPED
                : command == IRalvirexService.OdometerCommand.START_WAITING ? RalvirexOdometerState.STATE_WAITING
                : RalvirexOdometerState.STATE_ACTIVE;
        odometer = new RalvirexOdometerState(state, odometer.Distance, odometer.WaitingTimeMinutes);
        RalvirexOdometerState now = odometer;
        post(() -> observer.onJourneyDistanceChanged(now));
    }

    /** Distance in metres (the odometer keeps centimetres), big-endian int, then waiting minutes, big-endian short. */
    byte[] odometerDistance() {
        long d = odometer.Distance / 100;
        return new byte[]{(byte) (d >> 24), (byte) (d >> 16), (byte) (d >> 8), (byte) d};
    }

    byte[] odometerWaitingTime() {
        int w = odometer.WaitingTimeMinutes;
        return new byte[]{(byte) (w >> 8), (byte) w};
    }

    /** The receipt of the job's figures as Connection.buildReceipt passes them (distance in tenths of the unit). */
    void buildReceipt(int distanceTenths, int waitingMinutes, int fare, int extras, int gratuity, boolean metered) {
        receipt.clear();
        if (receiptTemplateName != null) receipt.add(receiptTemplateName);
        if (metered) receipt.add("Distance " + distanceTenths / 10 + "." + distanceTenths % 10 + " Waiting " + waitingMinutes + " min");
        receipt.add("Fare " + money(fare));
        if (extras != 0) receipt.add("Extras " + money(extras));
        if (gratuity != 0) receipt.add("Gratuity " + money(gratuity));
        receipt.add("Total " + money(fare + extras + gratuity));
        paymentFare = fare + extras;
        paymentGratuity = gratuity;
    }

    /**
     * Payment is allowed while a card reader is connected: onPaymentInitialised(allowed, error). The service's
     * own reader reports itself ready first (onPaymentStatusChanged).
     */
    boolean initialisePayment() {
        boolean allowed = cardReaderConnected || ownReader;
        post(() -> {
            if (ownReader) observer.onPaymentStatusChanged(true);
            observer.onPaymentInitialised(allowed, 0);
        });
        return allowed;
    }

    private String money(int minor) {
        int places = config.Locale.CurrencyDecimalPlaces;
        int div = (int) Math.pow(10, places);
        String fraction = places == 0 ? "" : String.format("." + "%0" + places + "d", Math.abs(minor % div));
        return config.Locale.CurrencySymbol + (minor / div) + fraction;
    }

    RalvirexPaymentTransaction createPaymentTransaction(int fare, String reference, boolean privateCard) {
        RalvirexPaymentTransaction tx = new RalvirexPaymentTransaction(++transactionSequence, privateCard, fare, 0);
        tx.paymentReference = reference;
        return tx;
    }

    boolean canBeginTransaction() {
        return (cardReaderConnected || ownReader) && transaction == null;
    }

    /** The service's own reader starts the transaction and asks for the card (a resource key the app looks up). */
    boolean beginTransaction(RalvirexPaymentTransaction tx) {
        if (!canBeginTransaction()) return false;
        transaction = tx;
        tx.Result = RalvirexPaymentTransaction.Status.INCOMPLETE;
        post(() -> {
            observer.onPaymentStatusChanged(true);
            if (ownReader) observer.onPaymentProgressMessage("ExternalCreditCardProgress.InsertCard", true);
        });
        return true;
    }

    boolean endTransaction(RalvirexPaymentTransaction tx) {
        if (transaction != tx) return false;
        transaction = null;
        post(() -> observer.onPaymentTransactionEnd(tx, tx.Result == RalvirexPaymentTransaction.Status.AUTHORISED));
        return true;
    }

    void abortTransaction(RalvirexPaymentTransaction tx) {
        if (transaction != tx) return;
        transaction = null;
        post(() -> observer.onPaymentTransactionEnd(tx, false));
    }

    RalvirexPaymentTotals paymentTotals() {
        return new RalvirexPaymentTotals(paymentFare, paymentGratuity);
    }

    boolean externalMeter() {
        return config.Meter == RalvirexConfig.MeterConnection.EXTERNAL_DEFAULT
                || config.Meter == RalvirexConfig.MeterConnection.EXTERNAL_DATA;
    }

    private boolean usbMeter() {
        return externalMeter() && !config.BluetoothTypes.contains(RalvirexBluetoothDevice.Type.METER);
    }

    /** A tariff of the timetable chosen: the meter takes it and the app gets its extras limit (OnMeterTariffChanged). */
    void selectTariff(String name) {
        if (!tariffNames.contains(name)) return;
        meter.TariffName = name;
        int maxExtras = tariffMaxExtras.getOrDefault(name, 0);
        boolean waiting = manualWaiting;
        post(() -> observer.OnMeterTariffChanged(name, maxExtras, waiting));
    }

    /** The internal or an external meter answers with its timetable (OnMeterTimetableChanged); no meter has none. */
    boolean requestMeterTimetable() {
        if (config.Meter == RalvirexConfig.MeterConnection.NONE) return false;
        post(() -> {
            observer.OnMeterTimetableChanged(true, false, false);
            observer.onCommandSent(IRalvirexServiceObserver.CommsResult.ACK, 0);   // the request was sent
        });
        return true;
    }

    void requestExternalMeterFare() {
        if (!externalMeter()) return;
        int fare = meter.Fare, extras = meter.Extras;
        externalMeterState = IRalvirexService.ExternalMeterState.OFF_PENDING;
        post(() -> observer.updateFareFromExternalMeter(fare, extras));
    }

    /** Connects a device the phone's Bluetooth adapter has paired (onBluetoothConnectionComplete(true)); any other fails. */
    boolean connectBluetoothDevice(RalvirexBluetoothDevice device) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        boolean paired = adapter != null && adapter.getBondedDevices().stream().anyMatch(d -> d.getAddress().equals(device.Address));
        if (paired) {
            bluetoothDevices.removeIf(d -> d.DeviceType == device.DeviceType);
            bluetoothDevices.add(device);
        }
        post(() -> observer.onBluetoothConnectionComplete(paired));
        return true;
    }

    /** Prints on a connected Bluetooth printer; without one nothing is printed. */
    void printReceipt() {
        for (RalvirexBluetoothDevice d : bluetoothDevices) {
            if (d.DeviceType == RalvirexBluetoothDevice.Type.PRINTER && !receipt.isEmpty()) {
                printing = true;
                List<String> copy = new ArrayList<>(receipt);
                post(() -> {
                    printing = false;
                    printed.add(copy);
                    observer.onPrintingComplete();
                });
                return;
            }
        }
    }

    /** The company settings from the system settings in the device security the app saved. */
    void updateUiSettings() {
        if (deviceSecurity == null) return;
        RalvirexSettings settings = config.Settings;
        settings.AdvancedBookingTime1 = (short) (deviceSecurity.systemSettings.iAdvancedBookingTime1 & 0xFF);
        settings.AdvancedBookingTime2 = (short) (deviceSecurity.systemSettings.iAdvancedBookingTime2 & 0xFF);
        settings.MessageDisplayTime = (deviceSecurity.systemSettings.iMessageDisplayTime & 0x3F) * 1000;   // seconds (low 6 bits), sent in ms
        settings.LocationMode = deviceSecurity.systemSettings.iLocation;
        settings.RejectJobIfNoCardReader = deviceSecurity.systemSettings.iRejectJobNoPIA;
        post(() -> observer.onSettingsChanged(false, settings));
    }

    // ---- zones ----

    boolean replaceZones(List<RalvirexZone> newZones, List<RalvirexZonePolygon> polygons, short version) {
        zones.clear();
        zones.addAll(newZones);
        zonePolygons.clear();
        zonePolygons.addAll(polygons);
        zoneListVersion = version;
        return true;
    }

    boolean replaceChargingAreas(List<RalvirexChargingArea> areas, Date validFrom) {
        chargingAreas.clear();
        chargingAreas.addAll(areas);
        chargingAreasValidFrom = validFrom;
        return true;
    }

    /** The zone whose polygon holds the point (milli-arc-seconds), by ray casting; 0 when none does. */
    short zoneContainingPoint(int lat, int lng) {
        for (RalvirexZonePolygon polygon : zonePolygons) {
            boolean inside = false;
            List<RalvirexZonePolygon.ZonePoint> p = polygon.Points;
            for (int i = 0, j = p.size() - 1; i < p.size(); j = i++) {
                if ((p.get(i).Latitude > lat) != (p.get(j).Latitude > lat)
                        && lng < (double) (p.get(j).Longitude - p.get(i).Longitude) * (lat - p.get(i).Latitude)
                        / (p.get(j).Latitude - p.get(i).Latitude) + p.get(i).Longitude)
                    inside = !inside;
            }
            if (inside) return polygon.ZoneId;
        }
        return 0;
    }

    String zoneName(short zoneId) {
        for (RalvirexZone zone : zones)
            if (zone.ZoneId == zoneId) return zone.Name;
        return "";
    }

    byte[] signatureToBlob(List<RalvirexSignatureVertex> vertices, String signer) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] name = signer == null ? new byte[0] : signer.getBytes(StandardCharsets.UTF_8);
        out.write(name.length);
        out.write(name, 0, name.length);
        for (RalvirexSignatureVertex v : vertices) {
            out.write(v.Draw ? 1 : 0);
            out.write(v.X >> 8);
            out.write(v.X);
            out.write(v.Y >> 8);
            out.write(v.Y);
        }
        return out.toByteArray();
    }

    // ---- events a run raises (what the device and the base would send) ----

    /** The base offers a job: OnJobReceived(job, secs). */
    public void offerJob(RalvirexJob job, int secondsToAnswer) {
        offeredJob = job;
        post(() -> observer.OnJobReceived(job, secondsToAnswer));
    }

    /** The base changes the current job. */
    public void modifyJob(RalvirexJob job, List<RalvirexJob.Info> changes, boolean showBypass) {
        currentJob = job;
        post(() -> observer.onJobModified(job, changes, showBypass));
    }

    /** A message from the office; flags are IRalvirexServiceObserver.MESSAGE_FLAG_*. */
    public void userMessage(String message, int flags) {
        post(() -> observer.OnUserMessage(message, flags));
    }

    /** A yes/no enquiry from the base. */
    public void userEnquiry(int sequenceNumber, int timeoutMillis, byte type, String text, String question) {
        post(() -> observer.onUserEnquiry(sequenceNumber, timeoutMillis, type, text, question));
    }

    public void cancelUserEnquiry(int sequenceNumber) {
        post(() -> observer.cancelUserEnquiry(sequenceNumber));
    }

    /** A pay-by-link URL for the current job. */
    public void payByLink(String url) {
        payByLinkUrl = url;
        post(() -> observer.onPayByLink(url));
    }

    /** The internal meter moves on: new fare, distance (centimetres, as the app reads them) and waiting time. */
    public void meterChanged(int fare, long distanceCentimetres, int waitingMinutes) {
        meter.Fare = fare;
        meter.Distance = distanceCentimetres;
        meter.WaitingTimeMinutes = waitingMinutes;
        odometer = new RalvirexOdometerState(odometer.State, distanceCentimetres, waitingMinutes);
        RalvirexOdometerState now = odometer;
        post(() -> {
            observer.OnMeterDisplayChanged();
            observer.onJourneyDistanceChanged(now);
        });
    }

    /** The version of the base's zone broadcasts: 3 where the base sends a page per capability. */
    public int zoneBroadcastVersion = 2;

    /**
     * The base's zone broadcast for one zone of the list the app gave the service (replaceZones): its
     * bookings and vehicles on page 0 (broadcast zoneBroadcastVersion). OnZoneUpdate brings every zone, each a new
     * object with the counts broadcast so far, as the service hands the app fresh copies.
     */
    public void zoneCounts(short zoneId, int bookings, int vehicles) {
        zoneCounts.put(zoneId, new byte[]{(byte) bookings, (byte) vehicles});
        List<RalvirexZone> update = new ArrayList<>();
        for (RalvirexZone zone : zones) {
            byte[] counts = zoneCounts.getOrDefault(zone.ZoneId, new byte[2]);
            RalvirexZone copy = new RalvirexZone();
            copy.Name = zone.Name;
            copy.ZoneId = zone.ZoneId;
            copy.Bookings = new byte[]{counts[0]};
            copy.Vehicles = new byte[]{counts[1]};
            update.add(copy);
        }
        RalvirexZoneUpdate notification = new RalvirexZoneUpdate();
        notification.Version = zoneBroadcastVersion;
        notification.Jobs = true;
        notification.Cars = true;
        post(() -> observer.OnZoneUpdate(update, notification));
    }

    private final java.util.Map<Short, byte[]> zoneCounts = new java.util.HashMap<>();

    /** A loyalty card swiped on the magnetic card reader. */
    public void cardSwiped(boolean success, String cardNumber) {
        post(() -> observer.onCardSwiped(success, cardNumber));
    }

    /**
     * A card on the service's own reader for the transaction begun: the reader reads it, then the service ends
     * the transaction with the bank's answer (onPaymentTransactionEnd, no longer started).
     */
    public void presentCard(String pan, boolean approved) {
        RalvirexPaymentTransaction tx = transaction;
        if (!ownReader || tx == null) return;
        transaction = null;
        tx.Result = approved ? RalvirexPaymentTransaction.Status.AUTHORISED : RalvirexPaymentTransaction.Status.NOT_AUTHORISED;
        tx.PartialPan = pan.substring(pan.length() - 4);
        tx.TransactionId = approved ? "TX" + tx.getSequenceNumber() : "";
        post(() -> {
            observer.onPaymentProgressMessage("ExternalCreditCardProgress.PleaseWait", true);
            observer.onPaymentTransactionEnd(tx, false);
        });
    }

    /** The driver's status as the base reports it. */
    public void status(RalvirexStatus status) {
        post(() -> observer.OnStatus(status));
    }
}
