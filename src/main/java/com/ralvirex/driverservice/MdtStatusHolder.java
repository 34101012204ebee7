/*
 * Plain mutable snapshot of job, payment and journey status flags returned by
 * IKmpServiceObserver.getMdtStatus. An unset holder reads false, zero and a null stages array.
 */
package com.ralvirex.driverservice;

public class MdtStatusHolder {

	public boolean initialised;
	public boolean bookedJob;
	public boolean pickedUp;
	public boolean remoteMeterDisconnected;
	public boolean privateCard;
	public long paymentRequired;
	public boolean busy;
	public boolean ringbackDone;
	public long journeyStartTimeEpocMillis;
	public boolean working;
	public boolean externalCardPaymentTaken;
	public long externalCardPaymentTotalFare;
	public long externalCardPaymentTotalGratuity;
	public byte[] completedJobStages;
	public boolean awaitingSignature;
}
