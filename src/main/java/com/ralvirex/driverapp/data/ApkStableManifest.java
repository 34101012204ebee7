/*
 * Holds a single stable string value, read only through its getter.
 */
package com.ralvirex.driverapp.data;

public class ApkStableManifest {
    
    private String stable;
    
    public String getStable() {
        return this.stable;
    }
    
}
