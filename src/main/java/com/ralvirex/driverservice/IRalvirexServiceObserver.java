/*
 * Callbacks the driver service raises toward the app: job offers and changes, meter and fare
 * updates, payment and printing progress, connection and GPS state, zones, messages and locale.
 * Some calls ask the app for work and return a result, such as createUsbTransport,
 * formatPassengerMessage and requestRouteCalculation. It is registered through
 * IRalvirexService.setObserver.
 */
package com.ralvirex.driverservice;

import java.util.List;

public interface IRalvirexServiceObserver {
	/**
	 * Result passed to onCommandSent along with the job id.
	 */
	enum CommsResult {
		ACK,
		NAK,
		MDT_NOT_AUTHORISED,
		REGISTRATION_UNAVAILABLE,
		WRONG_SYSTEM,
		CANCEL
	}
	
	/**
	 * State passed to OnGprsStateChanged. CONNECTED_ON_GPRS and CONNECTED_TO_BASE are separate
	 * values, so being on GPRS does not by itself mean the base is reached.
	 */
	enum GprsConnectionState {
		OFF,
		INITIALISING,
		NO_SIM_DETECTED,
		CONNECTING,
		CONNECTED_ON_GPRS,
		CONNECTED_TO_BASE,
		CONNECTION_FAILED
	}

	enum PasswordChangeResult {
		SUCCESS,
		FAILED,
		INVALID_CREDENTIALS,
		WRONG_TERMINAL,
		BAD_PASSWORD,
		PASSWORD_IN_USE
	}

	/**
	 * Same states as the app's businesslogic.gps.models.GpsState.
	 */
	enum GpsState {
		UNKNOWN,
		ESTIMATED_FIX,
		SATELLITE_FIX
	}

	enum ZoneUpdate {
		Cars,
		Jobs,
		Advanced1,
		Advanced2;
	}

	
	/**
	 * Each flag below is a single distinct bit, so flags combine with bitwise OR and are tested
	 * with AND. For example URGENT | PASSENGER is 0x0002 | 0x0020 = 0x0022. NORMAL is zero, so it
	 * adds no bit and cannot be tested with AND.
	 */
	public static final int MESSAGE_FLAG_NORMAL		= 0x0000;
	public static final int MESSAGE_FLAG_STATUS		= 0x0001;
	public static final int MESSAGE_FLAG_URGENT		= 0x0002;
	public static final int MESSAGE_FLAG_GLOBAL		= 0x0004;
	public static final int MESSAGE_FLAG_NO_INDICATOR	= 0x0008;
	public static final int MESSAGE_FLAG_NO_TIMER		= 0x0010;
	public static final int MESSAGE_FLAG_PASSENGER		= 0x0020;
	public static final int MESSAGE_FLAG_CANCEL_JOB	= 0x0040;
	public static final int MESSAGE_FLAG_EMERGENCY	= 0x0080;
	
	/**
	 * This is bit 30, well above the 0x00FF range of the flags above, so it can share the same int
	 * without colliding. It also sits below the sign bit, so the value stays positive.
	 */
	public static final int MESSAGE_FLAG_SENT = 0x40000000;

	void cancelUserEnquiry(int id);
	/**
	 * The app builds the transport, and the service passes in the IRalvirexUsbObserver that the
	 * transport reports to.
	 */
	IRalvirexUsbTransport createUsbTransport(IRalvirexUsbObserver observer);
	String formatPassengerMessage(String address, int bitsPerPixel, int maxChars);
	void onApiHostChanged(List<RalvirexEndPoint> hosts, List<RalvirexEndPoint> hostsAlt, boolean allowNonSecure);
	void onAutoApproveDriverQuery(String queryId, List<String> options, String title, String text, byte length);
	void onBluetoothConnectionComplete(boolean isConnected);
	void onBookingComplete(int jobId, int gratuity, int surcharge, List<RalvirexPerkEarned> perks, List<RalvirexPerkNotEarned> perksNe, List<RalvirexChallengeProgress> challenges);
	void onBookingNotification(byte notificationType, long jobId);
	void onCardSwiped(boolean isValid, String pan);
	void onChallengeDeleted(long jobId, int gratuity, int surcharge, int fee, int tolls, int tip, String extraPaymentDescription);
	void onChallengeNotification(byte notificationType, long challengeId);
	void onCommandSending(int jobId);
	void onCommandSent(IRalvirexServiceObserver.CommsResult result, int jobId);
	void onFareUpdated(Integer fare, Integer status, boolean companionActive, boolean showProgress);
	void onFobOffer(int count, int jobId, long exitSurchargePence);
	void onJobModified(RalvirexJob job, List<RalvirexJob.Info> notifications, boolean showBypass);
	void onJourneyDistanceChanged(RalvirexOdometerState journeyDistance);	
	void OnJobRejected(boolean accepted);
	void OnJobRejecting();
	void onLocaleChanged(RalvirexLocale locale);
	void OnLoginPinRequest(int maxLength);
	void onMdtReject(byte warnings);
	void OnMeterDisplayChanged();
	void onMeterSSO(String total);	
	void OnMeterTariffChanged(String readings, int tolls, boolean gpsDistance);
	void OnMeterTimetableChanged(boolean isPrimary, boolean isNative, boolean jobSuspend);
	void onNotification(byte notificationType);
	void onPayByLink(String notificationType);
	void onPaymentInitialised(boolean autoPay, int totalWithGratuity);
	void onPaymentProgressMessage(String transaction, boolean keepOpen);
	void onPaymentStatusChanged(boolean isWaitingForCard);
	void onPaymentTransactionEnd(RalvirexPaymentTransaction transaction, boolean complete);
	void OnPreviewJobsReceived(List<RalvirexJobPreview> jobs);
	void onPrintingComplete();
	void onSettingsChanged(boolean okToOfferVoiceCall, RalvirexSettings keyboardLogoffTime);
	void onStartDenied(long trCharge, int errorCode);
	void OnStatus(RalvirexStatus connectionType);
	void onUserEnquiry(int id, int type, byte lat, String lng, String totalString);
	void OnUserMessage(String message, int diffPenceRate);
	void onUserWarningsChanged(int type);
	void onWallStatusUpdated(List<RalvirexWallStatus> batteryLevel);
	void onZoneDataDetail(RalvirexZoneDetail driverCount);
	void OnZoneUpdate(List<RalvirexZone> zones, RalvirexZoneUpdate zoneUpdate);
	/**
	 * callId comes back on IRalvirexService.onRouteCalculated, which lets the result be paired with
	 * this request.
	 */
	boolean requestRouteCalculation(double fromLat, double fromLng, double toLat, double toLng, int callId);
	void startVoiceCall(String version, int jobId);
	void updateFareFromExternalMeter(int baseFare, int baseGratuity);
	
	void OnAutoPlotStateChanged(boolean success);
	void OnDriverMessageUpdate(List<RalvirexDriverMessage> oldVersion, boolean total);
	void OnGprsStateChanged(GprsConnectionState connection);
	void OnInitProgress(RalvirexInitState newVersion);
	void OnJobReceived(RalvirexJob warnings, int rate);
	void OnUpdateFinished(boolean baseLat, int baseLng, int lastId, int lastSerial, int isSysRun, int nFlags, int rejectMask, int reason, int baseVersion, int direct);
}
