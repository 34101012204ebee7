/*
 * Meter totals: hiring count, fares, extras, and hired versus not-hired distance.
 */
package com.ralvirex.driverservice;

public class RalvirexMeterTotals
{
	public int NumberOfHirings;
	public long Fares;
	public long Extras;
	public long HiredDistance;
	public long NotHiredDistance;
}
