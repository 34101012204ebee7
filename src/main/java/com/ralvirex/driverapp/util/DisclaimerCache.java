/*
 * Serialisable record pairing a disclaimer with a company string and a modified Calendar, all set
 * once in the constructor and only read back through getters.
 */
package com.ralvirex.driverapp.util;

import com.ralvirex.driverapp.services.WebAPIConnection;

import java.io.Serializable;
import java.util.Calendar;

class DisclaimerCache implements Serializable {

	private static final long serialVersionUID = -4041390754056580286L;
	private WebAPIConnection.Disclaimer 		disclaimer;
	private String 			company;
	private Calendar 		modified;
	
	public DisclaimerCache(WebAPIConnection.Disclaimer disclaimer, String company, Calendar modified) {
		super();
		this.disclaimer = disclaimer;
		this.company = company;
		this.modified = modified;
	}

	public WebAPIConnection.Disclaimer getDisclaimer() {
		return disclaimer;
	}

	public String getCompany() {
		return company;
	}

	public Calendar getModified() {
		return modified;
	}

}
