/*
 * Tracks one card payment. Sequence number, fare, surcharge and the driver-payment flag are fixed
 * at construction and read through getters. The result, issuer, references and gratuity are public
 * and filled in as the payment proceeds. A new transaction starts NOT_STARTED with zero gratuity
 * and an empty PAN and transaction id, while paymentReference starts null.
 */
package com.ralvirex.driverservice;

public class RalvirexPaymentTransaction
{
	public enum Status
	{
		NOT_STARTED,
		INCOMPLETE,
		AUTHORISED,
		NOT_AUTHORISED,
		OFFLINE_NOT_AUTHORISED
	}

	/**
	 * Codes stored in cardIssuer; a new transaction leaves that field at 0, which is
	 * CARD_ISSUER_UNKNOWN.
	 */
	public static final byte CARD_ISSUER_UNKNOWN = 0;
	public static final byte CARD_ISSUER_AMEX = 1;
	public static final byte CARD_ISSUER_MASTERCARD = 2;
	public static final byte CARD_ISSUER_MASTERCARD_DEBIT = 3;
	public static final byte CARD_ISSUER_VISA = 4;
	public static final byte CARD_ISSUER_VISA_DEBIT = 5;
	public static final byte CARD_ISSUER_DISCOVER = 6;
	public static final byte CARD_ISSUER_DINERS_CLUB = 7;
	public static final byte CARD_ISSUER_JCB = 8;
	public static final byte CARD_ISSUER_CHINA_UNION_PAY = 9;
	public static final byte CARD_ISSUER_GIFT_CARD = 10;
	public static final byte CARD_ISSUER_GIROCARD = 11;
	public static final byte CARD_ISSUER_INTERAC = 12;
	public static final byte CARD_ISSUER_MAESTRO = 13;
	public static final byte CARD_ISSUER_EBT = 14;	// electronic benefits transfer (food stamps)
	public static final byte CARD_ISSUER_OTHER = 15;

	private int iSequenceNumber;
	private int iFare;
	private int iSurcharge;
	private boolean iDriverPayment;

	public Status Result;

	public byte cardIssuer;
	public String paymentReference;
	public String PartialPan;
	public String TransactionId;
	public int Gratuity;

	public RalvirexPaymentTransaction(int sequenceNumber, boolean isDriverPayment, int fare,
									 int surcharge)
	{
		iSequenceNumber = sequenceNumber;
		iDriverPayment = isDriverPayment;
		iFare = fare;
		iSurcharge = surcharge;
		Gratuity = 0;
		Result = Status.NOT_STARTED;
		PartialPan = "";
		TransactionId = "";
	}

	public int getSequenceNumber()
	{
		return iSequenceNumber;
	}
	
	public int getFare()
	{
		return iFare;
	}
	
	public int getSurcharge()
	{
		return iSurcharge;
	}
	
	public int getTotal()
	{
		// Adds all three amounts: fare 1250, surcharge 50 and gratuity 200 give 1500. Int addition
		// wraps for very large sums.
		return iFare + iSurcharge + Gratuity;
	}

	public boolean isDriverPayment()
	{
		return iDriverPayment;
	}
}
