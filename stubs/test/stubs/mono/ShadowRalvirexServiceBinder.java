/*
 * Stand-in for the managed side of the Java peer ixvelor.RalvirexServiceBinder (IRalvirexService of the
 * Xamarin/Mono "DriverService" assembly): a Robolectric shadow of its native n_* methods, registered in
 * src/test/resources/robolectric.properties, answering from the stand-in DriverService.
 */
package stubs.mono;

import com.ralvirex.driverservice.IKmpService;
import com.ralvirex.driverservice.IRalvirexService;
import com.ralvirex.driverservice.IRalvirexServiceObserver;
import com.ralvirex.driverservice.RalvirexBluetoothDevice;
import com.ralvirex.driverservice.RalvirexConfig;
import com.ralvirex.driverservice.RalvirexDestination;
import com.ralvirex.driverservice.RalvirexInitState;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexMeterTotals;
import com.ralvirex.driverservice.RalvirexOdometerState;
import com.ralvirex.driverservice.RalvirexPaymentTotals;
import com.ralvirex.driverservice.RalvirexPaymentTransaction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ixvelor.KmpServiceBinder;
import ixvelor.RalvirexServiceBinder;

/**
 * Robolectric shadow whose n_ methods answer for RalvirexServiceBinder from whatever
 * DriverService.get() returns. Most methods either call a DriverService method or read and write
 * its public fields directly. List getters return a new ArrayList copy, so callers cannot change
 * the service's own lists. The meter, odometer and shift totals objects are handed back as the
 * same instances the service holds. Calls that record input (PINs, fares, loyalty cards, routes,
 * addresses) append to DriverService lists, and those with a boolean result always return true.
 * The KMP binder is created on first request and kept for this shadow instance.
 */
@Implements(value = RalvirexServiceBinder.class, isInAndroidSdk = false)
@SuppressWarnings({"unchecked", "rawtypes"})
public class ShadowRalvirexServiceBinder {
    private KmpServiceBinder kmpService;

    private static DriverService s() {
        return DriverService.get();
    }

    @Implementation protected List n_getAvailableTariffNames() { return new ArrayList<>(s().tariffNames); }
    @Implementation protected RalvirexConfig n_GetConfig() { return s().getConfig(); }
    @Implementation protected List n_getConnectedBluetoothDevices() { return new ArrayList<>(s().bluetoothDevices); }
    @Implementation protected IRalvirexService.ExternalMeterState n_getExternalMeterState() { return s().externalMeterState; }
    @Implementation protected RalvirexMeterState n_getInternalMeterState() { return s().meter; }

    @Implementation protected boolean n_isMeterActive() {
        return s().meter.State == RalvirexMeterState.Mode.HIRED || s().meter.State == RalvirexMeterState.Mode.STOPPED
                || s().meter.State == RalvirexMeterState.Mode.STOPPED_NO_MINIMUM;   // stopped, still holding the fare
    }

    @Implementation protected boolean n_isPrinterAvailable() {
        for (RalvirexBluetoothDevice d : s().bluetoothDevices)
            if (d.DeviceType == RalvirexBluetoothDevice.Type.PRINTER) return true;
        return false;
    }

    @Implementation protected RalvirexOdometerState n_getJourneyDistance() { return s().odometer; }

    @Implementation protected IKmpService n_getKmpService() {
        if (kmpService == null) kmpService = new KmpServiceBinder();
        return kmpService;
    }

    @Implementation protected RalvirexPaymentTotals n_getPaymentTotals() { return s().paymentTotals(); }
    @Implementation protected List n_GetReceipt() { return new ArrayList<>(s().receipt); }
    @Implementation protected long n_getTotalManagedMemory() { return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory(); }
    @Implementation protected int n_getUserWarnings() { return s().userWarnings; }
    @Implementation protected void n_DisclaimerAccepted() { s().disclaimerAccepted(); }
    @Implementation protected RalvirexJob n_GetHistoryJob(int id) { return s().historyJob(id); }
    @Implementation protected RalvirexMeterTotals n_GetMeterTotals(boolean needReadings) { return s().shiftTotals; }

    @Implementation protected void n_MeterStartWaiting() {
        s().meter.Waiting = true;
        s().changeOdometer(IRalvirexService.OdometerCommand.START_WAITING);
    }

    @Implementation protected boolean n_RequestMeterTimetable() { return s().requestMeterTimetable(); }

    @Implementation protected void n_ResetShiftTotals() {
        RalvirexMeterTotals t = s().shiftTotals;
        t.NumberOfHirings = 0;
        t.Fares = t.Extras = t.HiredDistance = t.NotHiredDistance = 0;
    }

    @Implementation protected void n_SelectManualTariff() { s().meter.TariffName = ""; }

    @Implementation protected boolean n_SendLoginPin(String pin) {
        s().loginPins.add(pin);
        return true;
    }

    @Implementation protected boolean n_SetMeterState(RalvirexMeterState.Mode mode) { return s().setMeterState(mode); }
    @Implementation protected void n_abortPrinting() { s().printing = false; }
    @Implementation protected void n_abortTransaction(RalvirexPaymentTransaction tx) { s().abortTransaction(tx); }

    @Implementation protected boolean n_acceptOrRejectJob(byte jobId, IRalvirexService.AcceptOrReject answer) {
        return s().acceptOrRejectJob(jobId, answer);
    }

    @Implementation protected boolean n_beginTransaction(RalvirexPaymentTransaction tx) { return s().beginTransaction(tx); }

