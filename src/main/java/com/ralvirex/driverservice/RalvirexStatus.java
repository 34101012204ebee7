/*
 * Holds the driver's status: the StatusType, callsigns, zone and queue positions, completed job
 * stages, payment and destination requirements, and remaining penalty and working times. It is a
 * plain holder, and the strings and the BitSet stay null until assigned.
 */
package com.ralvirex.driverservice;

import java.util.BitSet;

public class RalvirexStatus
{
	public enum StatusType {NOT_WORKING, CLEAR, BUSY, BUSY_POB};

	public StatusType Status;
	public String DriverCallsign;
	public String VehicleCallsign;
	public short Zone;
	public String ZoneName;
	public BitSet CompletedJobStages;
	public boolean FareRequired;
	public int PaymentRequired;
	public boolean NoFareOther;
	public boolean NoFareSelf;
	public boolean NeedDestination;
	public short ExtraFlags;
	public short ExtraZone;
	public byte ExtraQueuePosition;
	public byte QueuePosition;
	public boolean SelectDestinationMandatory;
	public boolean HideDestination;
	public int DestinationModeTimeRemaining;
	public int RemainingWorkingTimeSeconds;
	public int PenaltyTimeRemaining;
	public byte PenaltyReason;
	public boolean RingbackDone;
	public boolean AwaitingSignature;
	public boolean RankJob;
	public int PrebookModeTimeSeconds;
	public boolean eligibleForFOB;
}
