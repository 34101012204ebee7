/*
 * Value holder for progress on one challenge, set in one step by the constructor. The fields stay
 * public and can be changed afterwards.
 */
package com.ralvirex.driverservice;

public class RalvirexChallengeProgress
{
	public short imageId;
	public String perkName;
	public String sourceName;
	public short progress;
	public short bookingsGoal;
	/**
	 * Held as an int while the other counters are shorts.
	 */
	public int secondsUntilProgressReset;
	
	public RalvirexChallengeProgress(short newImageId, String newPerkName, String newSourceName, short newProgress, short newBookingsGoal, int newSecondsUntilProgressReset) {
		imageId = newImageId;
		perkName = newPerkName;
		sourceName = newSourceName;
		progress = newProgress;
		bookingsGoal = newBookingsGoal;
		secondsUntilProgressReset = newSecondsUntilProgressReset;
	}
}
