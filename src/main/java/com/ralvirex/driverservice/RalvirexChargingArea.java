/*
 * Charging area with a centre, radius and list of boundary points.
 */
package com.ralvirex.driverservice;

import java.util.ArrayList;
import java.util.List;

public class RalvirexChargingArea
{
	public long AreaId;
	public long Radius;
	public RalvirexCoordinate Centre;
	public List<RalvirexCoordinate> Points = new ArrayList<>();

	/**
	 * Equality and hashCode use AreaId alone, so areas with the same id but different shapes match
	 * in sets and maps.
	 */
	public boolean equals(Object other)
	{
		return other instanceof RalvirexChargingArea && AreaId == ((RalvirexChargingArea)other).AreaId;
	}

	public int hashCode()
	{
		// The cast keeps only the low 32 bits of the id, so distinct ids can share a hash; equals
		// still tells them apart.
		return (int)AreaId;
	}

	public int getPointCount()
	{
		return Points.size();
	}

	public RalvirexCoordinate getPoint(int index)
	{
		return Points.get(index);
	}
}
