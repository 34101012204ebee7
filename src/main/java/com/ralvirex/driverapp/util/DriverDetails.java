/*
 * Holds a driver's profile: personal, licence, badge, bank, address, payment and work-filter data,
 * in a serialisable form. Date fields are kept as strings and turned into Calendar values the
 * first time they are asked for. Some getters replace a missing value with an empty default
 * instead of returning null.
 */
package com.ralvirex.driverapp.util;

import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel;
import com.ralvirex.driverapp.businesslogic.workfilters.models.WorkFilter;
import com.ralvirex.driverapp.data.Licence;
import com.ralvirex.driverapp.data.PendingDetailUpdate;
import com.ralvirex.driverapp.data.SoftProperty;
import com.ralvirex.driverapp.data.responce.DriversCard;
import com.ralvirex.driverapp.services.WebAPIConnection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DriverDetails implements Serializable {

	/**
	 * Java serialisation checks this value, so changing it stops previously serialised instances
	 * from being read.
	 */
	private static final long serialVersionUID = 3655128780123592017L;
	private String		mobileNumber;
	private String		licenseExpires;
	private String		licenseNumber;
	private String 		badgeExpires;
	private String 		badgeNumber;
	private String 		forename;
	private String 		surname;
	private String 		callSign;
	private String 		vatNumber;
	private String 		pictureDate;
	private String 		dateOfBirth;
	private String 		emailAddresses;
	private String 		addressLine1;
	private String 		addressLine2;
	private String 		addressTown;
	private String 		addressRegion;
	private String 		addressPostcode;
	private String 		accountNo;
	private String 		sortCode;
	private String 		started;
	public SoftProperty[] softProperties;
	private boolean     instapayEnabled = false;
	private boolean     instapayAdditionalInformationAccepted;
	private boolean     instapayConfigured;
	private String      instapayFirstName;
	private String      instapaySurname;
	/**
	 * Read only by hasEPayout, where exactly 1 means true and any other value, including the
	 * default 0, means false.
	 */
	private byte ePayOut;
	/**
	 * Parsed form of started, filled by getStarted; the other Calendar fields below work the same
	 * way for their string counterparts.
	 */
	private Calendar     startedDate;
	private Calendar     badgeExpiresDate;
	private Calendar     licenseExpiresDate;
	private Calendar     driverPictureDate;
	private WorkFilter workFilter;

	private WebAPIConnection.RalvirexAddress address;
	private WebAPIConnection.DestinationModeSettings destinationMode;
	private PendingDetailUpdate[] pendingUpdates;
	private Licence[] licences;
	private Integer id;
	private List<DriversCard> payInSavedCards;
	private int    numberOfActiveSuperJobPerks = 0;

	public void setAccountNo(String accountNo) {
		this.accountNo = accountNo;
	}

	public void setSortCode(String sortCode) {
		this.sortCode = sortCode;
	}

	public void setForename(String forename) {
		this.forename = forename;
	}

	public void setSurname(String surname) {
		this.surname = surname;
	}

	public void setCallSign(String callSign) {
		this.callSign = callSign;
	}

	public void setStarted(String started) {
		this.started = started;
	}

	public void setMobileNumber(String mobileNumber) {
		this.mobileNumber = mobileNumber;
	}

	public void setBadgeNumber(String badgeNumber) {
		this.badgeNumber = badgeNumber;
	}

	public void setBadgeExpires(String badgeExpires) {
		this.badgeExpires = badgeExpires;
	}

	public void setLicenseNumber(String licenseNumber) {
		this.licenseNumber = licenseNumber;
	}

	public void setLicenseExpires(String licenseExpires) {
		this.licenseExpires = licenseExpires;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public void setPictureDate(String pictureDate) {
		this.pictureDate = pictureDate;
	}

	public void setEmailAddresses(String emailAddresses) {
		this.emailAddresses = emailAddresses;
	}

	public void setAddress(WebAPIConnection.RalvirexAddress address) {
		this.address = address;
	}

	public void setAddressLine1(String addressLine1) {
		this.addressLine1 = addressLine1;
	}

	public void setAddressLine2(String addressLine2) {
		this.addressLine2 = addressLine2;
	}

	public void setAddressTown(String addressTown) {
		this.addressTown = addressTown;
	}

	public void setAddressRegion(String addressRegion) {
		this.addressRegion = addressRegion;
	}

	public void setAddressPostcode(String addressPostcode) {
		this.addressPostcode = addressPostcode;
	}

	public void setDateOfBirth(String dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public void setSoftProperties(SoftProperty[] softProperties) {
		this.softProperties = softProperties;
	}

	/**
	 * Parses on the first call and keeps the Calendar for later calls. If parsing yields null, the
	 * next call tries again.
	 */
	public Calendar getStarted() {
		if (startedDate == null)
		{
			startedDate = UtilMethods.parseDate(started);		
		}
		return startedDate;
	}
	public String getMobileNumber() {
		return mobileNumber;
	}

	public Calendar getLicenseExpires() {
		if (licenseExpiresDate == null)
		{
			licenseExpiresDate = UtilMethods.parseDate(licenseExpires);
		}
		return licenseExpiresDate;
	}

	public String getLicenseNumber() {
		return licenseNumber;
	}

	public Calendar getBadgeExpires() {
		if (badgeExpiresDate == null)
		{
			badgeExpiresDate = UtilMethods.parseDate(badgeExpires);
		}
		return badgeExpiresDate;
	}

	public String getBadgeNumber() {
		return badgeNumber;
	}


	public String getForename() {
		return forename;
	}

	public String getSurname() {
		return surname;
	}

	public String getCallSign() {
		return callSign;
	}
	
	/**
	 * Joins with one space. Java writes a null part as the text null, so a missing forename gives
	 * "null " followed by the surname.
	 */
	public String getName() {
		return forename + " " + surname;
	}
	
	public String getVatNumber() {
		return vatNumber;
	}

	public Calendar getDriverPictureDate() {
		if (driverPictureDate == null)
		{
			driverPictureDate = UtilMethods.parseDate(pictureDate);
		}
		return driverPictureDate;
	}

	public String getDateOfBirth() {
		return dateOfBirth;
	}

	public String getEmailAddresses() {
		return emailAddresses;
	}

	public WebAPIConnection.RalvirexAddress getAddress() {
		return address;
	}
	public String getAddressLine1() {
		return addressLine1;
	}

	public String getAddressLine2() {
		return addressLine2;
	}

	public String getAddressTown() {
		return addressTown;
	}

	public String getAddressRegion() {
		return addressRegion;
	}

	public String getAddressPostcode() {
		return addressPostcode;
	}

	public WebAPIConnection.DestinationModeSettings getDestinationModeSettings() {
		return destinationMode;
	}

	public boolean hasEPayout() {
		return (ePayOut == 1);
	}

	public SoftProperty[] getSoftProperties() {
		return softProperties;
	}

	public void setLicences(Licence[] licences) {
		this.licences = licences;
	}

	public Licence[] getLicences() {
		return licences;
	}

	/**
	 * Never returns null: a missing array becomes a new empty array on each call, so callers can
	 * loop over the result directly.
	 */
	public PendingDetailUpdate[] getPendingUpdates() {
		if (pendingUpdates == null){
			return new PendingDetailUpdate[0];
		}
		return pendingUpdates;
	}

	/**
	 * A missing filter, or one whose capabilities are null, is replaced and stored as a new filter
	 * with an empty list and false. The replacement persists for later calls.
	 */
	public WorkFilter getWorkFilter() {
		if(workFilter ==null || workFilter.getCapabilities() == null){
				setUpDefaultWorkFilter();
		}
		return workFilter;
	}

	/**
	 * Goes through the same default as getWorkFilter, so a missing filter does not cause a null
	 * dereference here.
	 */
	public List<CapabilitiesModel> getCapabilities() {
		if(workFilter ==null || workFilter.getCapabilities() == null){
			setUpDefaultWorkFilter();
		}
		return workFilter.getCapabilities();
	}

	private void setUpDefaultWorkFilter(){
		workFilter = new WorkFilter(new ArrayList<>(), false);
	}

	public void setWorkFilter(WorkFilter workFilter){
		this.workFilter = workFilter;
	}

	/**
	 * Can return null; unlike getPendingUpdates there is no empty default.
	 */
	public List<DriversCard> getPayInSavedCards() {
		return payInSavedCards;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public int getNumberOfActiveSuperJobPerks() {
		return numberOfActiveSuperJobPerks;
	}

	public String getAccountNo() {
		return accountNo;
	}

	public String getSortCode() {
		return sortCode;
	}

	public boolean isInstapayEnabled()
	{
		return instapayEnabled;
	}

	public boolean isInstapayAdditionalInformationAccepted()
	{
		return instapayAdditionalInformationAccepted;
	}

	public boolean isInstapayConfigured()
	{
		return instapayConfigured;
	}

	public String getInstapayFirstName()
	{
		return instapayFirstName;
	}

	public String getInstapaySurname()
	{
		return instapaySurname;
	}
}
