/*
 * Holds one address suggestion, built either from raw fields or from an autocomplete prediction.
 * Each constructor scores how close the body is to the query using a case-insensitive edit
 * distance. compareTo ranks suggestions by favorite, zone, place, 2000-unit distance buckets and
 * then order. equals, hashCode and isDuplicate cover the same eight fields. writeToParcel and the
 * Parcel constructor must keep one shared field order.
 */
package com.ralvirex.driverapp.util;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvirex.driverapp.data.GoogleAutocompleteResults;

/**
 * The AddressSuggestion model - containing all information about AddressSuggestions
 */
@SuppressWarnings("UnusedDeclaration")
public class AddressSuggestion implements Comparable<AddressSuggestion>, Parcelable {

    /**
     * Coordinates closer than this count as equal in isDuplicate, so 52.1000001 and 52.1000005
     * match because they differ by 0.0000004.
     */
    private static final double EPSILON = 0.000001;

    private double latitude;
    private double longitude;
    private final String body;
    private String placeId;
    private int zoneId;
    private int order;
    /**
     * A value of -1 means no distance is known; see hasDistance.
     */
    private float distance;
    private final String query;
    /**
     * Fixed at construction from query and body, from 0 to 1, where 1 means the two are identical
     * when case is ignored.
     */
    private final double similarity;
    private boolean favorite;
    private final boolean place;

    /**
     * Secondary coordinates set only through setFallbackLocation; both zero reads as absent in
     * hasFallbackLocation.
     */
    private double fallbackLatitude;
    private double fallbackLongitude;

    public AddressSuggestion(String query, String body, double latitude, double longitude, int zoneId, float distance,
                             boolean favorite, boolean place, int order) {

        this.query = query;
        this.body = body;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zoneId = zoneId;
        this.distance = distance;
        this.similarity = calculateSimilarity(query, body);
        this.favorite = favorite;
        this.place = place;
        this.order = order;

    }

