/*
 * Describes one editable fare entry: label, maximum length, decimal places, read-only flag and a
 * string value that starts empty.
 */
package com.ralvirex.driverapp.util;

import android.content.Context;

import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;

public class FareItem
{
	private int		iLabelResource;
	private String	iLabelUnits;
	private int 	iMaxLength;
	private int     iDecimalPlaceCount;
	private boolean iCurrency;
	private String 	iValue;
	private boolean	iReadOnly;
	
	public FareItem(int pLabelResource, String pLabelUnits, int pMaxLength, boolean pIsCurrency, int pDecimalPlaceCount)
	{
		iLabelResource = pLabelResource;
		iLabelUnits = pLabelUnits;
		iMaxLength = pMaxLength;
		iDecimalPlaceCount = pDecimalPlaceCount;
		iCurrency = pIsCurrency;
		iValue = "";
		iReadOnly = false;
	}
	
	public String getLabel(Context pContext)
	{
		// A zero resource id means there is no string resource, so the units text alone is the
		// label. Otherwise the units are the format argument of the resource string.
		if (iLabelResource == 0)
		{
			return iLabelUnits;
		}
		return pContext.getString(iLabelResource, iLabelUnits);
	}
	
	public int getMaxLength()
	{
		return iMaxLength;
	}
	
	public int getDecimalPlaceCount()
	{
		// Currency items take their decimal places from LocaleConfig and ignore the count given to
		// the constructor.
		if(iCurrency)
		{
			return LocaleConfig.currencyDecimalPlacesValue;
		}
		else
		{
			return iDecimalPlaceCount;
		}
	}
	
	public String getValue()
	{
		return iValue;
	}
	
	public void setValue(String pValue)
	{
		iValue = pValue;
	}
	
	public int getIntValue()
	{
		
		// Text that does not parse gives 0; for example, both the initial empty value and "12.5"
		// return 0.
		try
		{
			return Integer.parseInt(iValue);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
	
	public void setIntValue(int pValue)
	{
		iValue = String.valueOf(pValue);
	}
	
	public boolean isReadOnly()
	{
		return iReadOnly;
	}
	
	public void setReadOnly(boolean pReadOnly)
	{
		iReadOnly = pReadOnly;
	}
	
}
