/*
 * Job summary whose equals and hashCode rest on Number alone, so text and pickup time are ignored
 * when matching previews.
 */
package com.ralvirex.driverservice;

import java.util.Date;

public class RalvirexJobPreview
{
	public String Text;
	public int Number;
	public Date PickupDateTime;

	public boolean equals(Object other)
	{
		return other instanceof RalvirexJobPreview && Number == ((RalvirexJobPreview)other).Number;
	}

	public int hashCode()
	{
		return Number;
	}
}
