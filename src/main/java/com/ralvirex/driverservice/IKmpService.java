/*
 * Declares the driver-side operations: meter and journey control, job stage tracking and recovery,
 * zone lookup, message acknowledgement and retransmission, fare and signature sending, and device
 * security updates. Most methods return void, so any outcome they produce can only reach the
 * caller through the IKmpServiceObserver callbacks. State such as the chosen destination, the
 * selected zone and the meter flags is set and read back through matching pairs, for example
 * setMeterDisabledByMessage and isMeterDisabledByMessage.
 */
package com.ralvirex.driverservice;

/**
 * Reached through IRalvirexService.getKmpService. Its callbacks go to the observer given in
 * setObserver.
 */
public interface IKmpService {
	void ackReceived(boolean ackIsWireless);
	void beginFareCalculation();
	byte buildControlByte(boolean isAck, boolean isWireless);
	boolean checkExternalMeter();
	/**
	 * The result's defaults are an empty detailedAck and ignoreJob false, so a response left
	 * untouched carries no acknowledgement bytes and does not ignore the job.
	 */
	MessageRepeatedResponse checkMessageIsRepeated(byte[] remainder, byte[] job);
	void clearChosenDestination();
	void clearReceipt();
	void createRankJob();
	void determineAutoplotState(byte[] recentPollPacket);
	void deviceSecurityFileUpdated();
	void endHireMeter();
	void endJourney();
	void externalCreditCardDriverChanged();
	boolean getJourneyWaitingStarted();
	int getLocaleCodePage(int systemVersion);
	byte[] getOdometerDistance();
	byte[] getOdometerWaitingTime();
	boolean getServiceReady();
	String getVersionString();
	/**
	 * Takes integer coordinates and yields a short zone id, the same type that getZoneName and
	 * setSelectedZone accept; IRalvirexService exposes both lookups with identical signatures.
	 */
	short getZoneContainingPoint(int lat, int lng);
	String getZoneName(short mdtZoneId);
	void handleNotifications(byte[] packet, int fromMdtId, int sysVersion);
	void hireMeter();
	void initHardwarePanicButton(int keyCode);
	boolean isChosenDestinationNull();
	boolean isMeterActive();
	boolean isMeterDisabledByMessage();
	boolean isMeterOn();
	boolean isMeterStartedWhenPickedUp();
	void onBaseSystemDataReceived();
	void onMdtStatusChanged();
	void onMessageAckOrNak(int msn, boolean isError, int electronicSerialNumber);
	void onMessageReceived(byte[] multiPacket);
	void onNewPositionWithFix(int debtorCommand, int messagePrefix);
	void onPacketsReceived(byte[] mac);
	void onRemoteHostChanged();
	void onUpdateFinished(boolean newSoftwareVersion, int newArchiveVersion);
	void onUserMessage(String fullMessage, int diffPenceRate, int exitClipASurcharge);
	void phoneCustomer(byte phoneType);
	void reTransmit();
	void recoverJobState();
	void saveMdtIdOnLogin(int mdtId);
	void saveSoftwareVersionsAfterLogin(int softwareVersion, int moduleTicketId, int handlingVersion);
	boolean sendFare();
	void sendNextSignature();
	boolean sendSignature();
	void setActivationError(RalvirexInitState errorMessage);
	void setDeviceFingerprint(String uuid, String deviceId, byte[] deviceNonce);
	void setDoingRingback(boolean ringback);
	void setMeterDisabledByMessage(boolean meterDisabledByMessage);
	/**
	 * Takes a boxed Boolean, so unlike the other setters here it can be passed null.
	 */
	void setMeterEmulation(Boolean meterEmulation);
	void setMeterStartedWhenPickedUp(boolean meterStartedWhenPickedUp);
	void setObserver(IKmpServiceObserver observer);
	void setPayByLinkUrl(String payByLinkUrl);
	void setSelectedZone(short mdtZoneId);
	void setViewingZones(boolean viewingZones);
	void startJourneyDistance();
	void startJourneyWaiting();
	void updateConnectionList();
	boolean updateCurrentJobStage(byte[] pickedUp);
	void updateDeviceSecurity(DeviceSecurityHolder holder);
	void updateMeterSurge(boolean meterOn);
	void updateUiSettingsFromParameters();
}
