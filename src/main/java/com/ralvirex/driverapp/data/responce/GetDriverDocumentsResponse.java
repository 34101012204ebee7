/*
 * Field named documents holding the list of DriverDocument entries.
 */
package com.ralvirex.driverapp.data.responce;

import com.ralvirex.driverapp.data.DriverDocument;

import java.util.ArrayList;

public class GetDriverDocumentsResponse {
    public ArrayList<DriverDocument> documents;
}
