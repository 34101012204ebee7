/*
 * Position returned by IKmpServiceObserver.getPlotPosition, holding coordinates both in degrees
 * and in milliarcseconds, plus speed and heading.
 */
package com.ralvirex.driverservice;

public class PlotPosition {
	public int state = 0;
	public long utcTime = 0;
	public double latitudeDegrees = 0;
	public double longitudeDegrees = 0;
	public int latitudeMilliArcSeconds = 0;
	public int longitudeMilliArcSeconds = 0;
	public double speedInKnots = 0;
	public double headingDegrees = 0;
	public short suggestedZone = 0;
}
