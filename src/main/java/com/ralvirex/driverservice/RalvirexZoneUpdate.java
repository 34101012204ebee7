/*
 * Version number with flags naming which kinds of zone data it covers.
 */
package com.ralvirex.driverservice;

public class RalvirexZoneUpdate
{
	public int Version;
	public boolean Cars;
	public boolean Jobs;
	public boolean AdvancedBookings1;
	public boolean AdvancedBookings2;
}
