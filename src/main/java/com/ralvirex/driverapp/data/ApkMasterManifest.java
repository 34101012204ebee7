/*
 * Holds a map of revision keys to string values, kept in insertion order; the getter returns the
 * live map.
 */
package com.ralvirex.driverapp.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApkMasterManifest {
    private Map<String, String> revisions = new LinkedHashMap<>();
    
    public Map<String, String> getRevisions() {
        return this.revisions;
    }
    
}
