/*
 * Gathers the terminal's configuration into one object of public fields: locale, zones and
 * polygons, driver messages, both endpoint lists, meter and card-reader choices, Bluetooth device
 * types and assorted flags. It holds no logic, and callers share it by reference. List, object and
 * enum fields stay null until assigned.
 */
package com.ralvirex.driverservice;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class RalvirexConfig
{
	public enum MeterConnection {NONE, INTERNAL, EXTERNAL_DEFAULT, EXTERNAL_DATA, METER_COMPANION};

	public enum CardReaderType
	{
		NONE,
		STANDARD,
		PAYPAL_HERE,
		VERIFONE_PIM,
		CABCARD,
		CABCHARGE,
		SUMUP,
		SUMUP_DRIVER,
		CLOVER,
		CABCARD_GO
	}

	public RalvirexLocale Locale;
	public List<RalvirexZone> Zones;
	public List<RalvirexZonePolygon> ZonePolygons;
	public List<RalvirexDriverMessage> DriverMessages;
	public List<RalvirexEndPoint> WebApiEndPoints;
	public List<RalvirexEndPoint> DataChannelEndPoints;
	public MeterConnection Meter;
	public boolean MeterMdtExtras;
	public boolean MeterTolls;
	public boolean AppControlledMeter;
	public boolean GhostMeter;
	public boolean DoNotHideMeter;
	public boolean UsingJobPreview;
	public boolean AllowManualJobReject;
	public boolean WebApiHttps;
	public EnumSet<RalvirexBluetoothDevice.Type> BluetoothTypes;
	public byte BidBeepMode;
	public short MaxMessagesStored;
	public RalvirexSettings Settings;
	public byte NavigationObjective;
	public String TerminalUniqueId;
	/**
	 * Kept as a separate field from the string form; nothing in this class derives one from the
	 * other.
	 */
	public byte[] TerminalUniqueIdBytes;
	public Date ChargingAreasLastModified;
	public byte FareScreenMode;
	public String AirportFilter;
	public boolean BluetoothRequired;
	public CardReaderType PaymentCardReader;
	public boolean UsingAirportBrowser;
	public String ServiceVersion;
	public int MdtId;
	public int SystemId;
}
