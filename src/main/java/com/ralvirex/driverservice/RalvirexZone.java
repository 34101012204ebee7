/*
 * Named zone with per-page byte arrays. Equality and hashCode use ZoneId alone.
 */
package com.ralvirex.driverservice;

public class RalvirexZone
{
	public String Name;
	public short ZoneId;
	public byte[] Bookings;
	public byte[] Vehicles;
	public byte[] AdvancedBookings1;
	public byte[] AdvancedBookings2;

	public boolean equals(Object other)
	{
		return other instanceof RalvirexZone && ZoneId == ((RalvirexZone)other).ZoneId;
	}

	public int hashCode()
	{
		return ZoneId;
	}
}
