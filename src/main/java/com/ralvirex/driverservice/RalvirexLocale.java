/*
 * Country code, distance unit and currency formatting details.
 */
package com.ralvirex.driverservice;

public class RalvirexLocale
{
	public int CountryCode;
	public boolean UseMiles;
	public String CurrencySymbol;
	public int CurrencyDecimalPlaces;
}