    @Implementation protected void n_buildReceipt(int distanceTenths, int waitingMinutes, int fare, int extras, int gratuity, boolean metered) {
        s().buildReceipt(distanceTenths, waitingMinutes, fare, extras, gratuity, metered);
    }

    @Implementation protected boolean n_canBeginTransaction() { return s().canBeginTransaction(); }
    @Implementation protected void n_changeOdometer(IRalvirexService.OdometerCommand command) { s().changeOdometer(command); }
    @Implementation protected void n_confirmPrint(boolean printAgain) {
        s().printing = false;
        if (printAgain) s().printReceipt();
    }
    @Implementation protected boolean n_connectBluetoothDevice(RalvirexBluetoothDevice device) { return s().connectBluetoothDevice(device); }

    @Implementation protected RalvirexPaymentTransaction n_createPaymentTransaction(int fare, String reference, boolean privateCard) {
        return s().createPaymentTransaction(fare, reference, privateCard);
    }

    @Implementation protected boolean n_disconnectBluetoothDevice(RalvirexBluetoothDevice.Type type) {
        return s().bluetoothDevices.removeIf(d -> d.DeviceType == type);
    }

    @Implementation protected boolean n_endTransaction(RalvirexPaymentTransaction tx) { return s().endTransaction(tx); }
    @Implementation protected short n_getZoneContainingPoint(int lat, int lng) { return s().zoneContainingPoint(lat, lng); }
    @Implementation protected String n_getZoneName(short zoneId) { return s().zoneName(zoneId); }
    @Implementation protected boolean n_haveReceipt() { return !s().receipt.isEmpty(); }
    @Implementation protected boolean n_initialisePayment() { return s().initialisePayment(); }

    @Implementation protected void n_onRouteCalculated(int callId, long distanceMetres, int durationSecs) {
        s().routes.add(new long[]{callId, distanceMetres, durationSecs});
    }

    @Implementation protected void n_printReceipt() { s().printReceipt(); }
    @Implementation protected boolean n_replaceChargingAreas(List areas, Date validFrom) { return s().replaceChargingAreas(areas, validFrom); }
    @Implementation protected boolean n_replaceZones(List zones, List polygons, short version) { return s().replaceZones(zones, polygons, version); }
    @Implementation protected void n_requestExternalMeterFare() { s().requestExternalMeterFare(); }
    @Implementation protected void n_restart() { s().restart(); }

    @Implementation protected boolean n_selectAddress(RalvirexDestination address, byte orderId) {
        s().addresses.add(address);
        s().commandSent();
        return true;
    }

    @Implementation protected boolean n_selectDestination(RalvirexDestination destination) {
        s().chosenDestination = destination;
        s().commandSent();
        return true;
    }

    @Implementation protected void n_selectTariffByName(String name) { s().selectTariff(name); }

    @Implementation protected void n_sendExternalMeterFare() { s().externalMeterState = IRalvirexService.ExternalMeterState.OFF; }

    @Implementation protected boolean n_sendFare(int amount, int extras, int gratuity, int tolls, int surcharge, int orderId, boolean doPay) {
        s().fares.add(new int[]{amount, extras, gratuity, tolls, surcharge, orderId, doPay ? 1 : 0});
        return true;
    }

    @Implementation protected boolean n_sendLoyaltyCard(String card, String pin) {
        s().loyaltyCards.add(new String[]{card, pin});
        return true;
    }

    @Implementation protected void n_setCardReaderConnected(boolean connected) { s().cardReaderConnected = connected; }
    @Implementation protected void n_setDriverVehicleInfo(String text) { s().driverVehicleInfo = text; }

    @Implementation protected void n_setMeterCompanionFare(int amount, int extras, int gratuity, int tolls, int surcharge) {
        s().meter.Fare = amount;
        s().meter.Extras = extras + tolls + surcharge;
        s().gratuity = gratuity;
    }

    @Implementation protected void n_setMeterCompanionState(boolean present, boolean passengerOnBoard) {
        s().meterCompanionPresent = present;
        s().externalMeterState = passengerOnBoard ? IRalvirexService.ExternalMeterState.ON : IRalvirexService.ExternalMeterState.OFF;
    }

    @Implementation protected void n_setMeterExtras(int extras, int tolls) {
        s().meter.Extras = extras;
        s().tolls = tolls;
    }

    @Implementation protected void n_setMeterGratuity(int gratuity) { s().gratuity = gratuity; }

    @Implementation protected RalvirexInitState n_setObserver(IRalvirexServiceObserver observer, String language) {
        return s().setObserver(observer, language);
    }

    @Implementation protected void n_setPowerSaving(boolean enable) { s().powerSaving = enable; }

    @Implementation protected void n_setReceiptTemplate(String name, byte[] template) {
        s().receiptTemplateName = name;
        s().receiptTemplate = template;
    }

    @Implementation protected void n_setRejectNonCodeBookings(boolean reject) { s().rejectNonCodeBookings = reject; }
    @Implementation protected void n_setShowLoggedOffMessages(boolean show) { s().showLoggedOffMessages = show; }

    @Implementation protected boolean n_setSignature(List signature) {
        s().signature = signature;
        return true;
    }

    @Implementation protected void n_setWebApiUnreachable(boolean unreachable) { s().webApiUnreachable = unreachable; }
    @Implementation protected byte[] n_signatureToBlob(List signature, String signer) { return s().signatureToBlob(signature, signer); }
}
