/*
 * Serialisable record holding driver messages and a modified Calendar, both set once in the
 * constructor and exposed only through getters.
 */
package com.ralvirex.driverapp.util;

import com.ralvirex.driverapp.services.WebAPIConnection;

import java.io.Serializable;
import java.util.Calendar;

class DriverMessagesCache implements Serializable {

	private static final long serialVersionUID = 6165783867973983673L;

	private WebAPIConnection.DriverMessages driverMessages;
	private Calendar modified;
	
	public DriverMessagesCache(WebAPIConnection.DriverMessages driverMessages, Calendar modified) {
		super();
		this.driverMessages = driverMessages;
		this.modified = modified;
	}
	
	public WebAPIConnection.DriverMessages getDriverMessages() {
		return driverMessages;
	}

	public Calendar getModified() {
		return modified;
	}

}
