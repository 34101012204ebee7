/*
 * Acts as the Java-side peer of a managed .NET type, implementing IKmpService by handing each
 * interface call straight to a private native method whose body the Mono runtime supplies. The
 * static initializer builds a table that pairs each native method with its JNI signature and a
 * handler getter on an invoker type, then registers that table for this class. Class loading runs
 * that step before any instance exists or any forwarding call is made. The constructor creates or
 * binds the managed counterpart, and refList holds Java objects that the managed side asks to keep
 * reachable.
 */
package ixvelor;

public class KmpServiceBinder
	implements
		mono.android.IGCUserPeer,
		com.ralvirex.driverservice.IKmpService
{
	/**
	 * Holds one newline-terminated entry per native method, in four colon-separated parts: the
	 * native name, its JNI signature, the name of the handler getter, and the assembly-qualified
	 * invoker type. The trailing "" adds nothing, so the string ends with the newline of the last
	 * entry.
	 */
	public static final String __md_methods;
	// Registers the native handlers of this peer with the Mono runtime.
	static {
		// For example, "n_buildControlByte:(ZZ)B:..." declares a method taking two booleans (Z Z)
		// and returning a byte (B), which matches the native declaration of n_buildControlByte
		// further down. An entry whose name or signature disagrees with its native declaration
		// cannot be bound to it. Entries follow the same order as the methods below.
		__md_methods = 
			"n_isChosenDestinationNull:()Z:GetIsChosenDestinationNullHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_isMeterActive:()Z:GetIsMeterActiveHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_isMeterOn:()Z:GetIsMeterOnHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getJourneyWaitingStarted:()Z:GetGetJourneyWaitingStartedHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_isMeterDisabledByMessage:()Z:GetIsMeterDisabledByMessageHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setMeterDisabledByMessage:(Z)V:GetSetMeterDisabledByMessage_ZHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_isMeterStartedWhenPickedUp:()Z:GetIsMeterStartedWhenPickedUpHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setMeterStartedWhenPickedUp:(Z)V:GetSetMeterStartedWhenPickedUp_ZHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getServiceReady:()Z:GetGetServiceReadyHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getVersionString:()Ljava/lang/String;:GetGetVersionStringHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_ackReceived:(Z)V:GetAckReceived_ZHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_beginFareCalculation:()V:GetBeginFareCalculationHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_buildControlByte:(ZZ)B:GetBuildControlByte_ZZHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_checkExternalMeter:()Z:GetCheckExternalMeterHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_checkMessageIsRepeated:([B[B)Lcom/ralvirex/driverservice/MessageRepeatedResponse;:GetCheckMessageIsRepeated_arrayBarrayBHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_clearChosenDestination:()V:GetClearChosenDestinationHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_clearReceipt:()V:GetClearReceiptHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_createRankJob:()V:GetCreateRankJobHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_determineAutoplotState:([B)V:GetDetermineAutoplotState_arrayBHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_deviceSecurityFileUpdated:()V:GetDeviceSecurityFileUpdatedHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_endHireMeter:()V:GetEndHireMeterHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_endJourney:()V:GetEndJourneyHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_externalCreditCardDriverChanged:()V:GetExternalCreditCardDriverChangedHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getLocaleCodePage:(I)I:GetGetLocaleCodePage_IHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getOdometerDistance:()[B:GetGetOdometerDistanceHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getOdometerWaitingTime:()[B:GetGetOdometerWaitingTimeHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getZoneContainingPoint:(II)S:GetGetZoneContainingPoint_IIHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_getZoneName:(S)Ljava/lang/String;:GetGetZoneName_SHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_handleNotifications:([BII)V:GetHandleNotifications_arrayBIIHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_hireMeter:()V:GetHireMeterHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_initHardwarePanicButton:(I)V:GetInitHardwarePanicButton_IHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onBaseSystemDataReceived:()V:GetOnBaseSystemDataReceivedHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onMdtStatusChanged:()V:GetOnMdtStatusChangedHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onMessageAckOrNak:(IZI)V:GetOnMessageAckOrNak_IZIHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onMessageReceived:([B)V:GetOnMessageReceived_arrayBHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onNewPositionWithFix:(II)V:GetOnNewPositionWithFix_IIHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onPacketsReceived:([B)V:GetOnPacketsReceived_arrayBHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onRemoteHostChanged:()V:GetOnRemoteHostChangedHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onUpdateFinished:(ZI)V:GetOnUpdateFinished_ZIHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_onUserMessage:(Ljava/lang/String;II)V:GetOnUserMessage_Ljava_lang_String_IIHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_phoneCustomer:(B)V:GetPhoneCustomer_BHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_reTransmit:()V:GetReTransmitHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_recoverJobState:()V:GetRecoverJobStateHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_saveMdtIdOnLogin:(I)V:GetSaveMdtIdOnLogin_IHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_saveSoftwareVersionsAfterLogin:(III)V:GetSaveSoftwareVersionsAfterLogin_IIIHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_sendFare:()Z:GetSendFareHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_sendNextSignature:()V:GetSendNextSignatureHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_sendSignature:()Z:GetSendSignatureHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setActivationError:(Lcom/ralvirex/driverservice/RalvirexInitState;)V:GetSetActivationError_Lcom_ralvirex_driverservice_RalvirexInitState_Handler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setDeviceFingerprint:(Ljava/lang/String;Ljava/lang/String;[B)V:GetSetDeviceFingerprint_Ljava_lang_String_Ljava_lang_String_arrayBHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setDoingRingback:(Z)V:GetSetDoingRingback_ZHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setMeterEmulation:(Ljava/lang/Boolean;)V:GetSetMeterEmulation_Ljava_lang_Boolean_Handler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setObserver:(Lcom/ralvirex/driverservice/IKmpServiceObserver;)V:GetSetObserver_Lcom_ralvirex_driverservice_IKmpServiceObserver_Handler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setPayByLinkUrl:(Ljava/lang/String;)V:GetSetPayByLinkUrl_Ljava_lang_String_Handler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setSelectedZone:(S)V:GetSetSelectedZone_SHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_setViewingZones:(Z)V:GetSetViewingZones_ZHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_startJourneyDistance:()V:GetStartJourneyDistanceHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_startJourneyWaiting:()V:GetStartJourneyWaitingHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_updateConnectionList:()V:GetUpdateConnectionListHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_updateCurrentJobStage:([B)Z:GetUpdateCurrentJobStage_arrayBHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_updateDeviceSecurity:(Lcom/ralvirex/driverservice/DeviceSecurityHolder;)V:GetUpdateDeviceSecurity_Lcom_ralvirex_driverservice_DeviceSecurityHolder_Handler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_updateMeterSurge:(Z)V:GetUpdateMeterSurge_ZHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"n_updateUiSettingsFromParameters:()V:GetUpdateUiSettingsFromParametersHandler:Com.Ralvirex.Driverservice.IKmpServiceInvoker, AndroidJavaBinding\n" +
			"";
		// The managed type is named as "type, assembly", here the DriverService assembly. The
		// constructor uses the same string, so a rename has to change both places.
		mono.android.Runtime.register ("Com.Ralvirex.Driverservice.KmpServiceBinder, DriverService", KmpServiceBinder.class, __md_methods);
	}


	/**
	 * Callers create instances on the Java side, and the managed object that implements the
	 * natives is attached here rather than by the caller.
	 */
	public KmpServiceBinder ()
	{
		// Activation runs only when the runtime class is exactly KmpServiceBinder, so constructing
		// a Java subclass does not activate under this type's name. The empty signature string and
		// the empty argument array select a constructor with no parameters on the managed type.
		if (getClass () == KmpServiceBinder.class)
			mono.android.TypeManager.Activate ("Com.Ralvirex.Driverservice.KmpServiceBinder, DriverService", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Each public interface method below follows this shape. It passes its arguments unchanged to
	 * the matching n_ method and returns that method's result. No check or conversion happens on
	 * the Java side, so null arrays, strings or objects reach managed code just as the caller
	 * supplied them.
	 */
	public boolean isChosenDestinationNull ()
	{
		return n_isChosenDestinationNull ();
	}

	/**
	 * Has no Java body. Under standard JNI rules, calling it before registration has bound it
	 * throws UnsatisfiedLinkError.
	 */
	private native boolean n_isChosenDestinationNull ();


	public boolean isMeterActive ()
	{
		return n_isMeterActive ();
	}

	private native boolean n_isMeterActive ();


	public boolean isMeterOn ()
	{
		return n_isMeterOn ();
	}

	private native boolean n_isMeterOn ();


	public boolean getJourneyWaitingStarted ()
	{
		return n_getJourneyWaitingStarted ();
	}

	private native boolean n_getJourneyWaitingStarted ();


	/**
	 * Pairs with setMeterDisabledByMessage below. The class keeps no field for this flag, so the
	 * value read here is whatever the managed implementation returns.
	 */
	public boolean isMeterDisabledByMessage ()
	{
		return n_isMeterDisabledByMessage ();
	}

	private native boolean n_isMeterDisabledByMessage ();


	public void setMeterDisabledByMessage (boolean p0)
	{
		n_setMeterDisabledByMessage (p0);
	}

	private native void n_setMeterDisabledByMessage (boolean p0);


	/**
	 * Pairs with setMeterStartedWhenPickedUp. Like the pair above, the flag lives only behind the
	 * native calls.
	 */
	public boolean isMeterStartedWhenPickedUp ()
	{
		return n_isMeterStartedWhenPickedUp ();
	}

	private native boolean n_isMeterStartedWhenPickedUp ();


	public void setMeterStartedWhenPickedUp (boolean p0)
	{
		n_setMeterStartedWhenPickedUp (p0);
	}

	private native void n_setMeterStartedWhenPickedUp (boolean p0);


	public boolean getServiceReady ()
	{
		return n_getServiceReady ();
	}

	private native boolean n_getServiceReady ();


	/**
	 * The returned reference comes straight from the native call, and this method does nothing
	 * further with it.
	 */
	public java.lang.String getVersionString ()
	{
		return n_getVersionString ();
	}

	private native java.lang.String n_getVersionString ();


	public void ackReceived (boolean p0)
	{
		n_ackReceived (p0);
	}

	private native void n_ackReceived (boolean p0);


	public void beginFareCalculation ()
	{
		n_beginFareCalculation ();
	}

	private native void n_beginFareCalculation ();


	/**
	 * Takes two booleans and returns a single byte, matching the (ZZ)B entry in the registration
	 * table.
	 */
	public byte buildControlByte (boolean p0, boolean p1)
	{
		return n_buildControlByte (p0, p1);
	}

	private native byte n_buildControlByte (boolean p0, boolean p1);


	public boolean checkExternalMeter ()
	{
		return n_checkExternalMeter ();
	}

	private native boolean n_checkExternalMeter ();


	/**
	 * Passes both byte arrays through and returns a MessageRepeatedResponse object built on the
	 * managed side.
	 */
	public com.ralvirex.driverservice.MessageRepeatedResponse checkMessageIsRepeated (byte[] p0, byte[] p1)
	{
		return n_checkMessageIsRepeated (p0, p1);
	}

	private native com.ralvirex.driverservice.MessageRepeatedResponse n_checkMessageIsRepeated (byte[] p0, byte[] p1);


	public void clearChosenDestination ()
	{
		n_clearChosenDestination ();
	}

	private native void n_clearChosenDestination ();


	public void clearReceipt ()
	{
		n_clearReceipt ();
	}

	private native void n_clearReceipt ();


	public void createRankJob ()
	{
		n_createRankJob ();
	}

	private native void n_createRankJob ();


	/**
	 * The byte array is handed over as-is, and the method returns nothing.
	 */
	public void determineAutoplotState (byte[] p0)
	{
		n_determineAutoplotState (p0);
	}

	private native void n_determineAutoplotState (byte[] p0);


	public void deviceSecurityFileUpdated ()
	{
		n_deviceSecurityFileUpdated ();
	}

	private native void n_deviceSecurityFileUpdated ();


	public void endHireMeter ()
	{
		n_endHireMeter ();
	}

	private native void n_endHireMeter ();


	public void endJourney ()
	{
		n_endJourney ();
	}

	private native void n_endJourney ();


	public void externalCreditCardDriverChanged ()
	{
		n_externalCreditCardDriverChanged ();
	}

	private native void n_externalCreditCardDriverChanged ();


	public int getLocaleCodePage (int p0)
	{
		return n_getLocaleCodePage (p0);
	}

	private native int n_getLocaleCodePage (int p0);


	/**
	 * Returns a byte array from the native call rather than a number. Together with
	 * getOdometerWaitingTime, these are the two methods here whose result is an array.
	 */
	public byte[] getOdometerDistance ()
	{
		return n_getOdometerDistance ();
	}

	private native byte[] n_getOdometerDistance ();


	public byte[] getOdometerWaitingTime ()
	{
		return n_getOdometerWaitingTime ();
	}

	private native byte[] n_getOdometerWaitingTime ();


	/**
	 * Takes two ints and returns a short, the same type that getZoneName and setSelectedZone
	 * accept. A value from this method can therefore be passed to either of them without a cast.
	 */
	public short getZoneContainingPoint (int p0, int p1)
	{
		return n_getZoneContainingPoint (p0, p1);
	}

	private native short n_getZoneContainingPoint (int p0, int p1);


	public java.lang.String getZoneName (short p0)
	{
		return n_getZoneName (p0);
	}

	private native java.lang.String n_getZoneName (short p0);


	/**
	 * Forwards one byte array and two ints in the order given. Any relation between the ints and
	 * the array is left entirely to the managed side.
	 */
	public void handleNotifications (byte[] p0, int p1, int p2)
	{
		n_handleNotifications (p0, p1, p2);
	}

	private native void n_handleNotifications (byte[] p0, int p1, int p2);


	public void hireMeter ()
	{
		n_hireMeter ();
	}

	private native void n_hireMeter ();


	public void initHardwarePanicButton (int p0)
	{
		n_initHardwarePanicButton (p0);
	}

	private native void n_initHardwarePanicButton (int p0);


	public void onBaseSystemDataReceived ()
	{
		n_onBaseSystemDataReceived ();
	}

	private native void n_onBaseSystemDataReceived ();


	public void onMdtStatusChanged ()
	{
		n_onMdtStatusChanged ();
	}

	private native void n_onMdtStatusChanged ();


	/**
	 * The argument order is int, boolean, int, matching (IZI) in the table. Swapping the order
	 * here without changing that entry would break the binding.
	 */
	public void onMessageAckOrNak (int p0, boolean p1, int p2)
	{
		n_onMessageAckOrNak (p0, p1, p2);
	}

	private native void n_onMessageAckOrNak (int p0, boolean p1, int p2);


	public void onMessageReceived (byte[] p0)
	{
		n_onMessageReceived (p0);
	}

	private native void n_onMessageReceived (byte[] p0);


	/**
	 * Takes two ints and returns nothing, with the signature (II)V.
	 */
	public void onNewPositionWithFix (int p0, int p1)
	{
		n_onNewPositionWithFix (p0, p1);
	}

	private native void n_onNewPositionWithFix (int p0, int p1);


	public void onPacketsReceived (byte[] p0)
	{
		n_onPacketsReceived (p0);
	}

	private native void n_onPacketsReceived (byte[] p0);


	public void onRemoteHostChanged ()
	{
		n_onRemoteHostChanged ();
	}

	private native void n_onRemoteHostChanged ();


	/**
	 * The boolean comes first and the int second, matching (ZI)V.
	 */
	public void onUpdateFinished (boolean p0, int p1)
	{
		n_onUpdateFinished (p0, p1);
	}

	private native void n_onUpdateFinished (boolean p0, int p1);


	/**
	 * Forwards a String followed by two ints, with no handling on the Java side when the String is
	 * null.
	 */
	public void onUserMessage (java.lang.String p0, int p1, int p2)
	{
		n_onUserMessage (p0, p1, p2);
	}

	private native void n_onUserMessage (java.lang.String p0, int p1, int p2);


	/**
	 * The single argument is a primitive byte, B in the JNI signature.
	 */
	public void phoneCustomer (byte p0)
	{
		n_phoneCustomer (p0);
	}

	private native void n_phoneCustomer (byte p0);


	public void reTransmit ()
	{
		n_reTransmit ();
	}

	private native void n_reTransmit ();


	public void recoverJobState ()
	{
		n_recoverJobState ();
	}

	private native void n_recoverJobState ();


	public void saveMdtIdOnLogin (int p0)
	{
		n_saveMdtIdOnLogin (p0);
	}

	private native void n_saveMdtIdOnLogin (int p0);


	/**
	 * Takes three ints, in the order given by (III)V.
	 */
	public void saveSoftwareVersionsAfterLogin (int p0, int p1, int p2)
	{
		n_saveSoftwareVersionsAfterLogin (p0, p1, p2);
	}

	private native void n_saveSoftwareVersionsAfterLogin (int p0, int p1, int p2);


	/**
	 * Returns a boolean result from the native call, as sendSignature below also does.
	 */
	public boolean sendFare ()
	{
		return n_sendFare ();
	}

	private native boolean n_sendFare ();


	public void sendNextSignature ()
	{
		n_sendNextSignature ();
	}

	private native void n_sendNextSignature ();


	public boolean sendSignature ()
	{
		return n_sendSignature ();
	}

	private native boolean n_sendSignature ();


	/**
	 * The parameter type is a class from the driverservice package. Its full JNI name appears in
	 * the matching table entry and has to stay in step with it.
	 */
	public void setActivationError (com.ralvirex.driverservice.RalvirexInitState p0)
	{
		n_setActivationError (p0);
	}

	private native void n_setActivationError (com.ralvirex.driverservice.RalvirexInitState p0);


	/**
	 * Forwards two Strings and a byte array in that order, matching the
	 * (Ljava/lang/String;Ljava/lang/String;[B)V entry.
	 */
	public void setDeviceFingerprint (java.lang.String p0, java.lang.String p1, byte[] p2)
	{
		n_setDeviceFingerprint (p0, p1, p2);
	}

	private native void n_setDeviceFingerprint (java.lang.String p0, java.lang.String p1, byte[] p2);


	public void setDoingRingback (boolean p0)
	{
		n_setDoingRingback (p0);
	}

	private native void n_setDoingRingback (boolean p0);


	/**
	 * The parameter is the boxed java.lang.Boolean, not the primitive boolean the other setters
	 * use, so a Java caller may pass null. The table entry uses Ljava/lang/Boolean; to match.
	 */
	public void setMeterEmulation (java.lang.Boolean p0)
	{
		n_setMeterEmulation (p0);
	}

	private native void n_setMeterEmulation (java.lang.Boolean p0);


	/**
	 * The binder keeps no Java field for the observer and passes the reference straight to the
	 * native method.
	 */
	public void setObserver (com.ralvirex.driverservice.IKmpServiceObserver p0)
	{
		n_setObserver (p0);
	}

	private native void n_setObserver (com.ralvirex.driverservice.IKmpServiceObserver p0);


	public void setPayByLinkUrl (java.lang.String p0)
	{
		n_setPayByLinkUrl (p0);
	}

	private native void n_setPayByLinkUrl (java.lang.String p0);


	/**
	 * Accepts the same short type that getZoneContainingPoint returns.
	 */
	public void setSelectedZone (short p0)
	{
		n_setSelectedZone (p0);
	}

	private native void n_setSelectedZone (short p0);


	public void setViewingZones (boolean p0)
	{
		n_setViewingZones (p0);
	}

	private native void n_setViewingZones (boolean p0);


	public void startJourneyDistance ()
	{
		n_startJourneyDistance ();
	}

	private native void n_startJourneyDistance ();


	public void startJourneyWaiting ()
	{
		n_startJourneyWaiting ();
	}

	private native void n_startJourneyWaiting ();


	public void updateConnectionList ()
	{
		n_updateConnectionList ();
	}

	private native void n_updateConnectionList ();


	/**
	 * Takes a byte array and returns a boolean, with the signature ([B)Z.
	 */
	public boolean updateCurrentJobStage (byte[] p0)
	{
		return n_updateCurrentJobStage (p0);
	}

	private native boolean n_updateCurrentJobStage (byte[] p0);


	/**
	 * The DeviceSecurityHolder object is passed by reference to the native method, and this class
	 * neither reads nor stores it.
	 */
	public void updateDeviceSecurity (com.ralvirex.driverservice.DeviceSecurityHolder p0)
	{
		n_updateDeviceSecurity (p0);
	}

	private native void n_updateDeviceSecurity (com.ralvirex.driverservice.DeviceSecurityHolder p0);


	/**
	 * Takes one boolean and returns nothing.
	 */
	public void updateMeterSurge (boolean p0)
	{
		n_updateMeterSurge (p0);
	}

	private native void n_updateMeterSurge (boolean p0);


	public void updateUiSettingsFromParameters ()
	{
		n_updateUiSettingsFromParameters ();
	}

	private native void n_updateUiSettingsFromParameters ();

	/**
	 * Starts as null and is created only on the first add. It is a raw ArrayList, so it accepts
	 * any object, including duplicates and null.
	 */
	private java.util.ArrayList refList;
	/**
	 * IGCUserPeer declares this method. Each call appends obj to refList, so the list keeps a
	 * strong reference to it for as long as it stays there.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Creating the list lazily means a peer that never receives a reference allocates no list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Nothing checks for repeats, so adding the same object twice stores it twice. There is no
		// synchronization, so calls from several threads at once are not coordinated.
		refList.add (obj);
	}

	/**
	 * Drops every reference the list holds and makes those objects collectable unless something
	 * else still points to them.
	 */
	public void monodroidClearReferences ()
	{
		// The null check makes this a no-op before the first add, and clear keeps the list
		// allocated so later adds can reuse it.
		if (refList != null)
			refList.clear ();
	}
}
