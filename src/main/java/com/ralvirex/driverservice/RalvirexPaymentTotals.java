/*
 * Immutable pair of fare and gratuity amounts.
 */
package com.ralvirex.driverservice;

public class RalvirexPaymentTotals
{
	public final int Fare;
	public final int Gratuity;

	public RalvirexPaymentTotals(int fare, int gratuity)
	{
		Fare = fare;
		Gratuity = gratuity;
	}
}
