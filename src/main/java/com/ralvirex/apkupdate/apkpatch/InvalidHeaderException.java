/*
 * Checked exception for a patch header that cannot be accepted; Patch.patch declares it for header
 * parsing.
 */
package com.ralvirex.apkupdate.apkpatch;

public class InvalidHeaderException extends Exception {

	private static final long serialVersionUID = -3712364093810940826L;
	
	public InvalidHeaderException()
	{		
	}
	
	public InvalidHeaderException(String message)
	{
		super(message);
	}
	
	/**
	 * Builds a message naming the field and its bad value, e.g. "Invalid header field; x = -1".
	 */
	public InvalidHeaderException(String strField, int intValue)
	{
		super("Invalid header field; " + strField +  " = " + intValue);
	}
}
