/*
 * Suggests addresses and turns typed text or positions into coordinates, combining local matches
 * with geocoding lookups on the Google Maps web services or the platform Geocoder. A typed query
 * first matches the job's favourite destinations and the known zones, then a postcode filter may
 * schedule a SearchRunner on the main-looper handler after 500 ms. The runner serves cached
 * suggestions or starts an AutocompleteTask, and each background task reports back through
 * DataStore.getGeoSubject() to the matching notify method. That method delivers results only while
 * they still belong to the latest query, address, position or place suggestion kept in the
 * current* fields. Four listener sets receive the four kinds of result.
 */
package com.ralvirex.driverapp.util;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.ZoneDistanceController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.GeoCodeResult;
import com.ralvirex.driverapp.data.GoogleAddressResults;
import com.ralvirex.driverapp.data.GoogleAutocompleteResults;
import com.ralvirex.driverapp.data.TimedRalvirexZone;
import com.ralvirex.driverservice.RalvirexDestination;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexStatus;
import com.ralvirex.driverservice.RalvirexZone;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GeoSubject {
    /**
     * Bound to the main looper, so debounced SearchRunner callbacks run on the main thread, where
     * AsyncTask.execute and the shared fields are used.
     */
    private final Handler handler;

    /**
     * Used as the context for the no-results toasts.
     */
    private final MainApplication mainApplication;

    /**
     * Leaves results null, so autocomplete, searchInitial or clear must run before any path that
     * reads it, such as notifyListeners.
     */
    GeoSubject(MainApplication mainApplication) {
        this.mainApplication = mainApplication;
        handler = new Handler(Looper.getMainLooper());

        listenerSet = new HashSet<>();
        locationListenerSet = new HashSet<>();
        placesDetailListenerSet = new HashSet<>();
        searchListenerSet = new HashSet<>();
    }

    /**
     * Returns the first address line when the Address has one (max index 0 or more), otherwise the
     * thoroughfare, which can itself be null.
     */
    private static String getFormattedAddress(Address address) {
        if (address.getMaxAddressLineIndex() >= 0) {
            return address.getAddressLine(0);
        } else {
            return address.getThoroughfare();
        }
    }

    /**
     * HashSets, so attaching one listener twice still gives one callback, in no set order; a
     * listener must not attach or remove inside its own callback while its set is being iterated.
     */
    private final HashSet<AutocompleteListener> listenerSet;
    private final HashSet<LocationListener> locationListenerSet;
    private final HashSet<PlacesDetailListener> placesDetailListenerSet;
    private final HashSet<SearchListener> searchListenerSet;

    /**
     * The pending debounced lookup; removing its callbacks before it fires cancels the remote
     * request for an outdated query.
     */
    private SearchRunner searchRunner;
    /**
     * Collects favourites, zones and remote suggestions for the current query; notifyListeners
     * dedupes and sorts a copy of it.
     */
    private ArrayList<AddressSuggestion> results;
    /**
     * Address of the latest search; a GeoCodeTask result is delivered only while it still equals
     * this.
     */
    private String currentAddress;
    private Location currentLocation;
    private String currentQuery;
    /**
     * Last position sent to reverse geocoding, used both to skip repeats and to drop stale
     * answers.
     */
    private LatLng currentLocationQuery;
    private AddressSuggestion currentPlaceSuggestion;
    /**
     * False while a remote autocomplete, search or place lookup is pending; public methods return
     * its negation.
     */
    private boolean finishedAddress = true;
    /**
     * Set when the latest search ended with no results, so repeating that search shows the toast
     * again without a new request.
     */
    private boolean zeroResults = false;

    /**
     * Returns true when a remote autocomplete lookup has been scheduled, false when only local
     * matches are shown; listeners are always notified synchronously before returning.
     */
    public boolean autocomplete(String newQuery, Location newLocation)
    {
        // Clears the search address, so a GeoCodeTask still running is dropped on arrival and
        // search() with the same address later runs again.
        currentAddress = "";
        // A first call with a null query is turned into an empty one so local matches still load;
        // a later null query only re-notifies the existing results.
        if (currentQuery == null && newQuery == null) {
            newQuery = "";
        }
        // Queries equal after trimming count as unchanged, so "abc " after "abc" does no new work.
        if (newQuery != null && (currentQuery == null || !newQuery.trim().equals(currentQuery.trim()))) {
            if (searchRunner != null) {
                GeoSubject.logEvent("API_Avoided", "Places Autocomplete in delay");
                // Cancels the delayed runner of the previous query; a task already running still
                // finishes, but its results fail the query check in
                // notifyAddressSuggestionsListeners.
                handler.removeCallbacks(searchRunner);
                searchRunner = null;
            }
            // Collapses every whitespace run to one space, so at most a single leading space can
            // remain for the next step to drop.
            newQuery = newQuery.replaceAll("\\s+", " ");
            // drop a single leading space
            if (newQuery.length() > 0 && newQuery.charAt(0) == ' ') {
                if (newQuery.length() > 1) {
                    newQuery = newQuery.substring(1);
                } else {
                    newQuery = "";
                }
            }
            // Local matches go in first, so on duplicates they win over remote suggestions in
            // notifyListeners.
            results = new ArrayList<>();
            currentQuery = newQuery;
            currentLocation = newLocation;

            setupJobFavorites();
            setupZones();

            // When search is disabled, finishedAddress keeps its previous value and only local
            // matches are shown.
            if (ApiConfiguration.getDriverSettings().isSearchEnabled()) {
                // Remote lookup needs more than two characters after trimming and fewer than five
                // local matches; five or more favourite and zone hits skip the request.
                if (newQuery.trim().length() > 2 && results.size() < 5) {
                    boolean isMostLikelyPostcode = false;

                    String query = newQuery.trim();

                    // if it starts with a number, remove it before checking
                    if (Character.isDigit(query.charAt(0))) {
                        // Strips a leading house number such as "12 " or "4a " plus its spaces,
                        // e.g. "12 high street" leaves "high street" for the checks below.
                        Pattern pattern = Pattern.compile("^\\d\\S{0,3}\\s+");
                        Matcher matcher = pattern.matcher(query);
                        if (matcher.find()) {
                            // The offset comes from the trimmed string but applies to newQuery;
                            // both start at the same character because the leading space was
                            // already dropped.
                            query = newQuery.substring(matcher.end());
                        }
                    }
                    if (query.length() > 2) {

                        // Any remaining text over two characters starts as searchable; only the
                        // partial-postcode shapes below turn it off, so "high street" (no
                        // letters-then-digit start) is searched.
                        isMostLikelyPostcode = true;
                        query = query.toLowerCase();
                        Pattern pattern = Pattern.compile("^\\w{1,2}\\d");
                        Matcher matcher = pattern.matcher(query);

                        if (matcher.find()) {
                            isMostLikelyPostcode = true;

                            // partial postcodes are not searched unless the query is a full postcode
                            if (!query.matches("^\\w{1,2}\\d{1,2}\\s?\\d\\w{1,2}")) {
                                // Each check is a full match, so it rejects only the exact partial
                                // form, e.g. "e1 6" matches this pattern and is not searched.
                                if (isMostLikelyPostcode && query.matches("^\\w{1,2}\\d{1,2}\\s?\\d")) {
                                    isMostLikelyPostcode = false;
                                }

                                // Rejects an outward code alone, e.g. "sw1" or "sw1 ", with no
                                // inward part typed yet.
                                if (isMostLikelyPostcode && query.matches("^\\w{1,2}\\d{1,2}\\s?")) {
                                    isMostLikelyPostcode = false;
                                }

                                // matches() needs the whole string, so with a three-character
                                // minimum this catches forms like "ab1".
                                if (isMostLikelyPostcode && query.matches("^\\w{1,2}\\d")) {
                                    isMostLikelyPostcode = false;
                                }
                            }

                            // A second pass for the listed area prefixes, which allow an extra
                            // letter after the district digits; "sw1a 1aa" fails the general full
                            // pattern but matches this one, so it stays searchable.
                            if (!query.matches("^(n|nw|w|wc|sw|se|ec|e)" + "\\d{1,2}\\w?\\s?\\d\\w{1,2}")) {
                                // E.g. "sw1a 1" matches here and is held back until the inward
                                // code has a letter.
                                if (isMostLikelyPostcode && query.matches("^(n|nw|w|wc|sw|se|ec|e)" + "\\d{1,2}\\w?\\s?\\d")) {
                                    isMostLikelyPostcode = false;
                                }

                                if (isMostLikelyPostcode && query.matches("^(n|nw|w|wc|sw|se|ec|e)" + "\\d{1,2}\\w?\\s?")) {
                                    isMostLikelyPostcode = false;
                                }

                                if (isMostLikelyPostcode && query.matches("^(n|nw|w|wc|sw|se|ec|e)" + "\\d")) {
                                    isMostLikelyPostcode = false;
                                }
                            }
                        }
                    }

                    if (isMostLikelyPostcode) {
                        searchRunner = new SearchRunner(newQuery, currentLocation);
                        // Debounces typing: a new query within 500 ms removes this runner before
                        // it fires.
                        handler.postDelayed(searchRunner, 500);
                        finishedAddress = false;
                    } else {
                        finishedAddress = true;
                        GeoSubject.logEvent("API_Avoided", "Places Autocomplete query filter");
                    }
                } else {
                    // Queries of two characters or fewer, or with five or more local matches, mark
                    // the lookup as finished.
                    finishedAddress = true;
                    GeoSubject.logEvent("API_Avoided", "Places Autocomplete query filter");
                }
            }
        }
        notifyListeners();
        // True tells the caller a remote result is still to come.
        return !finishedAddress;
    }


    /**
     * Reverse-geocodes a position; when search is disabled, the point is 0,0 or it equals the last
     * queried point, an empty address is sent instead.
     */
    public void getLocationData(LatLng newQuery) {
        // That empty answer reaches listeners only when newQuery equals currentLocationQuery; for
        // a disabled or 0,0 request at a new point, notifyLocationListeners delivers nothing.
        // Repeating a position yields "" rather than the address found earlier.
        if (!ApiConfiguration.getDriverSettings().isSearchEnabled() || (newQuery.latitude == 0.0 && newQuery.longitude == 0.0) || newQuery.equals(currentLocationQuery)) {
            notifyLocationListeners("", newQuery);
        } else {
            // Recorded before the task starts so only the newest request's answer passes
            // notifyLocationListeners.
            currentLocationQuery = newQuery;
            GetAddressPositionTask getAddressPositionTask = new GetAddressPositionTask(currentLocationQuery);
            getAddressPositionTask.execute();
        }
    }

    /**
     * Matches favourite streets against the query case-insensitively; an empty query matches every
     * favourite because every string contains "".
     */
    private void setupJobFavorites() {
        RalvirexJob job = JobController.getJob();

        if (job != null && job.FavouriteDestinations != null) {
            for (RalvirexDestination dest : job.FavouriteDestinations) {
                if (dest.Street.toLowerCase().contains(currentQuery.toLowerCase())) {
                    Location loc = UtilMethods.toLocation("favLoc", dest.Latitude, dest.Longitude);

                    // Distance stays -1 when no current location is known.
                    float distance = -1;
                    if (currentLocation != null)
                        distance = loc.distanceTo(currentLocation);
                    results.add(new AddressSuggestion(currentQuery, dest.Street, loc.getLatitude(), loc.getLongitude(), dest.Zone, distance, true, false, 0));
                }
            }
        }
    }

    /**
     * Adds each zone whose trimmed name contains the query, but only zones with a known centre.
     */
    private void setupZones() {
        List<TimedRalvirexZone> zones = ZonesController.getZones();
        for (TimedRalvirexZone zone : zones) {

            RalvirexZone ralvirexZone = zone.getZone();
            if (ralvirexZone.Name.trim().toLowerCase().contains(currentQuery.toLowerCase())) {
                LatLng center = ZoneDistanceController.getCenter(ralvirexZone.ZoneId);
                Float distance = ZoneDistanceController.getDistance(ralvirexZone.ZoneId);
                if (center != null) {
                    // Without a stored distance, the driver's current zone gets 0 and every other
                    // zone 100000, ranking the current zone ahead of unmeasured ones.
                    if (distance == null) {
                        RalvirexStatus status = StatusController.getStatus();
                        if (status != null && status.Zone == ralvirexZone.ZoneId) {
                            distance = 0f;
                        } else {
                            distance = 100000f;
                        }
                    }
                    results.add(new AddressSuggestion(currentQuery, ralvirexZone.Name.trim(), center.latitude, center.longitude, ralvirexZone.ZoneId, distance, false, false, 0));
                }
            }
        }
    }


    /**
     * Keeps the first of each group of duplicates, so earlier entries (local matches before remote
     * ones) survive, then sorts by AddressSuggestion's natural order and reverses it into
     * descending order.
     */
    private void notifyListeners() {
        ArrayList<AddressSuggestion> toRet = new ArrayList<>();
        for (AddressSuggestion suggestion : results) {
            boolean duplicate = false;
            for (AddressSuggestion retSuggestion : toRet) {
                if (retSuggestion.isDuplicate(suggestion)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                toRet.add(suggestion);
            }
        }

        Collections.sort(toRet);
        Collections.reverse(toRet);

        // Each call hands listeners a fresh list; the flag tells them whether a remote lookup is
        // still pending.
        for (AutocompleteListener listener : listenerSet) {
            listener.result(toRet, finishedAddress);
        }
    }

    /**
     * Marks the lookup finished and re-sends current results, but only when the reply belongs to
     * the current query.
     */
    private void notifyListeners(String newQuery) {
        if (UtilMethods.equals(newQuery, this.currentQuery)) {
            finishedAddress = true;
            notifyListeners();
        }
    }

    /**
     * Appends remote suggestions only for the current query; a null list, from a failed request,
     * adds nothing and sends no second notification.
     */
    private void notifyAddressSuggestionsListeners(ArrayList<AddressSuggestion> suggestions, String query) {
        if (query.equals(this.currentQuery)) {
            if (suggestions != null) {
                results.addAll(suggestions);
                notifyListeners();
            }
        }
    }

    /**
     * A null address from a failed lookup is never delivered, so listeners hear nothing on
     * failure.
     */
    private void notifyLocationListeners(String address, LatLng location) {
        // notifies listeners only when the result belongs to the latest query
        if (location.equals(this.currentLocationQuery) && address != null) {
            for (LocationListener listener : locationListenerSet) {
                listener.result(address, location);
            }
        }
    }

    /**
     * Only the latest selected suggestion is completed; a null location from a failed lookup sends
     * no callback.
     */
    private void notifyPlacesDetailListeners(AddressSuggestion input, LatLng location) {
        // notifies listeners only when the result belongs to the latest query
        if (input.equals(this.currentPlaceSuggestion) && location != null) {
            // input equals currentPlaceSuggestion here, so the coordinates are written into the
            // suggestion object that was requested.
            currentPlaceSuggestion.setLocation(location.latitude, location.longitude);
            for (PlacesDetailListener listener : placesDetailListenerSet) {
                listener.result(currentPlaceSuggestion);
            }
        }
    }

    /**
     * Needs a non-empty body when the platform Geocoder is used, or a non-empty place id
     * otherwise; inputs failing that are ignored.
     */
    public void getPlaceDetails(AddressSuggestion input) {
        if (input != null && ((Configuration.useGeocoderSDK && input.getBody() != null && !input.getBody().isEmpty())
                || (!Configuration.useGeocoderSDK && input.getPlaceId() != null && !input.getPlaceId().isEmpty()))) {
            // Asking again for the current suggestion starts no second lookup.
            if (!input.equals(currentPlaceSuggestion)) {
                currentPlaceSuggestion = input;
                finishedAddress = false;
                GeoCodePlaceIDTask geocodePlaceIDTask = new GeoCodePlaceIDTask(currentPlaceSuggestion);
                geocodePlaceIDTask.execute();
            }
        }
    }

    /**
     * Delivers search results only for the latest address; null or empty results set zeroResults
     * and show a long toast, and listeners still receive the null or empty list.
     */
    private void notifySearchListeners(ArrayList<AddressSuggestion> suggestions, String newAddress) {
        if (newAddress.equals(currentAddress)) {
            finishedAddress = true;

            if (suggestions == null || suggestions.isEmpty()) {
                zeroResults = true;
                Toast.makeText(mainApplication, R.string.no_results, Toast.LENGTH_LONG).show();
            } else {
                zeroResults = false;
            }

            // Always passes true, since the search is complete by the time this runs.
            for (SearchListener listener : searchListenerSet) {
                listener.result(suggestions, true);
            }
        }
    }

    /**
     * Geocodes a full address; null or empty input does nothing and only reports the current
     * pending state.
     */
    public boolean search(String newAddress, Location newLocation) {
        if (newAddress != null && !newAddress.isEmpty()) {
            // A new address cancels the debounced autocomplete and starts a GeoCodeTask; the same
            // address while still pending does nothing.
            if (!newAddress.equals(currentAddress)) {
                if (searchRunner != null) {
                    GeoSubject.logEvent("API_Avoided", "Places Autocomplete with search");
                    handler.removeCallbacks(searchRunner);
                    searchRunner = null;
                }
                currentAddress = newAddress;
                currentLocation = newLocation;
                finishedAddress = false;
                zeroResults = false;

                new GeoCodeTask(newAddress, newLocation).execute();
            } else if (finishedAddress && zeroResults) {
                // Re-searching an address that already gave no results repeats the toast, shorter,
                // without a request.
                Toast.makeText(mainApplication, R.string.no_results, Toast.LENGTH_SHORT).show();
            }
        }

        // True while the geocoding for currentAddress is still running.
        return !finishedAddress;
    }

    /**
     * Wraps one key and value in a Bundle and logs it under the fixed event name "Google_API"
     * through the logger from MainApplication.getAnswers().
     */
    private static void logEvent(String eventName, String eventValue) {
        Bundle bundle = new Bundle();
        bundle.putString(eventName, eventValue);

        MainApplication.getAnswers().logEvent("Google_API", bundle);
    }
    /****************EXTERNAL SEARCH OPTIONS********************/
    public void searchInitial(Location newLocation) {
        // Resets to an empty query, which matches every zone with a centre and every favourite,
        // with distances from the given location.
        results = new ArrayList<>();
        currentQuery = "";
        currentLocation = newLocation;

        // Zones go before favourites here, unlike autocomplete, so when the two duplicate each
        // other the zone entry is kept.
        setupZones();
        setupJobFavorites();
        notifyListeners();
    }

    public void clear() {
        results = new ArrayList<>();
        currentQuery = "";

        // Keeps the last location for distances and leaves finishedAddress as it was.
        setupJobFavorites();
        setupZones();

        notifyListeners();
    }

    // autocomplete
    public void attach(AutocompleteListener listener) {
        listenerSet.add(listener);
    }

    public void remove(AutocompleteListener listener) {
        listenerSet.remove(listener);
    }

    // get address from position
    public void attach(LocationListener listener) {
        locationListenerSet.add(listener);
    }

    public void remove(LocationListener listener) {
        locationListenerSet.remove(listener);
    }

    // get address details from placesID
    public void attach(PlacesDetailListener listener) {
        placesDetailListenerSet.add(listener);
    }

    public void remove(PlacesDetailListener listener) {
        placesDetailListenerSet.remove(listener);
    }

    // search by address
    public void attach(SearchListener listener) {
        searchListenerSet.add(listener);
    }

    public void remove(SearchListener listener) {
        searchListenerSet.remove(listener);
    }

    /**
     * Receives the deduped, descending list and whether the remote lookup has finished.
     */
    public interface AutocompleteListener {
        void result(ArrayList<AddressSuggestion> suggestions, boolean isFinished);
    }

    /**
     * The first argument carries the resolved address text, "" for a skipped lookup; the second is
     * the position it belongs to.
     */
    public interface LocationListener {
        void result(String suggestions, LatLng input);
    }

    /**
     * Receives the chosen suggestion with its coordinates filled in.
     */
    public interface PlacesDetailListener {
        void result(AddressSuggestion completeSuggestion);
    }

    /**
     * Receives geocoded search results, which can be null or empty; the flag is always true from
     * this class.
     */
    public interface SearchListener {
        void result(ArrayList<AddressSuggestion> results, boolean isFinished);
    }

    /**
     * Static, so it reaches the live instance through DataStore.getGeoSubject() and holds no
     * reference to this object.
     */
    public static class SearchRunner implements Runnable {
        private final String newQuery;
        private final Location newLocation;

        SearchRunner(String newQuery, Location newLocation) {
            super();
            this.newQuery = newQuery;
            this.newLocation = newLocation;
        }

        @Override
        public void run() {
            // A cache hit marks the query finished and appends the cached suggestions without a
            // network call.
            if (DataStore.checkAddressCache(newQuery, newLocation)) {
                // Called first so listeners get local results marked finished, then a second
                // callback with the cached suggestions added.
                DataStore.getGeoSubject().notifyListeners(newQuery);
                DataStore.getGeoSubject().notifyAddressSuggestionsListeners(DataStore.getFromAddressCache(newQuery), newQuery);
                GeoSubject.logEvent("API Avoided", "Places Autocomplete used cache");
            } else {
                // The location becomes params[0] of the task and may be null.
                new AutocompleteTask(newQuery).execute(newLocation);
            }
        }
    }

    /**
     * Reverse-geocodes one position in the background; any failure or a disabled setting gives
     * null, which notifyLocationListeners ignores.
     */
    private static class GetAddressPositionTask extends AsyncTask<Void, Void, String> {
        private final LatLng newQuery;
        private final OkHttpClient client;

        GetAddressPositionTask(LatLng newQuery) {
            super();

            this.newQuery = newQuery;
            this.client = HttpClientBuilder.getClient(HttpClientBuilder.TIMEOUT.LONG);
        }

        @Override
        protected String doInBackground(Void... params) {
            String address = null;

            double latitude = newQuery.latitude;
            double longitude = newQuery.longitude;

            try {
                // Checked again in the background, since the setting can change between scheduling
                // and running.
                if (ApiConfiguration.getDriverSettings().isSearchEnabled()) {
                    GeoSubject.logEvent("API", "Reverse Geocode");
                    address = googleReverseGeocode(latitude, longitude);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return address;
        }

        private String googleReverseGeocode(double latitude, double longitude) throws IOException {
            if (Configuration.useGeocoderSDK) {
                // Asks for at most one address; an empty list makes get(0) throw, which
                // doInBackground records and turns into null.
                return GeoSubject.getFormattedAddress(new Geocoder(DataStore.getMainApplication()).getFromLocation(latitude, longitude, 1).get(0));
            } else {
                // Locale.ENGLISH keeps a dot as decimal separator; %f prints six decimals, e.g.
                // 51.5 gives 51.500000.
                String query = String.format(Locale.ENGLISH, "latlng=%f,%f&sensor=true&key=%s", latitude, longitude, ApiConfiguration.getDriverSettings().getGoogleAssetKey());
                // encodedQuery uses the prepared string as-is, without encoding it again.
                HttpUrl urlBuilder = new HttpUrl.Builder().scheme("https").host("maps.googleapis.com").encodedPath("/maps/api/geocode/json").encodedQuery(query).build();

                Request.Builder requestBuilder = new Request.Builder().url(urlBuilder);
                requestBuilder.get();
                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();

                // Closes the failed response before throwing, so the exception ends as a recorded
                // null result.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("maps.googleapis.com Response failed, Unexpected code " + response);
                }
                ResponseBody responseBody = response.body();
                Gson gson = new Gson();
                Type googleAddressReultsType = new TypeToken<GoogleAddressResults>() {
                }.getType();
                GoogleAddressResults autocompleteResults = gson.fromJson(responseBody.string(), googleAddressReultsType);

                List<GoogleAddressResults.Geocode> geocodeList = autocompleteResults.getResults();
                // Only the first result's formatted address is used.
                return geocodeList.get(0).getFormattedAddress();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the current-position check and listener calls happen
            // there.
            DataStore.getGeoSubject().notifyLocationListeners(result, newQuery);
        }
    }

    /**
     * Resolves coordinates for a suggestion in order: platform Geocoder on its body, then the
     * suggestion's own fallback position, then a web geocode by place id.
     */
    private static class GeoCodePlaceIDTask extends AsyncTask<Void, Void, LatLng> {
        private final AddressSuggestion addressSuggestion;
        private final OkHttpClient client;

        GeoCodePlaceIDTask(AddressSuggestion addressSuggestion) {
            super();

            this.addressSuggestion = addressSuggestion;
            this.client = HttpClientBuilder.getClient(HttpClientBuilder.TIMEOUT.LONG);
        }

        @Override
        protected LatLng doInBackground(Void... params) {
            // Stays null when every step fails, so no detail listener is called.
            LatLng location = null;
            List<Address> addresses = null;

            try {
                // Geocoder errors are swallowed here, so a failure falls through to the fallback
                // position or the place-id lookup.
                if (Configuration.useGeocoderSDK) {
                    try {
                        addresses = new Geocoder(DataStore.getMainApplication()).getFromLocationName(addressSuggestion.getBody(), 1);
                    } catch (Exception ignored) {
                        // geocoder failures fall back to the other lookups
                    }
                }

                if (addresses != null && !addresses.isEmpty()) {
                    location = new LatLng(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());

                } else if (addressSuggestion.hasFallbackLocation()) {
                    // Used when the Geocoder is off or found nothing, avoiding a web request.
                    location = new LatLng(addressSuggestion.getFallbackLatitude(), addressSuggestion.getFallbackLongitude());

                } else if (ApiConfiguration.getDriverSettings().isSearchEnabled()) {

                    GeoSubject.logEvent("API", "Geocode PlaceID");
                    // Place id and key are inserted unencoded into the query string.
                    String query = String.format(Locale.ENGLISH, "place_id=%s&key=%s", addressSuggestion.getPlaceId(), ApiConfiguration.getDriverSettings().getGoogleAssetKey());
                    HttpUrl urlBuilder = new HttpUrl.Builder().scheme("https").host("maps.googleapis.com").encodedPath("/maps/api/geocode/json").encodedQuery(query).build();
                    Request request = new Request.Builder().url(urlBuilder).get().build();
                    Response response = client.newCall(request).execute();

                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        String bodyStr = body.string();

                        Gson gson = new Gson();
                        Type geoCodeResultType = new TypeToken<GeoCodeResult>() {
                        }.getType();
                        GeoCodeResult result = gson.fromJson(bodyStr, geoCodeResultType);
                        // On an OK status only the first result's geometry location is used.
                        if (result.getStatus() == GeoCodeResult.STATUSES.OK) {

                            GeoCodeResult.Result firstResult = result.getResults()[0];
                            GeoCodeResult.Location locationResult = firstResult.getGeometry().getLocation();

                            location = new LatLng(locationResult.getLat(), locationResult.getLng());
                        } else if (result.getStatus() == GeoCodeResult.STATUSES.ZERO_RESULTS || result.getResults().length == 0) {
                            // ZERO_RESULTS, or an empty result array, adds the suggestion body to
                            // the recorded error; other statuses give a shorter message.
                            throw new IOException("maps.googleapis.com Geocode failed, status " + result.getStatus() + " address " + addressSuggestion.getBody() + " details " + result.getError());
                        } else {
                            throw new IOException("maps.googleapis.com Geocode failed, status " + result.getStatus() + " details " + result.getError());
                        }
                    } else {
                        response.close();
                        // Closes the failed response before throwing; the catch below records it
                        // and the location stays null.
                        throw new IOException("maps.googleapis.com Response failed, Unexpected code " + response);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return location;
        }

        @Override
        protected void onPostExecute(LatLng result) {
            super.onPostExecute(result);
            try {
                // Wrapped so an exception thrown by a listener is recorded rather than crashing
                // the main thread.
                DataStore.getGeoSubject().notifyPlacesDetailListeners(addressSuggestion, result);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Geocodes a full address into ranked suggestions; any failure returns null, which
     * notifySearchListeners treats as no results.
     */
    private static class GeoCodeTask extends AsyncTask<Void, Void, ArrayList<AddressSuggestion>> {
        private final String address;
        private final Location location;
        private final OkHttpClient client;

        GeoCodeTask(String address, Location location) {
            super();

            this.address = address;
            this.location = location;
            this.client = HttpClientBuilder.getClient(HttpClientBuilder.TIMEOUT.LONG);
        }

        @Override
        protected ArrayList<AddressSuggestion> doInBackground(Void... params) {
            ArrayList<AddressSuggestion> results = null;
            try {
                // The Geocoder path is tried whenever it is configured, without the search-enabled
                // check used by the web path.
                if (Configuration.useGeocoderSDK) {
                    Geocoder geoCoder = new Geocoder(DataStore.getMainApplication());

                    // Limits results to a box built by UtilMethods.toBounds around the current
                    // location, with 75000 as the size argument.
                    LatLngBounds bounds = UtilMethods.toBounds(UtilMethods.toLatLng(location), 75000);
                    // Asks for at most five matches inside that box.
                    List<Address> addressResults = geoCoder.getFromLocationName(address, 5, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude);

                    results = new ArrayList<>();

                    // i numbers the results in the order returned, so the first match gets 0.
                    int i = 0;
                    for (Address aResult : addressResults) {
                        Location resultLocation = UtilMethods.toLocation("Result", aResult.getLatitude(), aResult.getLongitude());
                        float distance = -1f;
                        if (location != null) {
                            distance = resultLocation.distanceTo(location);
                        }
                        results.add(new AddressSuggestion(address, getFormattedAddress(aResult), aResult.getLatitude(), aResult.getLongitude(), 0, distance, false, true, i++));
                    }

                } else if (ApiConfiguration.getDriverSettings().isSearchEnabled()) {
                    // Together with the event logged in googleSearch, each web search logs two
                    // events.
                    GeoSubject.logEvent("API", "Places Search");
                    results = googleSearch();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return results;
        }

        private ArrayList<AddressSuggestion> googleSearch() throws IOException {
            GeoSubject.logEvent("API", "Geocode PlaceID");

            // URLEncoder turns spaces into '+', e.g. "10 Downing St" becomes "10+Downing+St",
            // before the text joins the query string.
            String query = String.format(Locale.ENGLISH, "address=%s&key=%s", URLEncoder.encode(address), ApiConfiguration.getDriverSettings().getGoogleAssetKey());
            HttpUrl urlBuilder = new HttpUrl.Builder().scheme("https").host("maps.googleapis.com").encodedPath("/maps/api/geocode/json").encodedQuery(query).build();
            Request request = new Request.Builder().url(urlBuilder).get().build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody body = response.body();
                String bodyStr = body.string();

                Gson gson = new Gson();
                Type geoCodeResultType = new TypeToken<GeoCodeResult>() {
                }.getType();
                GeoCodeResult result = gson.fromJson(bodyStr, geoCodeResultType);

                // Every OK result becomes a suggestion with its distance from the location, or -1
                // without one.
                if (result.getStatus() == GeoCodeResult.STATUSES.OK) {
                    ArrayList<AddressSuggestion> results = new ArrayList<>();
                    int i = 0;
                    for (GeoCodeResult.Result geoCodeResult : result.getResults()) {
                        double longitude = geoCodeResult.getGeometry().getLocation().getLng();
                        double latitude = geoCodeResult.getGeometry().getLocation().getLat();
                        Location resultLocation = UtilMethods.toLocation("Result", latitude, longitude);

                        float distance = -1f;
                        if (location != null) {
                            distance = resultLocation.distanceTo(location);
                        }

                        results.add(new AddressSuggestion(address, geoCodeResult.getFormattedAddress(), latitude, longitude, 0, distance, false, true, i++));
                    }
                    return results;
                } else if (result.getStatus() == GeoCodeResult.STATUSES.ZERO_RESULTS || result.getResults().length == 0) {
                    // A ZERO_RESULTS status throws, so the task returns null and the no-results
                    // toast shows.
                    throw new IOException("maps.googleapis.com Geocode failed, status " + result.getStatus() + " address " + address + " details " + result.getError());
                } else {
                    throw new IOException("maps.googleapis.com Geocode failed, status " + result.getStatus() + " details " + result.getError());
                }
            } else {
                response.close();
                throw new IOException("maps.googleapis.com Response failed, Unexpected code " + response);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AddressSuggestion> results) {
            super.onPostExecute(results);
            try {
                // The task's own address is passed so results for an outdated search are dropped
                // in notifySearchListeners.
                DataStore.getGeoSubject().notifySearchListeners(results, GeoCodeTask.this.address);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Fetches place autocomplete predictions for one query, biased to the location when one is
     * given.
     */
    private static class AutocompleteTask extends AsyncTask<Location, Void, ArrayList<AddressSuggestion>> {
        private final String newQuery;
        private final OkHttpClient client;

        AutocompleteTask(String newQuery) {
            super();

            this.newQuery = newQuery;
            this.client = HttpClientBuilder.getClient(HttpClientBuilder.TIMEOUT.LONG);
        }

        @Override
        protected ArrayList<AddressSuggestion> doInBackground(Location... params) {
            // Null when search is disabled or the request fails; onPostExecute then only marks the
            // query finished.
            ArrayList<AddressSuggestion> results = null;
            try {
                if (ApiConfiguration.getDriverSettings().isSearchEnabled()) {
                    GeoSubject.logEvent("API", "Places Autocomplete");
                    results = googleAutocomplete(params[0]);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }

            return results;
        }

        private ArrayList<AddressSuggestion> googleAutocomplete(Location location) throws IOException {
            String query;

            // With a location the request adds location and radius to bias predictions nearby;
            // without one it sends only the input.
            if (location != null) {
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                int radius = 10000;
                // radius goes through %s, so it is sent as the plain integer 10000.
                query = String.format(Locale.ENGLISH, "input=%s&location=%f,%f&radius=%s&key=%s", URLEncoder.encode(newQuery), latitude, longitude, radius, ApiConfiguration.getDriverSettings().getGooglePlacesKey());
            } else {
                query = String.format(Locale.ENGLISH, "input=%s&key=%s", URLEncoder.encode(newQuery), ApiConfiguration.getDriverSettings().getGooglePlacesKey());
            }

            // Uses the places key, unlike the geocoding calls, which use the asset key.
            HttpUrl urlBuilder = new HttpUrl.Builder().scheme("https").host("maps.googleapis.com").encodedPath("/maps/api/place/autocomplete/json").encodedQuery(query).build();
            Request request = new Request.Builder().url(urlBuilder).get().build();
            Response response = client.newCall(request).execute();

            if (response.isSuccessful()) {
                ResponseBody responseBody = response.body();

                Gson gson = new Gson();
                Type googleAutocompleteResultsType = new TypeToken<GoogleAutocompleteResults>() {
                }.getType();
                GoogleAutocompleteResults autocompleteResults = gson.fromJson(responseBody.string(), googleAutocompleteResultsType);

                ArrayList<AddressSuggestion> results = new ArrayList<>();
                int i = 0;
                // Each prediction keeps its rank i in the returned order.
                for (GoogleAutocompleteResults.Prediction pred : autocompleteResults.getPredictions()) {
                    results.add(new AddressSuggestion(newQuery, pred, i++));
                }
                return results;
            } else {
                response.close();
                // Closes the failed response before throwing; the null result then just finishes
                // the query for listeners.
                throw new IOException("maps.googleapis.com Response failed, Unexpected code " + response);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<AddressSuggestion> results) {
            super.onPostExecute(results);
            try {
                // Marks the query finished first, so listeners see local results even if the
                // remote list is null.
                DataStore.getGeoSubject().notifyListeners(newQuery);
                if (results != null) {
                    // Caches even empty lists and even for outdated queries, so typing the same
                    // text again is served by SearchRunner from the cache.
                    DataStore.addToAddressCache(newQuery, results);
                }
                // Appends and re-notifies only if newQuery is still the current query.
                DataStore.getGeoSubject().notifyAddressSuggestionsListeners(results, newQuery);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
