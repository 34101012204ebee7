/*
 * Holds an address lookup response as an array of Results, each with a display name and a country
 * code.
 */
package com.ralvirex.driverapp.data;

public class OSMAddressResults {

    private Results[] results;

    public Results[] getResults()
    {
        return results;
    }

    public static class Results
    {

        private String display_name;
        private String country_code;



        public String getDisplayName()
        {
            return this.display_name;
        }
        public String getCountryCode()
        {
            return this.country_code;
        }

    }



}
