/*
 * Describes a document shown to the driver, with each field bound to a JSON key through Gson
 * annotations. The id comes from the autoID key, and the file type maps from extension strings
 * such as ".pdf".
 */
package com.ralvirex.driverapp.data;

import com.google.gson.annotations.SerializedName;

public class DriverDocument {

    public enum FileType {
        @SerializedName(".txt") TEXT,
        @SerializedName(".pdf") PDF
    }

    /**
     * Boxed types let a missing key stay null instead of defaulting to false.
     */
    @SerializedName("accepted")
    public Boolean accepted;

    @SerializedName("actionBy")
    public String actionBy;

    @SerializedName("autoSuspendOnReject")
    public Boolean autoSuspendOnReject;

    @SerializedName("description")
    public String description;

    @SerializedName("fileType")
    public FileType fileType;

    @SerializedName("autoID")
    public Integer id;

    @SerializedName("languageCode")
    public String languageCode;

    @SerializedName("name")
    public String name;

    @SerializedName("warningDate")
    public String warningDate;

    @SerializedName("warningMessage")
    public String warningMessage;
}