    /**
     * Latitude and longitude stay 0, so hasLocation is false until setLocation is called, and
     * distance -1 marks it as unknown.
     */
    public AddressSuggestion(String query, GoogleAutocompleteResults.Prediction prediction, int order) {
        this.query = query;
        this.body = prediction.getDescription();
        this.placeId = prediction.getPlaceId();
        this.distance = -1;
        this.zoneId = 0;
        this.order = order;
        this.similarity = calculateSimilarity(query, body);
        this.favorite = false;
        this.place = true;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field.
     */
    protected AddressSuggestion(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        fallbackLatitude = in.readDouble();
        fallbackLongitude = in.readDouble();
        body = in.readString();
        placeId = in.readString();
        zoneId = in.readInt();
        order = in.readInt();
        distance = in.readFloat();
        query = in.readString();
        similarity = in.readDouble();
        favorite = in.readByte() != 0;
        place = in.readByte() != 0;
    }

    public String getBody() {
        return body;
    }

    // Like equals, but compares coordinates with a small tolerance
    public boolean isDuplicate(Object o) {

        // Distance, query, similarity and fallback coordinates are not compared, so suggestions
        // differing only in those still count as duplicates.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressSuggestion that = (AddressSuggestion) o;

        if (!equals(that.latitude, latitude)) return false;
        if (!equals(that.longitude, longitude)) return false;
        if (zoneId != that.zoneId) return false;
        if (order != that.order) return false;
        if (favorite != that.favorite) return false;
        if (place != that.place) return false;
        if (placeId != null ? !placeId.equals(that.placeId) : that.placeId != null) return false;
        return !(body != null ? !body.equals(that.body) : that.body != null);

    }

    @Override
    public boolean equals(Object o) {
        //Check if the *exact* same object
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressSuggestion that = (AddressSuggestion) o;

        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches the doubleToLongBits hashing below.
        if (Double.compare(that.latitude, latitude) != 0) return false;
        if (Double.compare(that.longitude, longitude) != 0) return false;
        if (zoneId != that.zoneId) return false;
        if (order != that.order) return false;
        if (favorite != that.favorite) return false;
        if (place != that.place) return false;
        if (placeId != null ? !placeId.equals(that.placeId) : that.placeId != null) return false;
        return !(body != null ? !body.equals(that.body) : that.body != null);
    }

    @Override
    public int hashCode() {
        // Mixes the same fields as equals with the multiplier 31, so equal objects hash equally;
        // keep both methods in step when fields change.
        int result;
        long temp;
        temp = Double.doubleToLongBits(latitude);
        result = (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + (body != null ? body.hashCode() : 0);
        result = 31 * result + zoneId;
        result = 31 * result + order;
        result = 31 * result + (placeId != null ? placeId.hashCode() : 0);
        result = 31 * result + (favorite ? 1 : 0);
        result = 31 * result + (place ? 1 : 0);
        return result;
    }

    @Override
    public int compareTo(AddressSuggestion another) {

        // In ascending order favorites, then zones, then places sort after the others, so a sorted
        // list ends with them.
        if (isFavorite() && !another.isFavorite()) return +1;
        if (!isFavorite() && another.isFavorite()) return -1;

        if (isZone() && !another.isZone()) return +1;
        if (!isZone() && another.isZone()) return -1;

        if (isPlace() && !another.isPlace()) return +1;
        if (!isPlace() && another.isPlace()) return -1;

        // The check uses this suggestion's hasDistance. Distances fall into buckets of 2000, so
        // 1500 and 1999 tie in bucket 0 while 2100 lands in bucket 1. A farther other suggestion
        // returns +1, so the nearer one sorts later.
        if (hasDistance()) {
            int d1 = ((int) another.getDistance()) / 2000;
            int d2 = ((int) distance) / 2000;
            if (d1 > d2) return +1;
            if (d1 < d2) return -1;
        }

        // Ties fall to order: a lower order returns +1 and so sorts after a higher one.
        if (order < another.getOrder()) return +1;
        if (order > another.getOrder()) return -1;

        return 0;
    }

    /**
     * The exact check comes first so equal infinities, whose difference is NaN, still count as
     * equal.
     */
    private static boolean equals(double a, double b) {
        return a == b || Math.abs(a - b) < EPSILON;
    }

    private static Double calculateSimilarity(String query, String body) {

        // Two nulls score 1 and one null scores 0. For example, query "main" and body "maine" swap
        // so the longer has 5 chars, and edit distance 1 gives (5 - 1) / 5 = 0.8.
        if (query == null && body == null) return 1.0;
        if (query == null || body == null) return 0.0;

        // Ensure the longest string
        if (query.length() < body.length()) {
            String temp = query;
            query = body;
            body = temp;
        }

        int longest = query.length();

        // Only reached when both strings are empty; returns 1 instead of dividing by zero.
        if (longest == 0) {
            return 1.0;
        } else {
            return (longest - editDistance(query, body)) / (double) longest;
        }

    }

    /**
     * Levenshtein distance over lowercased strings using one row of costs. costs[j] holds the
     * previous row's distance for the first j chars of s2, and lastValue holds the current row's
     * value being built. For example, "ab" against "b" gives 1.
     */
    private static int editDistance(String s1, String s2) {
        s1 = s1.toLowerCase();
        s2 = s2.toLowerCase();

        int[] costs = new int[s2.length() + 1];
        for (int i = 0; i <= s1.length(); i++) {
            int lastValue = i;
            for (int j = 0; j <= s2.length(); j++) {
                // First row: turning an empty prefix of s1 into j chars of s2 costs j insertions.
                if (i == 0)
                    costs[j] = j;
                else {
                    if (j > 0) {
                        // costs[j - 1] has not yet been overwritten for this row, so it is still
                        // the diagonal value from the previous row.
                        int newValue = costs[j - 1];
                        // Matching characters keep the diagonal unchanged; otherwise take the
                        // cheapest of substitution, insertion (left) and deletion (up), plus one.
                        if (s1.charAt(i - 1) != s2.charAt(j - 1))
                            newValue = Math.min(Math.min(newValue, lastValue),
                                    costs[j]) + 1;
                        // The slot for j - 1 is no longer needed as a previous-row value, so it
                        // now takes the current row's finished value.
                        costs[j - 1] = lastValue;
                        lastValue = newValue;
                    }
                }
            }
            // The last column is written after the inner loop, since that loop only fills slot j -
            // 1.
            if (i > 0)
                costs[s2.length()] = lastValue;
        }
        return costs[s2.length()];
    }

    private double getSimilarity() {
        return similarity;
    }

    private float getDistance() {
        return distance;
    }

    public int getZoneId() {
        return zoneId;
    }

    public int getOrder() {
        return order;
    }

    public boolean isZone() {
        return zoneId != 0;
    }

    public boolean isPlace() {
        return place;
    }

    public boolean hasDistance() {
        // Only -1 marks an unknown distance; any other value, including 0, counts as known.
        return distance != -1;
    }

    public boolean hasLocation() {
        // A location at exactly 0, 0 reads as no location.
        return longitude != 0 || latitude != 0;
    }

    public void setIsFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getPlaceId() {
        return placeId;
    }

    public void setFallbackLocation(double latitude, double longitude) {
        fallbackLatitude = latitude;
        fallbackLongitude = longitude;
    }

    public boolean hasFallbackLocation() {
        return fallbackLongitude != 0 || fallbackLatitude != 0;
    }

    public double getFallbackLongitude() {
        return fallbackLongitude;
    }

    public double getFallbackLatitude() {
        return fallbackLatitude;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor field by field; each boolean goes out
        // as a single byte.
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(fallbackLatitude);
        dest.writeDouble(fallbackLongitude);
        dest.writeString(body);
        dest.writeString(placeId);
        dest.writeInt(zoneId);
        dest.writeInt(order);
        dest.writeFloat(distance);
        dest.writeString(query);
        dest.writeDouble(similarity);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeByte((byte) (place ? 1 : 0));
    }

    /**
     * Parcelable rebuilds instances through the protected Parcel constructor.
     */
    public static final Creator<AddressSuggestion> CREATOR = new Creator<AddressSuggestion>() {
        @Override
        public AddressSuggestion createFromParcel(Parcel in) {
            return new AddressSuggestion(in);
        }

        @Override
        public AddressSuggestion[] newArray(int size) {
            return new AddressSuggestion[size];
        }
    };

}
