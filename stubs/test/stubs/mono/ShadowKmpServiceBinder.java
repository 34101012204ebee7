/*
 * Stand-in for the managed side of the Java peer ixvelor.KmpServiceBinder (IKmpService of the Xamarin/Mono
 * "DriverService" assembly): a Robolectric shadow of its native n_* methods, registered in
 * src/test/resources/robolectric.properties, answering from the stand-in DriverService.
 */
package stubs.mono;

import com.ralvirex.driverservice.DeviceSecurityHolder;
import com.ralvirex.driverservice.IKmpServiceObserver;
import com.ralvirex.driverservice.MessageRepeatedResponse;
import com.ralvirex.driverservice.RalvirexInitState;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexOdometerState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

import ixvelor.KmpServiceBinder;

@Implements(value = KmpServiceBinder.class, isInAndroidSdk = false)
public class ShadowKmpServiceBinder {
    /** Header control bits of a data-channel packet (businesslogic.udp.packets.Packet.HeaderControlBits). */
    private static final int ACK = 0x01, AUTO_PLOT = 0x08, FORCE_CH_CH = 0x10;

    private static DriverService s() {
        return DriverService.get();
    }

    @Implementation protected boolean n_isChosenDestinationNull() { return s().chosenDestination == null; }

    @Implementation protected boolean n_isMeterActive() {
        return s().meter.State == RalvirexMeterState.Mode.HIRED || s().meter.State == RalvirexMeterState.Mode.STOPPED
                || s().meter.State == RalvirexMeterState.Mode.STOPPED_NO_MINIMUM;   // stopped, still holding the fare
    }

    @Implementation protected boolean n_isMeterOn() { return s().meter.State == RalvirexMeterState.Mode.HIRED; }
    @Implementation protected boolean n_getJourneyWaitingStarted() { return s().odometer.State == RalvirexOdometerState.STATE_WAITING; }
    @Implementation protected boolean n_isMeterDisabledByMessage() { return s().meterDisabledByMessage; }
    @Implementation protected void n_setMeterDisabledByMessage(boolean disabled) { s().meterDisabledByMessage = disabled; }
    @Implementation protected boolean n_isMeterStartedWhenPickedUp() { return s().meterStartedWhenPickedUp; }
    @Implementation protected void n_setMeterStartedWhenPickedUp(boolean started) { s().meterStartedWhenPickedUp = started; }
    @Implementation protected boolean n_getServiceReady() { return s().serviceReady(); }
    @Implementation protected String n_getVersionString() { return s().config.ServiceVersion; }
    @Implementation protected void n_ackReceived(boolean wireless) { s().acksReceived++; }
    @Implementation protected void n_beginFareCalculation() { s().fareCalculationStarted = true; }

    @Implementation protected byte n_buildControlByte(boolean isAck, boolean gpsAttached) {
        return (byte) (FORCE_CH_CH | (isAck ? ACK : 0) | (gpsAttached ? AUTO_PLOT : 0));
    }

    @Implementation protected boolean n_checkExternalMeter() { return s().externalMeter(); }

    @Implementation protected MessageRepeatedResponse n_checkMessageIsRepeated(byte[] message, byte[] detailedAck) {
        return s().checkMessageIsRepeated(message, detailedAck);
    }

    @Implementation protected void n_clearChosenDestination() { s().chosenDestination = null; }
    @Implementation protected void n_clearReceipt() { s().receipt.clear(); }

    @Implementation protected void n_createRankJob() {
        RalvirexJob job = new RalvirexJob();
        job.isRankJob = true;
        s().currentJob = job;
        s().history.add(job);
    }

    @Implementation protected void n_determineAutoplotState(byte[] packet) { s().received.add(packet); }
    @Implementation protected void n_deviceSecurityFileUpdated() { s().deviceSecurityFileUpdates++; }
    @Implementation protected void n_endHireMeter() { s().setMeterState(RalvirexMeterState.Mode.FOR_HIRE); }

    @Implementation protected void n_endJourney() {
        s().odometer = new RalvirexOdometerState(RalvirexOdometerState.STATE_OFF, 0, 0);
        s().currentJob = null;
    }

    @Implementation protected void n_externalCreditCardDriverChanged() { s().externalCardDriverChanges++; }
    @Implementation protected int n_getLocaleCodePage(int systemVersion) { return 1252; }
    @Implementation protected byte[] n_getOdometerDistance() { return s().odometerDistance(); }
    @Implementation protected byte[] n_getOdometerWaitingTime() { return s().odometerWaitingTime(); }
    @Implementation protected short n_getZoneContainingPoint(int lat, int lng) { return s().zoneContainingPoint(lat, lng); }
    @Implementation protected String n_getZoneName(short zoneId) { return s().zoneName(zoneId); }

