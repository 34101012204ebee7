/*
 * Immutable odometer snapshot whose State is meant to hold one of the STATE_ constants. The
 * constructor accepts any int without checking it.
 */
package com.ralvirex.driverservice;

public class RalvirexOdometerState
{
	public static final int STATE_OFF = 0;
	public static final int STATE_ACTIVE = 1;
	public static final int STATE_WAITING = 2;
	public static final int STATE_STOPPED = 3;
	public static final int STATE_ACTIVE_NO_WAITING = 4;
	
	public final int State;
	public final long Distance;
	public final int WaitingTimeMinutes;
	
	public RalvirexOdometerState(int state, long distance, int waitingTime)
	{
		State = state;
		Distance = distance;
		WaitingTimeMinutes = waitingTime;
	}
}
