/*
 * A numbered message and the longest reply it allows.
 */
package com.ralvirex.driverservice;

public class RalvirexDriverMessage
{
	public short Number;
	public String Message;
	public short MaxResponseLength;
}
