/*
 * Groups company identifiers into three lists, named low, medium and ultra, and returns each
 * stored list through a getter.
 */
package com.ralvirex.driverapp.data;

import java.util.List;

public class CompanySettings {

    private List<String> lowCompanies;
    private List<String> mediumCompanies;
    private List<String> ultraCompanies;
	
	public List<String> getLowCompanies() {
		return this.lowCompanies;
	}

	public List<String> getMediumCompanies() {
		return this.mediumCompanies;
	}

	public List<String> getUltraCompanies() {
		return this.ultraCompanies;
	}
}
