/*
 * Callback fired when a document changes.
 */
package com.ralvirex.driverapp.interfaces;

public interface OnDocumentUpdatedListener {

    void onDocumentChange();
}
