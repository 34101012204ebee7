/*
 * Collects a recruit's contact and licensing details with the referring driver's name, number and
 * company through setters. toJsonArray then serializes them as a JSON array of single-key objects
 * in a fixed order.
 */
package com.ralvirex.driverapp.data;

import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverReferral implements Serializable {
    private static final long serialVersionUID = -2947943362443369044L;
    private String recruitName;
    private String recruitMobileNumber;
    private String recruitEmailAddress;
    private String recruitLicensingAuthority;
    private String referralName;
    private String referralDriverNumber;
    private String referralCompanyID;

    public void setRecruitName(String recruitName) {
        this.recruitName = recruitName;
    }

    public void setRecruitMobileNumber(String recruitMobileNumber) {
        this.recruitMobileNumber = recruitMobileNumber;
    }

    public void setRecruitEmailAddress(String recruitEmailAddress) {
        this.recruitEmailAddress = recruitEmailAddress;
    }

    public void setRecruitLicensingAuthority(String recruitLicensingAuthority) {
        this.recruitLicensingAuthority = recruitLicensingAuthority;
    }

    public void setReferralName(String referralName) {
        this.referralName = referralName;
    }

    public void setReferralDriverNumber(String referralDriverNumber) {
        this.referralDriverNumber = referralDriverNumber;
    }

    public void setReferralCompanyID(String referralCompanyID) {
        this.referralCompanyID = referralCompanyID;
    }

    /**
     * Rather than a single JSON object, this builds an array of objects that each hold one key and value.
     */
    public String toJsonArray() throws JSONException {
        // Each key goes into its own object, which is appended to the array before a new object is
        // started.
        JSONArray result = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        // A null value is not written out: JSONObject.put with null removes the key, so that
        // element becomes an empty object {}.
        jsonObject.put("name", recruitName);
        result.put(jsonObject);
        jsonObject = new JSONObject();

        jsonObject.put("mobile", recruitMobileNumber);
        result.put(jsonObject);
        jsonObject = new JSONObject();

        // The email is the only value skipped when null or blank, so the array then holds six
        // objects instead of seven, with license following mobile.
        if (recruitEmailAddress != null && !recruitEmailAddress.trim().isEmpty()) {
            jsonObject.put("email", recruitEmailAddress);
            result.put(jsonObject);
        }

        // This new object is needed after the email branch has appended its object; when that
        // branch is skipped, it replaces an unused empty one.
        jsonObject = new JSONObject();

        jsonObject.put("license", recruitLicensingAuthority);
        result.put(jsonObject);
        jsonObject = new JSONObject();

        jsonObject.put("referralname", referralName);
        result.put(jsonObject);
        jsonObject = new JSONObject();

        jsonObject.put("referralno", referralDriverNumber);
        result.put(jsonObject);
        jsonObject = new JSONObject();

        jsonObject.put("referralcompany", referralCompanyID);
        result.put(jsonObject);

        // Returns the compact string form of the array.
        return result.toString();
    }
}
