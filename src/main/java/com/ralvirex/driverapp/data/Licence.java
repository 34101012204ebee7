/*
 * Describes one licence or document the driver must hold: its name, property name, document type
 * id, entered value and expiry date, plus flags saying whether an attachment, a number or an
 * expiry date is needed, whether action is required and whether it is a driver document. It is
 * Serializable and the fields are reached through plain get and set pairs.
 */
package com.ralvirex.driverapp.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class Licence implements Serializable {

    private String name;
    private boolean isAttachmentRequired;
    /**
     * Gson reads this field from the JSON key spelled licenseWarningDays.
     */
    @SerializedName("licenseWarningDays")
    private int licenceWarningDays;
    private String value;
    private Calendar expiryDate;
    private boolean actionRequired=false;
    private boolean needsNumber;
    private boolean needExpiryDate;


    public boolean getNeedExpiryDate() {
        return needExpiryDate;
    }

    public void setNeedExpiryDate(boolean needExpiryDate) {
        this.needExpiryDate = needExpiryDate;
    }


    public boolean getNeedsNumber() {
        return needsNumber;
    }

    public void setNeedsNumber(boolean needsNumber) {
        this.needsNumber = needsNumber;
    }

    public Licence(){

    }

    /**
     * Sets only the property name, name and document type id; every other field keeps its default
     * of null, false or 0.
     */
    public Licence(String propertyName, String name, Integer docTypeId){
        this.propertyName = propertyName;
        this.name = name;
        this.docTypeId = docTypeId;
    }
    public String getPropertyName() {
        return propertyName;
    }

    private String propertyName;

    public String getName()
    {
        return this.name;
    }
    public void setName (String name ) {
        this.name = name;
    }

    public String getValue()
    {
        return this.value;
    }
    public void setValue (String value ) {
        this.value = value;
    }

    public void setExpiryDate (Calendar expiryDate){
        this.expiryDate = expiryDate;
    }
    /**
     * Returns the stored Calendar itself, not a copy, so changing it changes this licence.
     */
    public Calendar getExpiryDate() {
        return this.expiryDate;
    }

    private boolean isDriverDocument = false;
    public void setAttachmentRequired (boolean  isAttachmentRequired){
        this.isAttachmentRequired = isAttachmentRequired;
    }
    public boolean isAttachmentRequired() {
        return this.isAttachmentRequired;
    }

    public int getLicenceWarningDays() {
        return licenceWarningDays;
    }

    public void setLicenceWarningDays(int days) { licenceWarningDays = days;}

    public boolean isActionRequired() {
        return actionRequired;
    }

    public void setActionRequired(boolean actionRequired) {
        this.actionRequired = actionRequired;
    }

    public boolean isDriverDocument() {
        return isDriverDocument;
    }

    public void setIsDriverDocument(boolean isDriverDocument) {
        this.isDriverDocument = isDriverDocument;
    }

    /**
     * Boxed Integer, so it is null after the no-argument constructor unless the field is filled
     * directly.
     */
    private Integer docTypeId;

    public Integer getDocTypeId() {
        return docTypeId;
    }






}