    @Implementation protected void n_handleNotifications(byte[] data, int offset, int length) {
        s().received.add(Arrays.copyOfRange(data, offset, offset + length));
    }

    @Implementation protected void n_hireMeter() { s().setMeterState(RalvirexMeterState.Mode.HIRED); }
    @Implementation protected void n_initHardwarePanicButton(int keyCode) { s().panicKeyCode = keyCode; }
    @Implementation protected void n_onBaseSystemDataReceived() { s().baseSystemDataReceived = true; }

    @Implementation protected void n_onMdtStatusChanged() {
        if (s().kmpObserver != null) s().mdtStatus = s().kmpObserver.getMdtStatus();
    }

    @Implementation protected void n_onMessageAckOrNak(int source, boolean ack, int retryCount) {
        s().acksOrNaks.add(new int[]{source, ack ? 1 : 0, retryCount});
    }

    @Implementation protected void n_onMessageReceived(byte[] message) { s().received.add(message); }

    @Implementation protected void n_onNewPositionWithFix(int lat, int lng) {
        s().position = new int[]{lat, lng};
    }

    @Implementation protected void n_onPacketsReceived(byte[] packets) {
        s().received.add(packets);
        // LoggedOff (0x4A) from the base, after the 8-byte header: the driver is off shift
        if (packets.length > 8 && packets[8] == 0x4A && s().kmpObserver != null) s().kmpObserver.loggedOff();
    }
    @Implementation protected void n_onRemoteHostChanged() { s().remoteHostChanged(); }
    @Implementation protected void n_onUpdateFinished(boolean activation, int updateResult) { s().onUpdateFinished(activation, updateResult); }
    @Implementation protected void n_onUserMessage(String message, int flags, int mode) { s().userMessage(message, flags); }
    @Implementation protected void n_phoneCustomer(byte stage) { s().phoneRequests.add(stage); }
    @Implementation protected void n_reTransmit() { s().retransmits++; }
    @Implementation protected void n_recoverJobState() { s().jobStateRecovered = true; }
    @Implementation protected void n_saveMdtIdOnLogin(int mdtId) { s().mdtId = mdtId; }

    @Implementation protected void n_saveSoftwareVersionsAfterLogin(int software, int minimum, int store) {
        s().softwareVersions = new int[]{software, minimum, store};
    }

    @Implementation protected boolean n_sendFare() { return s().currentJob != null; }
    @Implementation protected void n_sendNextSignature() { s().signaturesSent++; }
    @Implementation protected boolean n_sendSignature() { return s().signature != null; }
    @Implementation protected void n_setActivationError(RalvirexInitState error) { s().activationError = error; }

    @Implementation protected void n_setDeviceFingerprint(String fingerprint1, String fingerprint2, byte[] deviceGuid) {
        s().deviceFingerprint = new String[]{fingerprint1, fingerprint2};
    }

    @Implementation protected void n_setDoingRingback(boolean ringback) { s().doingRingback = ringback; }
    @Implementation protected void n_setMeterEmulation(Boolean emulation) { s().meterEmulation = emulation; }
    @Implementation protected void n_setObserver(IKmpServiceObserver observer) { s().kmpObserver = observer; }
    @Implementation protected void n_setPayByLinkUrl(String url) { s().payByLinkUrl = url; }
    @Implementation protected void n_setSelectedZone(short zone) { s().selectedZone = zone; }
    @Implementation protected void n_setViewingZones(boolean viewing) { s().viewingZones = viewing; }

    @Implementation protected void n_startJourneyDistance() {
        s().odometer = new RalvirexOdometerState(RalvirexOdometerState.STATE_ACTIVE, s().odometer.Distance, s().odometer.WaitingTimeMinutes);
    }

    @Implementation protected void n_startJourneyWaiting() {
        s().odometer = new RalvirexOdometerState(RalvirexOdometerState.STATE_WAITING, s().odometer.Distance, s().odometer.WaitingTimeMinutes);
    }

    @Implementation protected void n_updateConnectionList() { s().remoteHostChanged(); }

    @Implementation protected boolean n_updateCurrentJobStage(byte[] completedStages) {
        s().completedJobStages = completedStages;
        return s().currentJob != null;
    }

    @Implementation protected void n_updateDeviceSecurity(DeviceSecurityHolder holder) { s().deviceSecurity = holder; }
    @Implementation protected void n_updateMeterSurge(boolean busy) { s().meterSurgeBusy = busy; }
    @Implementation protected void n_updateUiSettingsFromParameters() { s().updateUiSettings(); }
}
