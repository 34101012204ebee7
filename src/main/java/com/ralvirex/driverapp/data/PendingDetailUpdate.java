package com.ralvirex.driverapp.data;

import java.io.Serializable;

/**
 * A change to a driver or vehicle detail or licence that the office has not yet approved, as the
 * web API lists it in the driver/vehicle details, or one the driver is about to send.
 */
public class PendingDetailUpdate implements Serializable {
    private String updatedField;
    private String newValue;
    private Integer documentTypeId;
    private Integer attachmentId;
    private boolean rejected;
    private String rejectionReason;

    public PendingDetailUpdate() {
    }

    public String getUpdatedField() {
        return updatedField;
    }

    public void setUpdatedField(String updatedField) {
        this.updatedField = updatedField;
    }

    public String getNewValue() {
        return newValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public Integer getDocumentTypeId() {
        return documentTypeId;
    }

    public void setDocumentTypeId(Integer documentTypeId) {
        this.documentTypeId = documentTypeId;
    }

    public Integer getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(Integer attachmentId) {
        this.attachmentId = attachmentId;
    }

    public boolean isRejected() {
        return rejected;
    }

    public String getRejectionReason() {
        return rejectionReason;
    }
}
