/*
 * Logon outcome that starts with status -1, an empty account id and zero flags.
 */
package com.ralvirex.driverservice;

public class DriverLogonResult extends MdtUpdateStatus {

	public int status;
	public String accountId;
	public int flags;
	
	public DriverLogonResult() {
		this.status = -1;
		this.accountId = "";
		this.flags = 0;
	}

}
