/*
 * Mutable record of program, software and identity values plus a web API host, port and HTTPS
 * flag. Every field starts at zero, false or empty.
 */
package com.ralvirex.driverservice;

public class MdtUpdateStatus {
	public long programId = 0;
	public int programVersion = 0;
	public int softwareVersion = 0;
	public int minimumSoftwareVersion = 0;
	public int storeSoftwareVersion = 0;
	public short mdtId = 0;
	public short sysId = 0;
	public String webApiHost = "";
	public int webApiPort = 0;
	public boolean useHttps = false;
	public short country = 0;
	public byte csl = 0;
	public byte logging = 0;
}
