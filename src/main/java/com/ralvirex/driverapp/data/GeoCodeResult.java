/*
 * Holds a geocoding reply: a status string, an optional error message and an array of results.
 * Each result has a formatted address, a place id and a geometry whose location gives latitude and
 * longitude.
 */
package com.ralvirex.driverapp.data;

public class GeoCodeResult {
    private Result[] results;
    private String status;
    private String error_message;

    public GeoCodeResult() {
    }

    public Result[] getResults() {
        return this.results;
    }

    /**
     * Enum.valueOf throws NullPointerException for a null status and IllegalArgumentException for
     * any string not listed below.
     */
    public STATUSES getStatus() {
        return STATUSES.valueOf(this.status);
    }

    public String getError() {
        return this.error_message;
    }

    public enum STATUSES {
        OK,
        ZERO_RESULTS,
        OVER_DAILY_LIMIT,
        OVER_QUERY_LIMIT,
        REQUEST_DENIED,
        INVALID_REQUEST,
        UNKNOWN_ERROR,
    }

    /**
     * Result, Geometry and Location are inner classes rather than static ones, so each instance is
     * tied to an enclosing GeoCodeResult.
     */
    public class Result {
        private String formatted_address;
        private String place_id;
        private Geometry geometry;

        public Result() {
        }

        public String getFormattedAddress() {
            return this.formatted_address;
        }

        public String getPlaceId() {
            return this.place_id;
        }

        public Geometry getGeometry() {
            return this.geometry;
        }
    }

    public class Geometry {
        private Location location;

        public Geometry() {
        }

        public Location getLocation() {
            return this.location;
        }
    }

    /**
     * lat and lng are primitive doubles, so they read 0 when never set.
     */
    public class Location {
        private double lng;
        private double lat;

        public Location() {
        }

        public double getLng() {
            return this.lng;
        }

        public double getLat() {
            return this.lat;
        }
    }
}
