/*
 * Describes one dispatched job: a list of stages, each with position, address, type, passenger
 * flags and tagged info items, plus pricing, penalty, distance, surge and incentive fields. It is
 * a plain data holder. Stages and each stage's Data start as empty lists, while
 * FavouriteDestinations, challengeProgress and incentive stay null until assigned.
 */
package com.ralvirex.driverservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RalvirexJob
{
	public enum StageType {PICKUP, VIA, DESTINATION};

	public static class DriverIncentive{
		public short total;
		public short progress;
		public int amount;
	}

	public static class ChallengeProgressInfo
	{
		public String challengeName;
		public short bookingsGoal;
		public short currentProgress;
		public short[] iconIds;
	}

	public static class Stage
	{
		public int Latitude;
		public int Longitude;
		public String Address;
		public StageType Type;
		public int PassengerFlags;
		/**
		 * Starts empty, so items can be added without a null check.
		 */
		public List<Info> Data = new ArrayList<>();
		public boolean ShowAddressBeforeAccept;
	}

	public static class Info
	{
		public byte Tag;
		public String Value;
		public boolean ShowBeforeAccept;
	}

	public List<Stage> Stages = new ArrayList<>();
	public byte SequenceNumber;
	public Date PickupDateTime;

	public boolean FareRecalculation;
	public int Discount;
	public int Cost;
	public int Fare;
	public int Gratuity;
	public float DiscountPercentage;
	public boolean SignatureRequired;
	public long BookingID;
	public int FareFlags;
	public int MiscFlags;
	public boolean isRankJob;
	public byte DispatchType;
	public int RejectPenaltyTime;
	public int RecoverPenaltyTime;
	public List<RalvirexDestination> FavouriteDestinations;
	public byte forcedTariff;
	public int durationSeconds;
	public int distanceMetres;
	public int surgePercentage;
	public boolean showDistanceBeforeAccept;
	public short dispatchSource;
	public ChallengeProgressInfo challengeProgress;
	public DriverIncentive incentive;
}
