/*
 * Bag of service settings for loyalty cards, booking-time windows, message display time, card
 * reader rules, fare recalculation and meter behaviour. Every field defaults to false or zero
 * until set.
 */
package com.ralvirex.driverservice;

public class RalvirexSettings
{
	public boolean UsingLoyaltyCards;
	public boolean RequireLoyaltyPassword;
	public boolean PhoneCustomerDirect;
	public boolean PrinterSupportsSwipe;
	public boolean CardReaderSupportsGratuity;
	public short AdvancedBookingTime1;
	public short AdvancedBookingTime2;
	public int MessageDisplayTime;
	public boolean RejectJobIfNoCardReader;
	public boolean AutomaticWaitingTime;
	public boolean RecalculateFareDisplayOnlyInApp;
	public boolean RecalculateFareRankJobs;
	public boolean MeterOnImpliesPob;
	public boolean AllowPickUpIfMeterDisconnected;
	public byte LocationMode;
}
