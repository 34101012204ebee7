/*
 * One host and port pair for a service connection.
 */
package com.ralvirex.driverservice;

public class RalvirexEndPoint
{
	public String Host;
	public int Port;
}
