/*
 * Zone wall state set once through the constructor and read through getters, with no setters.
 */
package com.ralvirex.driverservice;

public class RalvirexWallStatus
{
	private short[] iZones;
	private boolean iBlocking;
	private boolean iSurging;
	private int iSurgePercentage;

	public RalvirexWallStatus(short[] zones, boolean isBlocking, boolean isSurging, int surgePercentage)
	{
		// Keeps the caller's array itself, and getZones returns that same array, so a change on
		// either side shows on the other.
		iZones = zones;
		iBlocking = isBlocking;
		iSurging = isSurging;
		iSurgePercentage = surgePercentage;
	}

	public short[] getZones()
	{
		return iZones;
	}

	public boolean isBlocking()
	{
		return iBlocking;
	}

	public boolean isSurging()
	{
		return iSurging;
	}

	public int getSurgePercentage()
	{
		return iSurgePercentage;
	}
}
