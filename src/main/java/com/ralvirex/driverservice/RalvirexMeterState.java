/*
 * Meter snapshot: a mode from Mode plus tariff name, fare, surge, distance, extras, fixed-price,
 * GPS and waiting details.
 */
package com.ralvirex.driverservice;

public class RalvirexMeterState
{
	public enum Mode
	{
		NOT_AVAILABLE,
		NOT_INITIALISED,
		NOT_CALIBRATED,
		DISABLED,
		INVALID_GPS,
		CHECK_PRINTER,
		FOR_HIRE,
		HIRED,
		STOPPED,
		STOPPED_NO_MINIMUM
	}

	public Mode State;
	public String TariffName;
	public int Fare;
	public int SurgeAmount;
	public float SurgePercentage;
	public long Distance;
	public int Extras;
	public boolean FixedPrice;
	public boolean GpsLost;
	public boolean Waiting;
	public int WaitingTimeMinutes;
}
