/*
 * Mutable host and port pair, defaulting to an empty host and port zero.
 */
package com.ralvirex.driverservice;

public class MdtEndPoint {

	public String host = "";
	public int port = 0;
}
