/*
 * Holds geocoding and routing settings: the directions URL, the places and asset keys, and
 * switches for the geocoder SDK, Google directions, OSM directions and Google search. No setter or
 * constructor assigns them, so values come from whatever fills the fields directly.
 */
package com.ralvirex.driverapp.data;

public class GeoCoderFile {


    private String ralvirexDirectionsUrl;
    private String placesKey;
    private boolean useGeocoderSDK;
    private String assetKey;

    private boolean useGoogleDirections;
    private boolean useOSMDirections;
    private boolean useGoogleSearch;

    public boolean useGeocoderSDK() {
        return this.useGeocoderSDK;
    }

    public String getRalvirexDirectionsUrl() {
        return this.ralvirexDirectionsUrl;
    }

    public String getPlacesKey() {
        return this.placesKey;
    }

    public String getAssetKey() {
        return this.assetKey;
    }

    public boolean useGoogleDirections(){return this.useGoogleDirections;}

    public boolean useOSMDirections(){ return this.useOSMDirections;

    }
    public boolean useGoogleSearch(){return this.useGoogleSearch;}




}
