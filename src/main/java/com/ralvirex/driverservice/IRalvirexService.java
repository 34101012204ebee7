/*
 * Main service contract for the driver application: job acceptance, meter and tariff control,
 * odometer commands, fare and receipt handling, card payment transactions, Bluetooth devices, zone
 * and charging-area data, and login. IKmpService is reached from it through getKmpService. Events
 * flow back through the IRalvirexServiceObserver given to setObserver.
 */
package com.ralvirex.driverservice;

import java.util.Date;
import java.util.List;

public interface IRalvirexService {
	/**
	 * Returned by getExternalMeterState; OFF_PENDING is a separate value, so a test for OFF alone
	 * does not match it.
	 */
	enum ExternalMeterState {
		OFF,
		ON,
		OFF_PENDING
	}
	
	/**
	 * Passed to acceptOrRejectJob; the two reject values keep a driver rejection apart from one
	 * made by a timer.
	 */
	public enum AcceptOrReject {
		ACCEPT,
		MANUAL_REJECT,
		TIMER_REJECT
	}
	
	/**
	 * Argument to changeOdometer, so one method covers stopping, resuming and starting waiting
	 * time.
	 */
	public enum OdometerCommand {
		STOP,
		RESUME,
		START_WAITING
	}
	
	/**
	 * Takes a transaction from createPaymentTransaction, as do beginTransaction and
	 * endTransaction. canBeginTransaction can be checked before beginTransaction.
	 */
	void abortTransaction(RalvirexPaymentTransaction tx);
	
	boolean acceptOrRejectJob(byte jobId, AcceptOrReject acceptOrReject);

	void abortPrinting();
	boolean beginTransaction(RalvirexPaymentTransaction tx);
	boolean canBeginTransaction();
	/**
	 * Fare parts are separate ints in the order fare, extras, gratuity, tolls, surcharge. sendFare
	 * and setMeterCompanionFare use the same order, and sendFare adds orderId before doPay.
	 */
	void buildReceipt(int fare, int extras, int gratuity, int tolls, int surcharge, boolean doPay);
	void changeOdometer(OdometerCommand odometerCommand);
	void confirmPrint(boolean printOk);
	boolean connectBluetoothDevice(RalvirexBluetoothDevice device);
	RalvirexPaymentTransaction createPaymentTransaction(int id, String pan, boolean privateCard);
	boolean disconnectBluetoothDevice(RalvirexBluetoothDevice.Type type);
	boolean endTransaction(RalvirexPaymentTransaction tx);
	List<String> getAvailableTariffNames();
	List<RalvirexBluetoothDevice> getConnectedBluetoothDevices();
	ExternalMeterState getExternalMeterState();
	RalvirexMeterState getInternalMeterState();
	long getTotalManagedMemory();
	RalvirexMeterTotals GetMeterTotals(boolean needReadings);
	RalvirexJob GetHistoryJob(int id);
	List<String> GetReceipt();
	RalvirexConfig GetConfig();
	boolean isMeterActive();
	RalvirexOdometerState getJourneyDistance();
	IKmpService getKmpService();
	RalvirexPaymentTotals getPaymentTotals();
	void MeterStartWaiting();
	boolean isPrinterAvailable();
	short getZoneContainingPoint(int lat, int lng);
	String getZoneName(short mdtZoneId);
	int getUserWarnings();
	void DisclaimerAccepted();
	boolean haveReceipt();
	boolean initialisePayment();
	/**
	 * callId matches the callId passed to IRalvirexServiceObserver.requestRouteCalculation.
	 */
	void onRouteCalculated(int callId, long distanceMetres, int durationSecs);
	void printReceipt();
	boolean replaceChargingAreas(List<RalvirexChargingArea> chargingAreas, Date validFromExcl);
	boolean replaceZones(List<RalvirexZone> zones, List<RalvirexZonePolygon> points, short mdtZoneListVersion);
	void requestExternalMeterFare();
	boolean RequestMeterTimetable();
	void restart();
	void ResetShiftTotals();
	boolean selectAddress(RalvirexDestination address, byte orderId);
	boolean selectDestination(RalvirexDestination destination);
	void SelectManualTariff();
	void selectTariffByName(String name);
	boolean SendLoginPin(String pin);
	void sendExternalMeterFare();
	boolean sendFare(int amount, int extras, int gratuity, int tolls, int surcharge, int orderId, boolean doPay);
	boolean sendLoyaltyCard(String unchecked, String pin);
	void setCardReaderConnected(boolean connectionStatus);
	void setDriverVehicleInfo(String text);
	void setMeterCompanionFare(int amount, int extras, int gratuity, int tolls, int surcharge);
	void setMeterCompanionState(boolean success, boolean showProgress);
	void setMeterExtras(int extras, int tolls);
	void setMeterGratuity(int gratuity);
	RalvirexInitState setObserver(IRalvirexServiceObserver observer, String provideLegals);
	void setPowerSaving(boolean enable);
	void setReceiptTemplate(String name, byte[] receipt);
	void setRejectNonCodeBookings(boolean reject);
	void setShowLoggedOffMessages(boolean show);
	boolean SetMeterState(RalvirexMeterState.Mode mode);
	boolean setSignature(List<RalvirexSignatureVertex> signature);
	void setWebApiUnreachable(boolean isWebApiUnreachable);
	/**
	 * Converts signature vertices to bytes using a named code page; setSignature takes the same
	 * vertex list type.
	 */
	byte[] signatureToBlob(List<RalvirexSignatureVertex> signature, String codePage);
}
