/*
 * Holds patch keys mapped to string values in insertion order; the getter returns the live map, so
 * callers can change it.
 */
package com.ralvirex.driverapp.data;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApkVersionManifest {
    
    private Map<String, String> patches = new LinkedHashMap<>();
    
    public Map<String, String> getPatches() {
        return this.patches;
    }
    
}
