/*
 * Zone id with a list of per-page counts, which starts empty.
 */
package com.ralvirex.driverservice;

import java.util.ArrayList;
import java.util.List;

public class RalvirexZoneDetail
{
	public static class Page
	{
		public byte Bookings;
		public byte Vehicles;
		public byte AdvancedBookings1;
		public byte AdvancedBookings2;
	}

	public short ZoneId;
	public List<Page> Pages = new ArrayList<>();
}
