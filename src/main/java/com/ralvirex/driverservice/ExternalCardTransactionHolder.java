/*
 * Mutable card transaction record, starting incomplete with zero fare and gratuity.
 */
package com.ralvirex.driverservice;

public class ExternalCardTransactionHolder {

	public boolean privateCard = false;
	public boolean completed = false;
	public long fare = 0;
	public long gratuity = 0;

}
