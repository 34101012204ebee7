/*
 * Zone outline as a list of points, matched by ZoneId alone. getPoint throws outside 0 to
 * getPointCount() minus 1.
 */
package com.ralvirex.driverservice;

import java.util.ArrayList;
import java.util.List;

public class RalvirexZonePolygon
{
	public static class ZonePoint
	{
		public byte Id;
		public int Latitude;
		public int Longitude;
	}

	public short ZoneId;
	public List<ZonePoint> Points = new ArrayList<>();

	public boolean equals(Object other)
	{
		return other instanceof RalvirexZonePolygon && ZoneId == ((RalvirexZonePolygon)other).ZoneId;
	}

	public int hashCode()
	{
		return ZoneId;
	}

	public int getPointCount()
	{
		return Points.size();
	}

	public ZonePoint getPoint(int index)
	{
		return Points.get(index);
	}
}
