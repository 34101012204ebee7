/*
 * Mutable holder of a device's lock, comms, program and web API settings, with public fields and
 * no behaviour. Program ids, versions, the cloud app id and the port start at zero and the host
 * starts empty. Both nested settings objects are created up front, so they are not null unless
 * reassigned.
 */
package com.ralvirex.driverservice;

public class DeviceSecurityHolder {

	public int iDeviceLockLevel;
	public byte iCommsSecurityLevel;
	public short iCountry;
	public short iSystemId;
	public boolean iTcpSystemComms;
	public byte iLogging;
	public long iCurrentProgramId = 0;
	public int iCurrentProgramVersion = 0;
	public long iRequiredProgramId = 0;
	public int iRequiredProgramVersion = 0;
	public short iCloudAppMdtId = 0;
	public int iDeviceStamp;
	public boolean iActivationComplete = false;

	public SystemSettings systemSettings = new SystemSettings();
	public EndPointSettings iEndPointSettings = new EndPointSettings();
	public String iWebApiHost = "";
	public int iWebApiPort = 0;
	public boolean iWebApiHttps = false;
}
