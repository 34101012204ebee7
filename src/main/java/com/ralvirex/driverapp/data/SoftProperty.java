package com.ralvirex.driverapp.data;

/**
 * One editable ("soft") property of the driver or vehicle record, or one licence name, as the
 * licences lookup returns it. Gson fills the fields by name.
 */
public class SoftProperty {
    public String propertyName;
    public String currentValue;
    public String translatedName;
    public Integer docTypeId;
    public boolean isActionRequired;
    public int licenseWarningDays;
    public boolean isAttachmentRequired;

    public boolean requiresAttachment() {
        return isAttachmentRequired;
    }
}
