/*
 * Street name with integer position and zone number.
 */
package com.ralvirex.driverservice;

public class RalvirexDestination
{
	public String Street;
	public int Latitude;
	public int Longitude;
	public short Zone;
}
