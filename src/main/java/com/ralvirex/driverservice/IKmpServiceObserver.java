/*
 * Callbacks an IKmpService implementation uses to reach its host: queries for vehicle, driver,
 * position and status data, requests to send commands, pings and UDP packets, and notices about
 * connectivity, payments, meter and zone changes. It is registered through
 * IKmpService.setObserver.
 */
package com.ralvirex.driverservice;

public interface IKmpServiceObserver {
	void applyDownloadedUpdates();
	void cancelStartWaiting();
	String getDriverCallSign();
	RalvirexDriverMessage[] getDriverMessages();
	boolean getLocationCacheEnabled();
	/**
	 * The MdtStatusHolder returned here is a plain mutable object with public fields.
	 */
	MdtStatusHolder getMdtStatus();
	boolean getPayByLinkAtEnd();
	int getPingInterval();
	String getPlateNumber();
	PlotPosition getPlotPosition();
	String getVatNumber();
	String getVehicleCallSign();
	boolean isFullStatusNeeded();
	boolean isPingDisabled();
	boolean isStartupReceived();
	boolean isVehicleMoving();
	void log(String message);
	void loggedOff();
	/**
	 * isOn is a boxed Boolean and may be null, while the other two parameters are primitives and
	 * always carry a value.
	 */
	void makeBusy(Boolean isOn, boolean controlByte, boolean messageNumber);
	void mdtUpdate(byte[] message, int electronicSerialNumber);
	boolean onCanDisconnect();
	void onConnectivityAvailable();
	void onExternalCardPaymentTaken(ExternalCardTransactionHolder pan);
	void onPanicButtonPressed();
	void onPaymentRequired(long totalWithGratuity);
	boolean recoverConnection();
	void saveDeviceSecurity(byte[] deviceId, boolean deviceNonce);
	void scheduleStartWaiting(int waitSeconds);
	boolean sendCommand(int command);
	boolean sendPickupCommand();
	void sendPingPacket();
	void sendUdpPacket(byte[] packet, int token);
	void setBaseUnreachable();
	void setOnBaseContact();
	void setOnConnectionEstablished();
	void setPayByLinkAtEnd(boolean payByLinkAtEnd);
	void setPingInterval(int pingInterval);
	void setRingbackDone();
	void setSelectDestination(byte selectDestination);
	void setWebApiUnreachable(boolean unreachable);
	void statusReceived(short connectionType, short autoplotFlag);
	void updateAutoPlottingState(boolean isAutoPlotOn);
	void updateMeterIndicator(boolean newValue);
	void OnZoneNotificationData(int mdtZoneId, int maxIndicator, byte[] max);
}
