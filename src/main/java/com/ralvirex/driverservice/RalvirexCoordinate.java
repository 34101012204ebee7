/*
 * Integer latitude and longitude pair; the no-argument constructor leaves both zero.
 */
package com.ralvirex.driverservice;

public class RalvirexCoordinate
{
	public int Latitude;
	public int Longitude;

	public RalvirexCoordinate() {}

	public RalvirexCoordinate(int Latitude, int Longitude)
	{
		this.Latitude = Latitude;
		this.Longitude = Longitude;
	}
}
