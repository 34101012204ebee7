/*
 * Loading this class runs a static block that hands the Mono runtime a text table describing every
 * private native method. The runtime links those natives to handlers of a managed type.
 * Constructing an instance of exactly this class asks the runtime to create the matching managed
 * object. After that, each public interface method is a one-line relay to its native twin, with
 * arguments and results passed straight through. Apart from that, the only Java-side state is a
 * lazily created list that keeps Java objects reachable for as long as this object is.
 */
package ixvelor;

/**
 * Java-side peer of a managed .NET object. Every IRalvirexService call made on this object goes
 * through a private native method to the managed implementation, so this class holds no service
 * state of its own apart from the reference list at the bottom.
 */
public class RalvirexServiceBinder
	implements
		mono.android.IGCUserPeer,
com.ralvirex.driverservice.IRalvirexService
{
	/**
	 * Holds one newline-terminated entry per native method, and each entry has four
	 * colon-separated fields: the native method name, its JNI type signature, the name of the
	 * handler getter on the managed side, and the assembly-qualified invoker type that supplies
	 * that getter. For example, the n_getZoneContainingPoint entry carries (II)S, meaning two int
	 * parameters and a short result, which matches its private declaration further down. The name
	 * and signature in each entry must match the Java declaration exactly. A native left out of
	 * the table stays unlinked, and calling it throws UnsatisfiedLinkError, the standard JNI
	 * outcome.
	 */
	public static final String __md_methods;
	static {
		// The table is built by string concatenation inside the static block, so the final field
		// is assigned once, before the register call below reads it. Every entry already ends in a
		// newline, so the closing empty string only terminates the concatenation.
		__md_methods = 
			"n_getAvailableTariffNames:()Ljava/util/List;:GetGetAvailableTariffNamesHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_GetConfig:()Lcom/ralvirex/driverservice/RalvirexConfig;:GetGetConfigHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getConnectedBluetoothDevices:()Ljava/util/List;:GetGetConnectedBluetoothDevicesHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getExternalMeterState:()Lcom/ralvirex/driverservice/IRalvirexService$ExternalMeterState;:GetGetExternalMeterStateHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getInternalMeterState:()Lcom/ralvirex/driverservice/RalvirexMeterState;:GetGetInternalMeterStateHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_isMeterActive:()Z:GetIsMeterActiveHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_isPrinterAvailable:()Z:GetIsPrinterAvailableHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getJourneyDistance:()Lcom/ralvirex/driverservice/RalvirexOdometerState;:GetGetJourneyDistanceHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getKmpService:()Lcom/ralvirex/driverservice/IKmpService;:GetGetKmpServiceHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getPaymentTotals:()Lcom/ralvirex/driverservice/RalvirexPaymentTotals;:GetGetPaymentTotalsHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_GetReceipt:()Ljava/util/List;:GetGetReceiptHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getTotalManagedMemory:()J:GetGetTotalManagedMemoryHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getUserWarnings:()I:GetGetUserWarningsHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_DisclaimerAccepted:()V:GetDisclaimerAcceptedHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_GetHistoryJob:(I)Lcom/ralvirex/driverservice/RalvirexJob;:GetGetHistoryJob_IHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_GetMeterTotals:(Z)Lcom/ralvirex/driverservice/RalvirexMeterTotals;:GetGetMeterTotals_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_MeterStartWaiting:()V:GetMeterStartWaitingHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_RequestMeterTimetable:()Z:GetRequestMeterTimetableHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_ResetShiftTotals:()V:GetResetShiftTotalsHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_SelectManualTariff:()V:GetSelectManualTariffHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_SendLoginPin:(Ljava/lang/String;)Z:GetSendLoginPin_Ljava_lang_String_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_SetMeterState:(Lcom/ralvirex/driverservice/RalvirexMeterState$Mode;)Z:GetSetMeterState_Lcom_ralvirex_driverservice_RalvirexMeterState_Mode_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_abortPrinting:()V:GetAbortPrintingHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_abortTransaction:(Lcom/ralvirex/driverservice/RalvirexPaymentTransaction;)V:GetAbortTransaction_Lcom_ralvirex_driverservice_RalvirexPaymentTransaction_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_acceptOrRejectJob:(BLcom/ralvirex/driverservice/IRalvirexService$AcceptOrReject;)Z:GetAcceptOrRejectJob_BLcom_ralvirex_driverservice_IRalvirexService_AcceptOrReject_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_beginTransaction:(Lcom/ralvirex/driverservice/RalvirexPaymentTransaction;)Z:GetBeginTransaction_Lcom_ralvirex_driverservice_RalvirexPaymentTransaction_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_buildReceipt:(IIIIIZ)V:GetBuildReceipt_IIIIIZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_canBeginTransaction:()Z:GetCanBeginTransactionHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_changeOdometer:(Lcom/ralvirex/driverservice/IRalvirexService$OdometerCommand;)V:GetChangeOdometer_Lcom_ralvirex_driverservice_IRalvirexService_OdometerCommand_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_confirmPrint:(Z)V:GetConfirmPrint_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_connectBluetoothDevice:(Lcom/ralvirex/driverservice/RalvirexBluetoothDevice;)Z:GetConnectBluetoothDevice_Lcom_ralvirex_driverservice_RalvirexBluetoothDevice_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_createPaymentTransaction:(ILjava/lang/String;Z)Lcom/ralvirex/driverservice/RalvirexPaymentTransaction;:GetCreatePaymentTransaction_ILjava_lang_String_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_disconnectBluetoothDevice:(Lcom/ralvirex/driverservice/RalvirexBluetoothDevice$Type;)Z:GetDisconnectBluetoothDevice_Lcom_ralvirex_driverservice_RalvirexBluetoothDevice_Type_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_endTransaction:(Lcom/ralvirex/driverservice/RalvirexPaymentTransaction;)Z:GetEndTransaction_Lcom_ralvirex_driverservice_RalvirexPaymentTransaction_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getZoneContainingPoint:(II)S:GetGetZoneContainingPoint_IIHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_getZoneName:(S)Ljava/lang/String;:GetGetZoneName_SHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_haveReceipt:()Z:GetHaveReceiptHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_initialisePayment:()Z:GetInitialisePaymentHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_onRouteCalculated:(IJI)V:GetOnRouteCalculated_IJIHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_printReceipt:()V:GetPrintReceiptHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_replaceChargingAreas:(Ljava/util/List;Ljava/util/Date;)Z:GetReplaceChargingAreas_Ljava_util_List_Ljava_util_Date_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_replaceZones:(Ljava/util/List;Ljava/util/List;S)Z:GetReplaceZones_Ljava_util_List_Ljava_util_List_SHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_requestExternalMeterFare:()V:GetRequestExternalMeterFareHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_restart:()V:GetRestartHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_selectAddress:(Lcom/ralvirex/driverservice/RalvirexDestination;B)Z:GetSelectAddress_Lcom_ralvirex_driverservice_RalvirexDestination_BHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_selectDestination:(Lcom/ralvirex/driverservice/RalvirexDestination;)Z:GetSelectDestination_Lcom_ralvirex_driverservice_RalvirexDestination_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_selectTariffByName:(Ljava/lang/String;)V:GetSelectTariffByName_Ljava_lang_String_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_sendExternalMeterFare:()V:GetSendExternalMeterFareHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_sendFare:(IIIIIIZ)Z:GetSendFare_IIIIIIZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_sendLoyaltyCard:(Ljava/lang/String;Ljava/lang/String;)Z:GetSendLoyaltyCard_Ljava_lang_String_Ljava_lang_String_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setCardReaderConnected:(Z)V:GetSetCardReaderConnected_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setDriverVehicleInfo:(Ljava/lang/String;)V:GetSetDriverVehicleInfo_Ljava_lang_String_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setMeterCompanionFare:(IIIII)V:GetSetMeterCompanionFare_IIIIIHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setMeterCompanionState:(ZZ)V:GetSetMeterCompanionState_ZZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setMeterExtras:(II)V:GetSetMeterExtras_IIHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setMeterGratuity:(I)V:GetSetMeterGratuity_IHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setObserver:(Lcom/ralvirex/driverservice/IRalvirexServiceObserver;Ljava/lang/String;)Lcom/ralvirex/driverservice/RalvirexInitState;:GetSetObserver_Lcom_ralvirex_driverservice_IRalvirexServiceObserver_Ljava_lang_String_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setPowerSaving:(Z)V:GetSetPowerSaving_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setReceiptTemplate:(Ljava/lang/String;[B)V:GetSetReceiptTemplate_Ljava_lang_String_arrayBHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setRejectNonCodeBookings:(Z)V:GetSetRejectNonCodeBookings_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setShowLoggedOffMessages:(Z)V:GetSetShowLoggedOffMessages_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setSignature:(Ljava/util/List;)Z:GetSetSignature_Ljava_util_List_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_setWebApiUnreachable:(Z)V:GetSetWebApiUnreachable_ZHandler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"n_signatureToBlob:(Ljava/util/List;Ljava/lang/String;)[B:GetSignatureToBlob_Ljava_util_List_Ljava_lang_String_Handler:Com.Ralvirex.Driverservice.IRalvirexServiceInvoker, AndroidJavaBinding\n" +
			"";
		// Runs once, during class initialisation and before any constructor or wrapper can
		// execute, so the natives are linked by the time they are first called. The first argument
		// names the managed type and its assembly, the second is the Java class being bound, and
		// the third is the table above.
		mono.android.Runtime.register ("Com.Ralvirex.Driverservice.RalvirexServiceBinder, DriverService", RalvirexServiceBinder.class, __md_methods);
	}


	/**
	 * This no-argument constructor is the only one the class declares.
	 */
	public RalvirexServiceBinder ()
	{
		super ();
		// The test is true only when the object is exactly this class. Constructing a Java
		// subclass therefore skips this activation and leaves it to the subclass's own code. The
		// empty string and empty argument array describe a call to the managed type's
		// parameterless constructor, which matches this Java constructor taking no arguments.
		if (getClass () == RalvirexServiceBinder.class)
			mono.android.TypeManager.Activate ("Com.Ralvirex.Driverservice.RalvirexServiceBinder, DriverService", "", this, new java.lang.Object[] {  });
	}


	/**
	 * Every public method from here down to signatureToBlob has the same shape. It passes its
	 * arguments unchanged to the n_ native of the same name and returns what that native returns.
	 * Any value, null result or thrown exception therefore comes from the native call, because no
	 * checking happens on the Java side.
	 */
	public java.util.List getAvailableTariffNames ()
	{
		return n_getAvailableTariffNames ();
	}

	/**
	 * Private, so only the wrapper above reaches it. It is linked through the table entry whose
	 * signature is ()Ljava/util/List;. The list is a raw type, so its element type is not checked
	 * at this boundary.
	 */
	private native java.util.List n_getAvailableTariffNames ();


	/**
	 * The capitalised name is used as it stands, and the table entry spells n_GetConfig
	 * identically. Renaming the method here or in the table without the other leaves the native
	 * unlinked.
	 */
	public com.ralvirex.driverservice.RalvirexConfig GetConfig ()
	{
		return n_GetConfig ();
	}

	private native com.ralvirex.driverservice.RalvirexConfig n_GetConfig ();


	/**
	 * Returns a raw List with unchecked element types, just like getAvailableTariffNames.
	 */
	public java.util.List getConnectedBluetoothDevices ()
	{
		return n_getConnectedBluetoothDevices ();
	}

	private native java.util.List n_getConnectedBluetoothDevices ();


	/**
	 * The return type is a nested type of IRalvirexService, which appears in the table signature
	 * with a $ separator, as IRalvirexService$ExternalMeterState.
	 */
	public com.ralvirex.driverservice.IRalvirexService.ExternalMeterState getExternalMeterState ()
	{
		return n_getExternalMeterState ();
	}

	private native com.ralvirex.driverservice.IRalvirexService.ExternalMeterState n_getExternalMeterState ();


	public com.ralvirex.driverservice.RalvirexMeterState getInternalMeterState ()
	{
		return n_getInternalMeterState ();
	}

	private native com.ralvirex.driverservice.RalvirexMeterState n_getInternalMeterState ();


	public boolean isMeterActive ()
	{
		return n_isMeterActive ();
	}

	private native boolean n_isMeterActive ();


	public boolean isPrinterAvailable ()
	{
		return n_isPrinterAvailable ();
	}

	private native boolean n_isPrinterAvailable ();


	public com.ralvirex.driverservice.RalvirexOdometerState getJourneyDistance ()
	{
		return n_getJourneyDistance ();
	}

	private native com.ralvirex.driverservice.RalvirexOdometerState n_getJourneyDistance ();


	public com.ralvirex.driverservice.IKmpService getKmpService ()
	{
		return n_getKmpService ();
	}

	private native com.ralvirex.driverservice.IKmpService n_getKmpService ();


	public com.ralvirex.driverservice.RalvirexPaymentTotals getPaymentTotals ()
	{
		return n_getPaymentTotals ();
	}

	private native com.ralvirex.driverservice.RalvirexPaymentTotals n_getPaymentTotals ();


	/**
	 * Same raw-List return as the other list getters, and the capitalised name must stay in step
	 * with its table entry.
	 */
	public java.util.List GetReceipt ()
	{
		return n_GetReceipt ();
	}

	private native java.util.List n_GetReceipt ();


	/**
	 * The long result corresponds to J in the table signature ()J.
	 */
	public long getTotalManagedMemory ()
	{
		return n_getTotalManagedMemory ();
	}

	private native long n_getTotalManagedMemory ();


	public int getUserWarnings ()
	{
		return n_getUserWarnings ();
	}

	private native int n_getUserWarnings ();


	public void DisclaimerAccepted ()
	{
		n_DisclaimerAccepted ();
	}

	private native void n_DisclaimerAccepted ();


	/**
	 * The int argument is forwarded as is. Any range checking on it, and what is returned for an
	 * index with no job, is decided by the native.
	 */
	public com.ralvirex.driverservice.RalvirexJob GetHistoryJob (int p0)
	{
		return n_GetHistoryJob (p0);
	}

	private native com.ralvirex.driverservice.RalvirexJob n_GetHistoryJob (int p0);


	/**
	 * The single boolean flag is forwarded unchanged, matching the (Z) signature.
	 */
	public com.ralvirex.driverservice.RalvirexMeterTotals GetMeterTotals (boolean p0)
	{
		return n_GetMeterTotals (p0);
	}

	private native com.ralvirex.driverservice.RalvirexMeterTotals n_GetMeterTotals (boolean p0);


	public void MeterStartWaiting ()
	{
		n_MeterStartWaiting ();
	}

	private native void n_MeterStartWaiting ();


	public boolean RequestMeterTimetable ()
	{
		return n_RequestMeterTimetable ();
	}

	private native boolean n_RequestMeterTimetable ();


	public void ResetShiftTotals ()
	{
		n_ResetShiftTotals ();
	}

	private native void n_ResetShiftTotals ();


	public void SelectManualTariff ()
	{
		n_SelectManualTariff ();
	}

	private native void n_SelectManualTariff ();


	/**
	 * The String is forwarded without any null or format check.
	 */
	public boolean SendLoginPin (java.lang.String p0)
	{
		return n_SendLoginPin (p0);
	}

	private native boolean n_SendLoginPin (java.lang.String p0);


	/**
	 * The enum constant is passed as an object reference. A null argument is not rejected here.
	 */
	public boolean SetMeterState (com.ralvirex.driverservice.RalvirexMeterState.Mode p0)
	{
		return n_SetMeterState (p0);
	}

	private native boolean n_SetMeterState (com.ralvirex.driverservice.RalvirexMeterState.Mode p0);


	public void abortPrinting ()
	{
		n_abortPrinting ();
	}

	private native void n_abortPrinting ();


	public void abortTransaction (com.ralvirex.driverservice.RalvirexPaymentTransaction p0)
	{
		n_abortTransaction (p0);
	}

	private native void n_abortTransaction (com.ralvirex.driverservice.RalvirexPaymentTransaction p0);


	/**
	 * The table signature (BLcom/ralvirex/driverservice/IRalvirexService$AcceptOrReject;)Z lists a
	 * byte followed by the nested enum and returns boolean. The argument order here must match
	 * that order.
	 */
	public boolean acceptOrRejectJob (byte p0, com.ralvirex.driverservice.IRalvirexService.AcceptOrReject p1)
	{
		return n_acceptOrRejectJob (p0, p1);
	}

	private native boolean n_acceptOrRejectJob (byte p0, com.ralvirex.driverservice.IRalvirexService.AcceptOrReject p1);


	/**
	 * This method, endTransaction and abortTransaction all take the transaction object type that
	 * createPaymentTransaction returns. The Java side does not track which transaction, if any,
	 * has begun.
	 */
	public boolean beginTransaction (com.ralvirex.driverservice.RalvirexPaymentTransaction p0)
	{
		return n_beginTransaction (p0);
	}

	private native boolean n_beginTransaction (com.ralvirex.driverservice.RalvirexPaymentTransaction p0);


	/**
	 * The six values map to (IIIIIZ): five ints in order, then a boolean. Swapping int arguments
	 * compiles silently, because they all share one type.
	 */
	public void buildReceipt (int p0, int p1, int p2, int p3, int p4, boolean p5)
	{
		n_buildReceipt (p0, p1, p2, p3, p4, p5);
	}

	private native void n_buildReceipt (int p0, int p1, int p2, int p3, int p4, boolean p5);


	public boolean canBeginTransaction ()
	{
		return n_canBeginTransaction ();
	}

	private native boolean n_canBeginTransaction ();


	public void changeOdometer (com.ralvirex.driverservice.IRalvirexService.OdometerCommand p0)
	{
		n_changeOdometer (p0);
	}

	private native void n_changeOdometer (com.ralvirex.driverservice.IRalvirexService.OdometerCommand p0);


	public void confirmPrint (boolean p0)
	{
		n_confirmPrint (p0);
	}

	private native void n_confirmPrint (boolean p0);


	public boolean connectBluetoothDevice (com.ralvirex.driverservice.RalvirexBluetoothDevice p0)
	{
		return n_connectBluetoothDevice (p0);
	}

	private native boolean n_connectBluetoothDevice (com.ralvirex.driverservice.RalvirexBluetoothDevice p0);


	/**
	 * The table signature (ILjava/lang/String;Z) fixes the order as int, String, then boolean. The
	 * object returned is the type passed to beginTransaction, endTransaction and abortTransaction.
	 */
	public com.ralvirex.driverservice.RalvirexPaymentTransaction createPaymentTransaction (int p0, java.lang.String p1, boolean p2)
	{
		return n_createPaymentTransaction (p0, p1, p2);
	}

	private native com.ralvirex.driverservice.RalvirexPaymentTransaction n_createPaymentTransaction (int p0, java.lang.String p1, boolean p2);


	/**
	 * This method takes a device type constant, while connectBluetoothDevice takes a whole device
	 * object.
	 */
	public boolean disconnectBluetoothDevice (com.ralvirex.driverservice.RalvirexBluetoothDevice.Type p0)
	{
		return n_disconnectBluetoothDevice (p0);
	}

	private native boolean n_disconnectBluetoothDevice (com.ralvirex.driverservice.RalvirexBluetoothDevice.Type p0);


	public boolean endTransaction (com.ralvirex.driverservice.RalvirexPaymentTransaction p0)
	{
		return n_endTransaction (p0);
	}

	private native boolean n_endTransaction (com.ralvirex.driverservice.RalvirexPaymentTransaction p0);


	/**
	 * Returns a short, the S in (II)S. That is the same type getZoneName accepts, so the result of
	 * this call can be passed to getZoneName directly.
	 */
	public short getZoneContainingPoint (int p0, int p1)
	{
		return n_getZoneContainingPoint (p0, p1);
	}

	private native short n_getZoneContainingPoint (int p0, int p1);


	/**
	 * The short argument corresponds to S in the (S) signature.
	 */
	public java.lang.String getZoneName (short p0)
	{
		return n_getZoneName (p0);
	}

	private native java.lang.String n_getZoneName (short p0);


	public boolean haveReceipt ()
	{
		return n_haveReceipt ();
	}

	private native boolean n_haveReceipt ();


	public boolean initialisePayment ()
	{
		return n_initialisePayment ();
	}

	private native boolean n_initialisePayment ();


	/**
	 * The middle parameter is a long, J in (IJI)V, so the argument types here must stay int, long,
	 * int.
	 */
	public void onRouteCalculated (int p0, long p1, int p2)
	{
		n_onRouteCalculated (p0, p1, p2);
	}

	private native void n_onRouteCalculated (int p0, long p1, int p2);


	public void printReceipt ()
	{
		n_printReceipt ();
	}

	private native void n_printReceipt ();


	/**
	 * A raw List and a Date are forwarded as is. Neither is copied or validated before the native
	 * call.
	 */
	public boolean replaceChargingAreas (java.util.List p0, java.util.Date p1)
	{
		return n_replaceChargingAreas (p0, p1);
	}

	private native boolean n_replaceChargingAreas (java.util.List p0, java.util.Date p1);


	/**
	 * The two raw Lists and a short follow the signature (Ljava/util/List;Ljava/util/List;S)Z, in
	 * that order.
	 */
	public boolean replaceZones (java.util.List p0, java.util.List p1, short p2)
	{
		return n_replaceZones (p0, p1, p2);
	}

	private native boolean n_replaceZones (java.util.List p0, java.util.List p1, short p2);


	public void requestExternalMeterFare ()
	{
		n_requestExternalMeterFare ();
	}

	private native void n_requestExternalMeterFare ();


	public void restart ()
	{
		n_restart ();
	}

	private native void n_restart ();


	public boolean selectAddress (com.ralvirex.driverservice.RalvirexDestination p0, byte p1)
	{
		return n_selectAddress (p0, p1);
	}

	private native boolean n_selectAddress (com.ralvirex.driverservice.RalvirexDestination p0, byte p1);


	public boolean selectDestination (com.ralvirex.driverservice.RalvirexDestination p0)
	{
		return n_selectDestination (p0);
	}

	private native boolean n_selectDestination (com.ralvirex.driverservice.RalvirexDestination p0);


	public void selectTariffByName (java.lang.String p0)
	{
		n_selectTariffByName (p0);
	}

	private native void n_selectTariffByName (java.lang.String p0);


	public void sendExternalMeterFare ()
	{
		n_sendExternalMeterFare ();
	}

	private native void n_sendExternalMeterFare ();


	/**
	 * Seven values map to (IIIIIIZ): six ints and then a boolean. As with buildReceipt, only the
	 * order distinguishes the int arguments.
	 */
	public boolean sendFare (int p0, int p1, int p2, int p3, int p4, int p5, boolean p6)
	{
		return n_sendFare (p0, p1, p2, p3, p4, p5, p6);
	}

	private native boolean n_sendFare (int p0, int p1, int p2, int p3, int p4, int p5, boolean p6);


	public boolean sendLoyaltyCard (java.lang.String p0, java.lang.String p1)
	{
		return n_sendLoyaltyCard (p0, p1);
	}

	private native boolean n_sendLoyaltyCard (java.lang.String p0, java.lang.String p1);


	public void setCardReaderConnected (boolean p0)
	{
		n_setCardReaderConnected (p0);
	}

	private native void n_setCardReaderConnected (boolean p0);


	public void setDriverVehicleInfo (java.lang.String p0)
	{
		n_setDriverVehicleInfo (p0);
	}

	private native void n_setDriverVehicleInfo (java.lang.String p0);


	/**
	 * The five ints map to (IIIII)V in order.
	 */
	public void setMeterCompanionFare (int p0, int p1, int p2, int p3, int p4)
	{
		n_setMeterCompanionFare (p0, p1, p2, p3, p4);
	}

	private native void n_setMeterCompanionFare (int p0, int p1, int p2, int p3, int p4);


	/**
	 * The two booleans map to (ZZ)V. Their order is the only thing that tells them apart.
	 */
	public void setMeterCompanionState (boolean p0, boolean p1)
	{
		n_setMeterCompanionState (p0, p1);
	}

	private native void n_setMeterCompanionState (boolean p0, boolean p1);


	/**
	 * The two ints map to (II)V in order.
	 */
	public void setMeterExtras (int p0, int p1)
	{
		n_setMeterExtras (p0, p1);
	}

	private native void n_setMeterExtras (int p0, int p1);


	public void setMeterGratuity (int p0)
	{
		n_setMeterGratuity (p0);
	}

	private native void n_setMeterGratuity (int p0);


	/**
	 * Takes an observer object and a String and returns an init-state object. All three are passed
	 * straight through, so the native alone decides what a null observer means.
	 */
	public com.ralvirex.driverservice.RalvirexInitState setObserver (com.ralvirex.driverservice.IRalvirexServiceObserver p0, java.lang.String p1)
	{
		return n_setObserver (p0, p1);
	}

	private native com.ralvirex.driverservice.RalvirexInitState n_setObserver (com.ralvirex.driverservice.IRalvirexServiceObserver p0, java.lang.String p1);


	public void setPowerSaving (boolean p0)
	{
		n_setPowerSaving (p0);
	}

	private native void n_setPowerSaving (boolean p0);


	/**
	 * The byte array is the [B in the table signature. The managed handler name spells it as
	 * arrayB because brackets cannot appear there.
	 */
	public void setReceiptTemplate (java.lang.String p0, byte[] p1)
	{
		n_setReceiptTemplate (p0, p1);
	}

	private native void n_setReceiptTemplate (java.lang.String p0, byte[] p1);


	public void setRejectNonCodeBookings (boolean p0)
	{
		n_setRejectNonCodeBookings (p0);
	}

	private native void n_setRejectNonCodeBookings (boolean p0);


	public void setShowLoggedOffMessages (boolean p0)
	{
		n_setShowLoggedOffMessages (p0);
	}

	private native void n_setShowLoggedOffMessages (boolean p0);


	/**
	 * The raw List is forwarded, and the boolean result comes from the native.
	 */
	public boolean setSignature (java.util.List p0)
	{
		return n_setSignature (p0);
	}

	private native boolean n_setSignature (java.util.List p0);


	public void setWebApiUnreachable (boolean p0)
	{
		n_setWebApiUnreachable (p0);
	}

	private native void n_setWebApiUnreachable (boolean p0);


	/**
	 * Returns a byte array, the [B at the end of the table signature. Whether it may be null or
	 * empty depends on the native.
	 */
	public byte[] signatureToBlob (java.util.List p0, java.lang.String p1)
	{
		return n_signatureToBlob (p0, p1);
	}

	private native byte[] n_signatureToBlob (java.util.List p0, java.lang.String p1);

	/**
	 * Stays null until the first monodroidAddReference call, so an instance that never stores a
	 * reference allocates no list.
	 */
	private java.util.ArrayList refList;
	/**
	 * Creates the list on first use and then appends. Adding the same object twice stores it
	 * twice. Objects held here stay strongly reachable from this Java object until the list is
	 * cleared or this object becomes unreachable.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Does nothing if no reference was ever added. Otherwise it empties the list but keeps the
	 * list object, so later adds reuse it instead of allocating a new one.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
