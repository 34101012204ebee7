/*
 * Calculates driving routes for tagged requests and hands each result to the attached listeners.
 * It checks DataStore's directions cache before calling either the Google Directions web service
 * or a configured OSM-style route endpoint. A route call splits the points into start, via list
 * and end, cancels any still-queued request with the same tag, and posts a DirectionRunner to the
 * main thread. The runner either answers from the cache or starts a DirectionsTask, which fetches
 * and parses the route in the background and then, on the main thread, caches and reports it. All
 * results pass through iRouteListener to notifyListeners.
 */
package com.ralvirex.driverapp.util;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.data.GoogleDirectionsResult;
import com.ralvirex.driverapp.data.OsmDirectionsResult;
import com.ralvirex.driverapp.data.Route;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DirectionSubject {


    /**
     * Each new request first removes the first runner with the same tag and then adds its own, so
     * the list holds at most one runner per tag. Entries are only removed when replaced this way.
     */
    private final List<DirectionRunner> directionRunners = new ArrayList<>();
    /**
     * A set, so attaching the same listener twice still gives it one callback per result.
     */
    private final HashSet<Listener> listenerSet = new HashSet<>();
    /**
     * Runners posted here run on the main thread, and a runner still waiting in the queue can be
     * cancelled with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    DirectionSubject() {
    }


    /**
     * Single callback shared by every runner and task; it funnels their results, including null
     * for failures, into notifyListeners.
     */
    private Listener iRouteListener = new Listener() {
        @Override
        public void result(String tag, Route route) {
            notifyListeners(tag, route);
        }
    };

    /**
     * The first point is used as the start and the last as the end; fewer than two points are ignored.
     */
    public void route(String tag, List<LatLng> via) {
        route(tag, via, true);
    }

    /**
     * The first point is used as the start and the last as the end; fewer than two points are ignored.
     */
    public void route(String tag, List<LatLng> via, boolean cropRoutes) {

        // Works on a copy so the caller's list is left unchanged. Arguments are evaluated left to
        // right, so the start is removed first and the end is taken from what remains: [A, B, C]
        // gives start A, via [B], end C, and two points give an empty via list.
        List<LatLng> viaList = new ArrayList<>(via);
        if (via.size() < 2) return;
        route(tag, viaList.remove(0), viaList, viaList.remove(viaList.size() - 1), cropRoutes);
    }

    /**
     * Ensure that you NEVER send the destination as a via!
     * If start is null then the first in the via is removed and used as the start.
     */
    public void route(String tag, LatLng start, List<LatLng> via, LatLng end) {
        route(tag, start, via, end, true);
    }

    /**
     * Ensure that you NEVER send the destination as a via!
     * If start is null then the first in the via is removed and used as the start.
     */
    public void route(String tag, LatLng start, List<LatLng> via, LatLng end, boolean cropRoutes) {
        // With directions switched off in the driver settings, listeners get a null route at once
        // on the calling thread and nothing is queued.
        if (!ApiConfiguration.getDriverSettings().isDirectionsEnabled()) {
            notifyListeners(tag, null);
            return;
        }

        // An empty via list becomes null, so runners and tasks see either null or a non-empty
        // copy.
        List<LatLng> viaList = null;
        if (via != null && !via.isEmpty()) {
            viaList = new ArrayList<>(via);
        }

        // A null start falls back to the first via point; with no via points either, the tag gets
        // a null result and nothing is queued.
        if (start == null && viaList != null) {
            start = viaList.remove(0);
        }

        if (start == null) {
            notifyListeners(tag, null);
            return;
        }

        DirectionRunner bestRunner = null;

        // Only the first runner with this tag is considered. removeCallbacks cancels it only while
        // it is still queued; a runner that has already run and started its DirectionsTask will
        // still report its result.
        for (DirectionRunner directionRunner : directionRunners) {
            if (Objects.equals(directionRunner.tag, tag)) {
                handler.removeCallbacks(directionRunner);
                bestRunner = directionRunner;
                break;
            }
        }

        if (bestRunner != null) {
            directionRunners.remove(bestRunner);
        }


        // Posted rather than run directly, so route() returns before the cache lookup or network
        // request begins.
        DirectionRunner directionRunner = new DirectionRunner(tag, start, viaList, end, cropRoutes, iRouteListener);
        directionRunners.add(directionRunner);
        handler.post(directionRunner);
    }


    /**
     * Each listener receives the result of route.copy(), taken again for every listener from the
     * previous copy; a null route is passed on as null.
     */
    private void notifyListeners(String tag, Route route) {
        for (Listener listener : listenerSet) {
            if (route != null) route = route.copy();
            listener.result(tag, route);
        }
    }


    public void attach(Listener listener) {
        listenerSet.add(listener);
    }

    public void remove(Listener listener) {
        listenerSet.remove(listener);
    }

    public interface Listener {
        void result(String tag, Route route);
    }

    public static class DirectionRunner implements Runnable {
        private final List<LatLng> points;
        private final Listener iListener;
        private final String tag;
        private final LatLng start;
        private final List<LatLng> via;
        private final LatLng end;
        private final boolean canCrop;

        public String getTag() {
            return tag;
        }

        DirectionRunner(String tag, LatLng start, List<LatLng> via, LatLng end, boolean canCrop, Listener iListener) {
            this.tag = tag;
            this.start = start;
            this.via = via;
            this.end = end;
            this.canCrop = canCrop;
            this.iListener = iListener;
            points = new ArrayList<>();
            points.add(start);
            if (via != null) {
                points.addAll(via);
            }
            points.add(end);
        }

        @Override
        public void run() {
            // A cache hit is answered synchronously on the main thread, with an analytics event
            // for whichever provider flag is set. No event is logged when neither flag is set.
            // canCrop is passed to both the check and the fetch.
            if (DataStore.checkDirectionsCache(points, canCrop)) {
                if (ApiConfiguration.useOSMDirections) {
                    Bundle bundle = new Bundle();
                    bundle.putString("API_Avoided", "Directions used cache");
                    MainApplication.getAnswers().logEvent("OSM_API", bundle);
                } else if (ApiConfiguration.useGoogleDirections) {
                    Bundle bundle = new Bundle();
                    bundle.putString("API_Avoided", "Directions used cache");
                    MainApplication.getAnswers().logEvent(ApiConfiguration.useGoogleDirections ? "Google_API" : "OSM_API", bundle);
                }
                iListener.result(tag, DataStore.getFromDirectionsCache(points, canCrop));
            } else {
                // On a miss the network work moves to a DirectionsTask; canCrop is not passed on.
                new DirectionsTask(tag, start, via, end, iListener).execute();
            }
        }
    }


    /**
     * Fetches one route off the main thread. Successful results are cached under the same start,
     * via and end point list the runner used.
     */
    private static class DirectionsTask extends AsyncTask<Void, Void, Route> {

        private final List<LatLng> points;
        private final Listener iListener;
        private final String tag;

        private final LatLng start;
        private final List<LatLng> via;
        private final LatLng end;
        private final OkHttpClient client;

        DirectionsTask(String tag, LatLng start, List<LatLng> via, LatLng end, Listener iListener) {
            this.tag = tag;
            this.start = start;
            this.via = via;
            this.end = end;
            points = new ArrayList<>();
            points.add(start);
            if (via != null) {
                points.addAll(via);
            }
            points.add(end);
            this.iListener = iListener;

            client = HttpClientBuilder.getClient(HttpClientBuilder.TIMEOUT.LONG);
        }

        @Override
        protected Route doInBackground(Void... voids) {
            // The provider is chosen by flag, OSM first; with neither flag set no request is made
            // and the result is null. Any exception, including the IOException thrown for a
            // non-success response, is recorded and also ends in null. onPostExecute reports that
            // null to the listener.
            Route route = null;
            try {
                if (ApiConfiguration.useOSMDirections) {
                    Bundle bundle = new Bundle();
                    bundle.putString("API", "Directions");
                    MainApplication.getAnswers().logEvent("OSM_API", bundle);
                    route = osmRoute();
                } else if (ApiConfiguration.useGoogleDirections) {
                    Bundle bundle = new Bundle();
                    bundle.putString("API", "Directions");
                    MainApplication.getAnswers().logEvent("Google_API", bundle);
                    route = googleRoute();
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return route;
        }

        private Route googleRoute() throws IOException {
            String query;
            // Each via point becomes its own waypoints parameter with the via: prefix.
            // Locale.ENGLISH keeps a dot as the decimal separator, and %f prints six decimals, so
            // 51.5 becomes 51.500000.
            if (via != null && !via.isEmpty()) {
                StringBuilder passedVia = new StringBuilder();
                for (LatLng latLng : via) {
                    passedVia.append("&waypoints=via:").append(latLng.latitude).append(",").append(latLng.longitude);
                }
                query = String.format(Locale.ENGLISH, "origin=%f,%f&destination=%f,%f" + passedVia + "&mode=driving&departure_time=now&key=%s", start.latitude, start.longitude, end.latitude, end.longitude, ApiConfiguration.getDriverSettings().getGoogleAssetKey());
            } else {
                query = String.format(Locale.ENGLISH, "origin=%f,%f&destination=%f,%f&mode=driving&departure_time=now&key=%s", start.latitude, start.longitude, end.latitude, end.longitude, ApiConfiguration.getDriverSettings().getGoogleAssetKey());
            }

            // encodedQuery makes OkHttp treat the built query as already encoded rather than
            // escaping it again.
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                    .scheme("https")
                    .host("maps.googleapis.com")
                    .encodedPath("/maps/api/directions/json")
                    .encodedQuery(query);

            HttpUrl url = urlBuilder.build();

            Request.Builder builder = new Request.Builder()
                    .url(url);

            builder.get();

            Request request = builder.build();

            Response response = client.newCall(request).execute();

            // The response is closed before throwing so its connection is released; doInBackground
            // catches the exception.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("maps.googleapis.com Response failed, Unexpected code " + response);
            }

            ResponseBody body = response.body();

            Type resultType = new TypeToken<GoogleDirectionsResult>() {
            }.getType();
            GoogleDirectionsResult apiResult = new Gson().fromJson(body.string(), resultType);

            GoogleDirectionsResult.Route[] apiRoutes = apiResult.getRoutes();

            // Only the first route is used. Distance and duration are summed over its legs,
            // preferring the in-traffic duration when present. For example, legs of 1000 with 150
            // in traffic and 500 with 60 and no traffic value give 1500 and 210. No per-leg list
            // is kept.
            if (apiRoutes != null && apiRoutes.length != 0) {
                GoogleDirectionsResult.Route bestRoute = apiRoutes[0];

                long distance = 0;
                long duration = 0;

                GoogleDirectionsResult.Legs[] apiLegs = bestRoute.getLegs();

                for (GoogleDirectionsResult.Legs apiLeg : apiLegs) {
                    distance += apiLeg.getDistance().getValue();
                    if (apiLeg.getDurationInTraffic() != null) {
                        duration += apiLeg.getDurationInTraffic().getValue();
                    } else {
                        duration += apiLeg.getDuration().getValue();
                    }
                }

                return new Route(PolyUtil.decode(bestRoute.getPolyline().getPoints()),
                        distance,
                        duration,
                        null);
            }

            // A missing or empty routes array gives null, which is reported but not cached.
            return null;
        }

        private Route osmRoute() throws IOException {

            String query;
            // Coordinates go into the path as longitude,latitude pairs separated by semicolons.
            // Each via pair already ends with a semicolon, so the end pair follows it directly.
            if (via != null && !via.isEmpty()) {
                StringBuilder passedVia = new StringBuilder();
                for (LatLng latLng : via) {
                    passedVia.append(latLng.longitude).append(",").append(latLng.latitude).append(";");
                }
                query = String.format(Locale.ENGLISH, "/route/v1/car/%f,%f;" + passedVia + "%f,%f", start.longitude, start.latitude, end.longitude, end.latitude);
            } else {
                query = String.format(Locale.ENGLISH, "/route/v1/car/%f,%f;%f,%f", start.longitude, start.latitude, end.longitude, end.latitude);
            }

            // Scheme, host and optional port come from the configured directions URL, while the
            // path is replaced by the route path. getPort returns -1 when no port is given, and
            // then the scheme's default port is kept.
            Uri uri = Uri.parse(Configuration.ralvirexDirectionsUrl);
            HttpUrl.Builder urlBuilder = new HttpUrl.Builder()
                    .scheme(uri.getScheme())
                    .host(uri.getHost())
                    .query("overview=full")
                    .encodedPath(query);
            if (uri.getPort() != -1) {
                urlBuilder.port(uri.getPort());
            }

            HttpUrl url = urlBuilder.build();

            Request.Builder builder = new Request.Builder()
                    .url(url);

            builder.get();

            Request request = builder.build();

            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("maps.googleapis.com Response failed, Unexpected code " + response);
            }

            ResponseBody body = response.body();

            Type resultType = new TypeToken<OsmDirectionsResult>() {
            }.getType();
            OsmDirectionsResult apiResult = new Gson().fromJson(body.string(), resultType);

            OsmDirectionsResult.Route[] apiRoutes = apiResult.getRoutes();

            // Unlike the Google branch, totals come from the route itself and are truncated by the
            // cast, so 1234.9 becomes 1234. Each leg's distance and duration are kept in the
            // Route's leg list.
            if (apiRoutes != null && apiRoutes.length != 0) {
                long distance;
                long duration;
                List<Route.Leg> legs = new ArrayList<>();
                OsmDirectionsResult.Route bestRoute = apiRoutes[0];

                OsmDirectionsResult.Leg[] apiLegs = bestRoute.getLegs();

                for (OsmDirectionsResult.Leg apiLeg : apiLegs) {
                    legs.add(new Route.Leg(apiLeg.getDistance(), apiLeg.getDuration()));
                }
                distance = (long) bestRoute.getDistance();
                duration = (long) bestRoute.getDuration();

                return new Route(PolyUtil.decode(bestRoute.getGeometry()),
                        distance,
                        duration,
                        legs);
            }

            return null;
        }

        /**
         * Runs on the main thread. Only non-null routes are cached, both outcomes are reported,
         * and an exception from caching or the listener is recorded instead of propagating.
         */
        @Override
        protected void onPostExecute(Route route) {
            super.onPostExecute(route);
            try {
                if (route != null) {
                    DataStore.addToDirectionsCache(points, route);
                    iListener.result(tag, route);
                } else {
                    iListener.result(tag, null);
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }
}
