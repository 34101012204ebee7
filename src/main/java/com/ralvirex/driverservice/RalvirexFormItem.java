package com.ralvirex.driverservice;

/**
 * One field of a form request from the base; Id 1 is the driver PIN field.
 */
public class RalvirexFormItem
{
	public short Id;
	public boolean AllowLeadingZeros;
}
