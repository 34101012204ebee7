/*
 * Shows the driver's current job on a map fragment: stage and passenger markers, an optional route
 * polyline, and camera behaviour chosen by a Mode value. Nearly every method is gated by
 * isMapReady. That check needs the GoogleMap from getMapAsync with initMapSettings finished, the
 * overlay views bound by setupButtons, and an activity that has not yet saved its state. Location
 * fixes from LocationController enter through onLocationUpdated, which feeds the map's location
 * dot, re-evaluates the route in updateRoute and moves the camera for the current mode. Route
 * requests go out through the direction subject tagged with ROUTE_TAG and come back through
 * result, which stores the route and runs updateRoute again. mapMode holds the live mode, while
 * startMapMode is restored from saved state and applied once when the map first becomes ready.
 */
package com.ralvirex.driverapp.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.Route;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.DirectionSubject;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.floatingsearchview.FloatingSearchView;
import com.ralvirex.driverservice.RalvirexJob;
import com.ralvirex.driverservice.RalvirexStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class GoogleMapFragment extends SupportMapFragment implements MapFragment, OnMapReadyCallback,
    GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, View.OnClickListener,
    GoogleMap.OnMapLongClickListener, LocationController.Listener, DirectionSubject.Listener,
    GoogleMap.OnCameraMoveStartedListener
{
    /**
     * Request code handed to the Play services error dialog; nothing in this class reads a result
     * for it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Metres a fix may lie from the route polyline and still count as on path; in initialTracking
     * it is also the distance the driver must move from startLocation before the camera starts
     * following.
     */
    private static final double MAX_OFF_ROUTE_DISTANCE = 30.0;
    /**
     * 60 metres: a move of the driver or of the stage beyond this triggers a new route evaluation,
     * and a stage nearer than this counts as already reached when a route would be requested.
     */
    private static final double FINNISH_DISTANCE = MAX_OFF_ROUTE_DISTANCE * 2;
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String START_LOCATION = "startLocation";
    private static final String START_TIME = "startTime";
    private static final String STAGE_LAT_LNG = "stageLatLng";
    private static final String GOOGLE_MAP_MODE = "googleMapMode";
    private static final String HEADING_USER_DIRECTION = "headingUserDirection";
    private static final String SHOW_DIRECTIONS = "SHOW_DIRECTIONS";
    private static final String GETTING_DIRECTIONS = "GETTING_DIRECTIONS";

    /**
     * Remaining route length in metres at or below which the driver counts as arrived, checked
     * through UtilMethods.isRouteLonger.
     */
    private static final int ARRIVED_DISTANCE = 100;
    /**
     * offPathCount climbs 0 to 3 on successive off-path evaluations, so only the fourth off-path
     * evaluation in a row leads to a zone check or reroute.
     */
    private static final int MAX_OFF_ROUTES = 3;
    /**
     * With recalcRoute counting issued reroutes, three recalculated routes are requested; the next
     * trigger gives up and shows the reroute dialog instead.
     */
    private static final int MAX_REROUTES = 3;
    private static final int DRIVE_DISTANCE = 30;
    /**
     * Zoom level used by every camera move except the bounds fit in trackingZoom.
     */
    private static final float DEFAULT_ZOOM = 15.5f;

    /**
     * Used as the log tag and as the request tag that result() matches, so route answers for other
     * callers are ignored.
     */
    public static final String ROUTE_TAG = "GoogleMapFragment";

    private GoogleApiClient mGoogleApiClient;
    /**
     * Listener supplied by the map through the LocationSource installed in initMapSettings; it is
     * non-null only between activate and deactivate and receives each fix so the my-location dot
     * follows LocationController.
     */
    private LocationSource.OnLocationChangedListener listener;

    private View mResume;
    private View mNavigation;
    private View mSearch;
    private View mDestination;
    private View mCentre;
    private View mClose;
    private TextView mHeading;
    private View rootView;
    private View buttonsLayout;

    /**
     * startMapMode is the mode to apply when the map first becomes ready; mapMode is the mode in
     * force, and null means none has been applied yet, which mapReady uses to know it must apply
     * startMapMode.
     */
    private Mode startMapMode;
    private Mode mapMode;

    private GoogleMap mMap;
    /**
     * Both lists are created lazily by removeAnnotations and removeRoutes the first time they run
     * with the map ready; addAnnotation and drawRoute add to them without a null check.
     */
    private List<Marker> annotations;
    private List<Polyline> routes;

    /**
     * Snapshot of the job state last seen, compared in onStageChanged so markers and tracking are
     * reset only when something actually changed.
     */
    private LatLng oldPassengerLocation;
    private Integer oldStageIndex;
    private RalvirexJob oldJob;
    private LatLng oldStageLocation;

    /**
     * When true, centreOnMe rotates the camera to the fix's bearing; otherwise the map stays
     * north-up. Toggled by the heading button.
     */
    private boolean headingUserDirection;
    /**
     * Reference fix and time for initialTracking: once the driver is more than 30 m from here and
     * over 5 seconds have passed, the camera switches to centreOnMe.
     */
    private Location startLocation;
    private Long startTime;
    /**
     * Stage position last passed to focusOnStage, kept in saved state.
     */
    private LatLng stageLatLng;
    /**
     * Latest fix; updated in onLocationUpdated only while the map is ready.
     */
    private Location mLocation;
    /**
     * showDirections means a route is wanted on screen; gettingDirections means a request is in
     * flight and blocks further requests until result() clears it.
     */
    private boolean showDirections;
    private boolean gettingDirections;
    /**
     * Current route; cropped to the driver's position on each draw and nulled by removeRoutes.
     */
    private Route routeCoordinates;
    /**
     * endCoordinate is the destination of the last request and lastLocation the fix at the last
     * route evaluation; both are compared against the 60 m threshold in updateRoute.
     */
    private Location endCoordinate;
    private Location lastLocation;
    /**
     * Marker and polyline creation is posted here so it runs after the current call returns; each
     * posted task rechecks readiness because the map may have gone in between.
     */
    private Handler drawingHandler = new Handler();
    /**
     * offPathCount counts consecutive off-path evaluations and recalcRoute counts reroutes issued
     * for the current destination.
     */
    private int offPathCount;
    private int recalcRoute;
    /**
     * mapLoaded is set by initMapSettings and buttonsSet by setupButtons; both feed isMapReady.
     */
    private boolean mapLoaded = false;
    private boolean buttonsSet = false;

    private FloatingSearchView mSearchView;

    /**
     * Returns true only when Play services reports SUCCESS; otherwise it shows the platform's
     * resolution dialog when the error is user-resolvable and returns false, which onCreate only
     * logs.
     */
    private boolean checkGooglePlayServices(Activity activity)
    {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(activity);
        if (result != ConnectionResult.SUCCESS)
        {
            if(googleAPI.isUserResolvableError(result))
            {
                googleAPI.getErrorDialog(activity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Runs once each time a GoogleMap arrives through onMapReady and setGoogleMap: styles the map,
     * turns off built-in controls, installs the location source, marks the map loaded, snapshots
     * the job, draws markers and route, then applies the start mode.
     */
    private void initMapSettings()
    {
        // Customise the styling of the base map using a JSON object defined
        // in a raw resource file.
        try
        {
            // The style follows only the app-wide AppCompat default night mode, so any setting
            // other than MODE_NIGHT_YES, including following the system, gets the day style.
            boolean nightMode = (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
            boolean success = mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            getContext(), nightMode ? R.raw.night_style_json : R.raw.day_style_json));
            // setMapStyle returns false when the style JSON cannot be parsed; the map then keeps
            // its default look and the failure is only logged.
            if (!success)
            {
                MainApplication.log("Style parsing failed.");
            }
        } catch (Resources.NotFoundException e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        UiSettings uiSettings = mMap.getUiSettings();
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);

        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        // The my-location layer is switched on only when either location permission is granted,
        // since enabling it without one throws a SecurityException.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mMap.setMyLocationEnabled(true);
        }

        // Replaces the map's own location provider so the dot shows exactly the fixes this
        // fragment receives from LocationController.
        mMap.setLocationSource(new LocationSource()
        {
            @Override public void activate(OnLocationChangedListener listener)
            {
                GoogleMapFragment.this.listener = listener;

                // Pushes the current fix as soon as the map activates the source, so the dot
                // appears without waiting for the next update.
                if (mLocation != null)
                    GoogleMapFragment.this.listener.onLocationChanged(mLocation);
            }

            @Override public void deactivate()
            {
                GoogleMapFragment.this.listener = null;
            }
        });

        mMap.setIndoorEnabled(false);
        mMap.setTrafficEnabled(true);
        mMap.setOnCameraMoveStartedListener(this);

        // Must be set before the calls below: setJobMarkers, updateRoute and mapReady all check
        // isMapReady and would do nothing while mapLoaded is false.
        mapLoaded = true;

        // Baseline for onStageChanged, so the first change notification after load only redraws
        // when the job really differs from what was just drawn.
        oldPassengerLocation = JobController.getPassengerLocation();
        oldStageIndex = JobController.getCurrentStageIndex();
        oldJob = JobController.getJob();
        oldStageLocation = UtilMethods.toLatLng(JobController.getCurrentStage());

        setJobMarkers(JobController.getCurrentStageIndex());
        updateRoute();

        // Cleared so that mapReady applies startMapMode to this new map instead of keeping a mode
        // from an earlier one.
        mapMode = null;
        mapReady();
        mMap.setOnMapLongClickListener(this);
    }

    /**
     * Called from initMapSettings, setupButtons and a post in onResume, because the map and the
     * buttons can become ready in either order. The first call that finds the map ready with no
     * mode applies startMapMode through the matching camera method; userControl and pointOnMapMode
     * are adopted directly without moving the camera. Later calls only refresh the buttons.
     */
    private void mapReady()
    {
        if (isMapReady() && mapMode == null)
        {
            if (startMapMode == Mode.centreOnMe)
                centreOnMe();
            else if (startMapMode == Mode.trackingZoom)
                trackingZoom();
            else if (startMapMode == Mode.focusOnStage)
                focusOnStage(stageLatLng);
            else if (startMapMode == Mode.initialTracking)
                initialiseTracking();
            else if (startMapMode == Mode.destinationSearch)
                showDestinationSearch();
            else
            {
                mapMode = startMapMode;
                updateUI();
            }
        }
        else if (isMapReady())
        {
            updateUI();
        }
    }

    /**
     * Requests the map only while none is held; it is delivered asynchronously to onMapReady.
     */
    private void setUpMap()
    {
        if (mMap == null)
        {
            getMapAsync(this);
        }
    }

    /**
     * Built once on the application context; it is connected in onStart and disconnected in
     * onStop, and only connection failure triggers any action.
     */
    private void setUpGoogleApiClient()
    {
        if (mGoogleApiClient == null)
        {
            mGoogleApiClient = new GoogleApiClient.Builder(getContext().getApplicationContext())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
    }

    /**
     * Markers are redrawn whenever the stage index, passenger location or job differs from the
     * snapshot; tracking and the route are reset only when the current stage's position itself
     * changed. For example, a passenger moving while the stage stays put redraws markers but
     * leaves the camera and route alone. The snapshot is refreshed on every call while the map is
     * ready.
     */
    @Override
    public void onStageChanged()
    {
        if (isMapReady())
        {
            Integer stageIndex = JobController.getCurrentStageIndex();
            RalvirexJob job = JobController.getJob();
            LatLng passengerLocation = JobController.getPassengerLocation();
            if (!UtilMethods.equals(stageIndex, oldStageIndex)
                    || !UtilMethods.equals(passengerLocation, oldPassengerLocation)
                    || !UtilMethods.equals(job, oldJob))
            {
                setJobMarkers(stageIndex);
                LatLng stageLocation = UtilMethods.toLatLng(JobController.getCurrentStage());
                if (!UtilMethods.equals(stageLocation, oldStageLocation))
                {
                    // Clearing mapMode makes initialiseTracking treat the mode as new and refresh
                    // the buttons; clearing the start point restarts the 30 m and 5 second rule
                    // from the next fix; turning off directions lets updateRoute remove the old
                    // route.
                    mapMode = null;
                    startLocation = null;
                    startTime = null;
                    showDirections = false;
                    gettingDirections = false;
                    initialiseTracking();
                    updateRoute();
                }

                // Updated only inside the change branch, so a stage position is compared against
                // the last one seen when something changed.
                oldStageLocation = stageLocation;
            }

            oldPassengerLocation = passengerLocation;
            oldStageIndex = stageIndex;
            oldJob = job;
        }
    }

    /**
     * Hides every overlay button, then shows the set that fits the current mode. Nothing happens
     * when there is no current stage, so buttons keep their previous state. A stage with no
     * position that is not a pickup, outside point-picking mode, shows only the destination
     * prompt, with no click handler and a search view that cannot be closed.
     */
    private void updateUI()
    {
        if (isMapReady())
        {
            RalvirexJob.Stage activeStage = JobController.getCurrentStage();

            if (activeStage != null)
            {
                mCentre.setVisibility(View.GONE);
                mClose.setVisibility(View.GONE);
                mResume.setVisibility(View.GONE);
                mNavigation.setVisibility(View.GONE);
                mSearch.setVisibility(View.GONE);
                mHeading.setVisibility(View.GONE);
                mDestination.setVisibility(View.GONE);

                if (notNullLocation(activeStage) || activeStage.Type == RalvirexJob.StageType.PICKUP || mapMode == Mode.pointOnMapMode)
                {
                    // In destination search only the destination prompt is shown, now clickable
                    // and closable.
                    if (mapMode == Mode.destinationSearch)
                    {
                        mDestination.setOnClickListener(this);
                        mDestination.setVisibility(View.VISIBLE);
                        mSearchView.setCloseable(true);
                    }
                    else if (mapMode == Mode.pointOnMapMode)
                    {
                        // Point-picking clears route and markers so the driver picks a spot on a
                        // bare map; the close button leaves this mode.
                        removeRoutes();
                        removeAnnotations();

                        mClose.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        mCentre.setVisibility(View.VISIBLE);
                        mNavigation.setVisibility(View.VISIBLE);

                        // The search button appears only when the job controller allows the
                        // destination of this stage to be changed.
                        if (JobController.isChangeDestinationAllowed(activeStage))
                        {
                            mSearch.setVisibility(View.VISIBLE);
                        }

                        // The directions button stays hidden while a route is already being shown
                        // in trackingZoom, and also needs a usable fix.
                        if ((mapMode != Mode.trackingZoom || !showDirections) && mapMode != Mode.pointOnMapMode)
                        {
                            if (notNullLocation(mLocation))
                                mResume.setVisibility(View.VISIBLE);
                        }

                        // In centreOnMe the heading button is always offered, with an icon that
                        // reflects headingUserDirection; in userControl it appears only while
                        // heading mode is on, where a tap turns it off and rotates the map north.
                        if (mapMode == Mode.centreOnMe && mLocation != null)
                        {
                            mHeading.setVisibility(View.VISIBLE);
                            if (headingUserDirection)
                            {
                                mHeading.setText("{faw-compass}");
                            }
                            else
                            {
                                mHeading.setText("{faw-arrow-alt-circle-up}");
                            }
                        }
                        else if (mapMode == Mode.userControl && mLocation != null && headingUserDirection)
                        {
                            mHeading.setVisibility(View.VISIBLE);
                            mHeading.setText("{faw-compass}");
                        }
                    }
                }
                else
                {
                    mDestination.setOnClickListener(null);
                    mDestination.setVisibility(View.VISIBLE);
                    mSearchView.setCloseable(false);
                }
            }
        }
    }

    /**
     * A stage counts as located only if its converted position is non-null and not exactly 0,0.
     */
    private boolean notNullLocation(RalvirexJob.Stage stage)
    {
        return notNullLocation(UtilMethods.toLatLng(stage));
    }

    private boolean notNullLocation(Location location)
    {
        return notNullLocation(UtilMethods.toLatLng(location));
    }

    /**
     * Treats null and exactly 0,0 as no position; a point such as 0 latitude and 12.5 longitude
     * still counts as present.
     */
    private boolean notNullLocation(LatLng location)
    {
        return location != null && (location.latitude != 0 || location.longitude != 0);
    }

    /**
     * Requires the host activity to be a BaseActivity; once it has saved its state, all map and
     * view work is skipped, as well as before the map is loaded or the buttons are bound.
     */
    private boolean isMapReady()
    {
        return !UtilMethods.isAfterOnSaveInstanceState((BaseActivity)getActivity())
                && mMap != null && mapLoaded && buttonsSet;
    }

    /**
     * Forgets the snapshot so the next onStageChanged sees any non-null job value as changed and
     * redraws; marker and route removal only reach the map while it is ready, though the route
     * data is dropped regardless.
     */
    @Override
    public void removeMap()
    {
        oldPassengerLocation = null;
        oldStageIndex = null;
        oldJob = null;
        oldStageLocation = null;

        removeAnnotations();
        removeRoutes();
    }

    /**
     * Restores camera and route state after recreation or sets fresh defaults; mapMode is left
     * null so mapReady will apply startMapMode later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //Check that Google Play services is available.
        if (!checkGooglePlayServices(getActivity()))
        {
            MainApplication.log(Log.ERROR, ROUTE_TAG, "Error: checkGooglePlayServices");
        }

        //Set up Google API client
        setUpGoogleApiClient();

        // Bundle.getString with a default returns that default for a missing or null value, so
        // state saved while mapMode was null restores as initialTracking.
        if (savedInstanceState != null)
        {
            startMapMode = Mode.valueOf(savedInstanceState.getString(GOOGLE_MAP_MODE,
                    Mode.initialTracking.name()));
            startLocation = savedInstanceState.getParcelable(START_LOCATION);
            startTime = (Long)savedInstanceState.getSerializable(START_TIME);
            stageLatLng = savedInstanceState.getParcelable(STAGE_LAT_LNG);
            headingUserDirection = savedInstanceState.getBoolean(HEADING_USER_DIRECTION, true);
            showDirections = savedInstanceState.getBoolean(SHOW_DIRECTIONS, false);
            gettingDirections = savedInstanceState.getBoolean(GETTING_DIRECTIONS, false);
        }
        else
        {
            // On a fresh start the start point and time are taken from the current location if one
            // is known; otherwise onLocationUpdated fills them in at the first fix.
            startMapMode = Mode.initialTracking;
            startLocation = LocationController.getLocation();
            if (startLocation == null)
                startTime = null;
            else
                startTime = Calendar.getInstance().getTimeInMillis();

            stageLatLng = null;
            headingUserDirection = true;
            showDirections = false;
            gettingDirections = false;
        }
        mapMode = null;
        mLocation = LocationController.getLocation();

        Log.i("startMapMode", startMapMode.name());
    }

    /**
     * Saves the live mapMode rather than startMapMode, so a recreated fragment resumes the mode
     * the driver last had.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(GOOGLE_MAP_MODE, mapMode == null ? null : mapMode.name());
        outState.putParcelable(START_LOCATION, startLocation);
        outState.putSerializable(START_TIME, startTime);
        outState.putParcelable(STAGE_LAT_LNG, stageLatLng);
        outState.putBoolean(HEADING_USER_DIRECTION, headingUserDirection);
        outState.putBoolean(SHOW_DIRECTIONS, showDirections);
        outState.putBoolean(GETTING_DIRECTIONS, gettingDirections);
    }

    /**
     * Fixes are ignored until the map is ready. Each accepted fix is forwarded to the location
     * dot, stored, used to re-evaluate the route, and then moves the camera for the current mode.
     * In initialTracking, with the start recorded at time t, a fix 40 m away at t plus 6 seconds
     * switches to centreOnMe when the stage has a position, while the same fix at t plus 3 seconds
     * changes nothing. focusOnStage, userControl, destinationSearch and pointOnMapMode leave the
     * camera alone.
     */
    @Override
    public void onLocationUpdated(Location location)
    {
        if (isMapReady())
        {
            if (listener != null)
            {
                listener.onLocationChanged(location);
            }

            mLocation = location;

            updateRoute();

            if (mapMode == Mode.centreOnMe)
            {
                centreOnMe();
            }
            else if (mapMode == Mode.trackingZoom)
            {
                trackingZoom();
            }
            else if (mapMode == Mode.initialTracking)
            {
                RalvirexJob.Stage stage = JobController.getCurrentStage();
                // The first fix after a reset becomes the new reference point instead of being
                // measured against nothing.
                if (startLocation == null || startTime == null)
                {
                    startLocation = location;
                    startTime = Calendar.getInstance().getTimeInMillis();
                }
                else if (startLocation.distanceTo(location) > MAX_OFF_ROUTE_DISTANCE
                        && notNullLocation(stage)
                        && Calendar.getInstance().getTimeInMillis() - startTime
                            > TimeUnit.SECONDS.toMillis(5))
                {
                    centreOnMe();
                }
            }
        }
    }

    /**
     * Keeps the on-screen route in step with the driver. A route is kept only with a usable fix, a
     * located stage and showDirections on; otherwise it is removed. Re-evaluation happens only
     * when no request is pending and the driver moved over 60 m since the last evaluation, the
     * stage moved over 60 m from the last requested end, or there is no route. Between evaluations
     * the existing route is just cropped and redrawn.
     */
    private void updateRoute()
    {
        if (isMapReady())
        {
            RalvirexJob.Stage stage = JobController.getCurrentStage();

            Location stageLocation = UtilMethods.toLocation("stage", stage);
            if (notNullLocation(mLocation) && notNullLocation(stageLocation))
            {
                if (showDirections)
                {
                    boolean moved = lastLocation == null || lastLocation.distanceTo(mLocation) > FINNISH_DISTANCE;
                    boolean newDestination = endCoordinate == null || endCoordinate.distanceTo(stageLocation) > FINNISH_DISTANCE;

                    if (!gettingDirections && (moved || newDestination || routeCoordinates == null))
                    {
                        // The previous evaluation point becomes the request start and the current
                        // fix a waypoint; on the very first request this start is null.
                        Location oldLocation = lastLocation;
                        lastLocation = mLocation;
                        // A missing route or new destination resets both counters. For example, a
                        // stage 45 m away gives the toast and no request, while one 500 m away is
                        // requested.
                        if (routeCoordinates == null || newDestination)
                        {
                            offPathCount = 0;
                            recalcRoute = 0;

                            float distance = stageLocation.distanceTo(mLocation);
                            if (distance > FINNISH_DISTANCE)
                            {
                                Log.d("directions", "calculateRoute off route distance: " + distance);
                                calculateRoute(oldLocation, mLocation, stageLocation);
                            }
                            else
                            {
                                Log.d("directions", "already at destination");
                                Toast.makeText(getContext(), R.string.at_location, Toast.LENGTH_SHORT).show();
                                showDirections = false;
                                removeRoutes();
                                updateUI();
                            }
                        }
                        else if (!UtilMethods.isRouteLonger(routeCoordinates.getPoints(), ARRIVED_DISTANCE))
                        {
                            Log.d("directions", "arrived at destination");
                            showDirections = false;
                            offPathCount = 0;
                            recalcRoute = 0;
                            removeRoutes();
                            updateUI();
                        }
                        else if (!PolyUtil.isLocationOnPath(
                                UtilMethods.toLatLng(mLocation),
                                routeCoordinates.getPoints(),
                                true,
                                MAX_OFF_ROUTE_DISTANCE
                                ))
                        {
                            if (offPathCount >= MAX_OFF_ROUTES)
                            {
                                //check if in zone
                                Short zoneOfStage = UtilMethods.getZoneIfStageIsZone(stage);
                                // When the stage is a zone and the driver is already inside that
                                // zone, the route is dropped instead of re-requested.
                                boolean inZone = zoneOfStage != null
                                        && Connection.getZoneContainingPoint(mLocation.getLatitude(), mLocation.getLongitude()) == zoneOfStage;

                                if (inZone)
                                {
                                    Log.d("directions", "arrived at zone");

                                    // Analytics event recording a directions request that was not
                                    // made.
                                    Bundle bundle = new Bundle();
                                    bundle.putString("API_Avoided", "Directions in zone");
                                    MainApplication.getAnswers().logEvent("Google_API", bundle);

                                    showDirections = false;
                                    offPathCount = 0;
                                    recalcRoute = 0;
                                    removeRoutes();
                                    updateUI();
                                }
                                else
                                {
                                    // Reset so another run of off-path evaluations is needed
                                    // before the next decision.
                                    offPathCount = 0;

                                    Log.d("directions", "recalculateRoute off path");
                                    // With recalcRoute at 0, 1 and 2 a reroute is requested and
                                    // the count rises; at 3 directions stop, and the MainActivity
                                    // dialog lets the driver continue through continueReroute.
                                    if (recalcRoute >= MAX_REROUTES)
                                    {
                                        Bundle bundle = new Bundle();
                                        bundle.putString("API_Avoided", "Directions max reroute");
                                        MainApplication.getAnswers().logEvent("Google_API", bundle);

                                        Log.d("directions", "query reroute");
                                        showDirections = false;
                                        offPathCount = 0;
                                        recalcRoute = 0;
                                        removeRoutes();
                                        updateUI();
                                        ((MainActivity)getActivity()).rerouteRequiredDialog();
                                    }
                                    else
                                    {
                                        calculateRoute(oldLocation, mLocation, stageLocation);
                                        recalcRoute++;
                                    }
                                }
                            }
                            else
                            {
                                Log.d("directions", "off path: " + offPathCount);
                                offPathCount++;
                            }
                        }
                        else
                        {
                            Log.d("directions request", "on path");

                            // Logged only when an off-path streak ended by returning to the route
                            // without a reroute.
                            if (offPathCount > 0)
                            {
                                Bundle bundle = new Bundle();
                                bundle.putString("API_Avoided", "Directions max off route");
                                MainApplication.getAnswers().logEvent("Google_API", bundle);
                            }

                            offPathCount = 0;
                        }
                    }

                    // Runs on every call while directions are on, not only after an evaluation, so
                    // the route shrinks as the driver advances and trackingZoom refits the camera
                    // around it.
                    if (routeCoordinates != null)
                    {
                        drawRoute();

                        if (mapMode == Mode.trackingZoom)
                        {
                            trackingZoom();
                        }
                    }
                    else
                    {
                        removeRoutes();
                    }
                }
                else
                {
                    removeRoutes();
                }
            }
            else
            {
                removeRoutes();
            }
        }
    }

    /**
     * Records the requested end for the later newDestination comparison, marks a request as
     * pending and clears the old route before sending; the answer arrives in result() matched by
     * ROUTE_TAG.
     */
    private void calculateRoute(Location start, Location waypoint, Location end)
    {
        if (isMapReady())
        {
            endCoordinate = end;
            gettingDirections = true;
            removeRoutes();
            DataStore.getDirectionSubject().route(ROUTE_TAG, UtilMethods.toLatLng(start), new ArrayList<>(Collections.singleton(UtilMethods.toLatLng(waypoint))), UtilMethods.toLatLng(end));
        }
    }

    /**
     * Crops the shared route to the driver's position, then either creates the polylines in a
     * posted task, the first time, or moves the points of the existing ones. It relies on routes
     * having been created by an earlier removeRoutes call, which calculateRoute makes before any
     * route can arrive.
     */
    private void drawRoute()
    {
        if (isMapReady())
        {
            if (routeCoordinates != null && !routeCoordinates.isEmpty() && mapMode != Mode.pointOnMapMode)
            {
                // Cropping changes routeCoordinates itself, so the arrival check and trackingZoom
                // later see only the part still ahead.
                routeCoordinates.cropPath(UtilMethods.toLatLng(mLocation));

                if (routes.isEmpty())
                {
                    drawingHandler.post(new Runnable()
                    {
                        @Override public void run()
                        {
                            // Rechecked because the map, the route or the mode may have changed
                            // before the posted task runs.
                            if (isMapReady() && routeCoordinates != null && !routeCoordinates.isEmpty() && mapMode != Mode.pointOnMapMode)
                            {
                                PolylineOptions bottomOptions = new PolylineOptions();
                                bottomOptions.addAll(routeCoordinates.getPoints());
                                // A 60 px line under a 20 px line gives a 20 px border on each
                                // side; the higher zIndex of the top line keeps it drawn above.
                                bottomOptions.width(60);
                                bottomOptions.zIndex(5);
                                bottomOptions.color(ContextCompat.getColor(getContext(), R.color.routeBottom));

                                PolylineOptions topOptions = new PolylineOptions();
                                topOptions.addAll(routeCoordinates.getPoints());
                                topOptions.width(20);
                                topOptions.zIndex(10);
                                topOptions.color(ContextCompat.getColor(getContext(), R.color.routeTop));

                                Polyline path = mMap.addPolyline(bottomOptions);
                                routes.add(path);

                                path = mMap.addPolyline(topOptions);
                                routes.add(path);
                            }
                        }
                    });
                }
                else
                    for (Polyline route : routes)
                    {
                        route.setPoints(routeCoordinates.getPoints());
                    }
            }
        }
    }

    /**
     * The route data is dropped even when the map is not ready; polylines are removed and the list
     * is emptied only while it is, and the first such call creates the list.
     */
    private void removeRoutes()
    {
        routeCoordinates = null;
        if (isMapReady())
        {
            if (routes != null)
            {
                for (Polyline route : routes)
                {
                    route.remove();
                }
                routes.clear();
            }
            else
            {
                routes = new ArrayList<>();
            }
        }
    }

    /**
     * mapLoaded is lowered before initMapSettings runs and set again at its end, so readiness
     * checks fail until the new map is fully set up.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mapLoaded = false;
        setGoogleMap(googleMap);
    }

    /**
     * The host passes the layout root holding the overlay views. buttonsSet is raised before
     * mapReady is called, so whichever of map and buttons arrives second applies the start mode.
     * The destination prompt's click handler is assigned per mode in updateUI.
     */
    @Override
    public void setupButtons(View rootView)
    {
        mResume = rootView.findViewById(R.id.btnMainResume);
        mNavigation = rootView.findViewById(R.id.btnMainNavigation);
        mSearch = rootView.findViewById(R.id.btnSearch);
        mDestination = rootView.findViewById(R.id.plot_destination);
        mCentre = rootView.findViewById(R.id.btnMainCentre);
        mClose = rootView.findViewById(R.id.btnClose);
        mHeading = rootView.findViewById(R.id.btnHeading);
        buttonsLayout = rootView.findViewById(R.id.buttonsLayout);
        mSearchView = rootView.findViewById(R.id.floating_search_view);

        buttonsSet = true;

        mResume.setOnClickListener(this);
        mNavigation.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mCentre.setOnClickListener(this);
        mClose.setOnClickListener(this);
        mHeading.setOnClickListener(this);

        mapReady();
    }

    @Override
    public void onStart()
    {
        // Connection follows the visible lifetime: connected here and disconnected in onStop.
        super.onStart();
        if (mGoogleApiClient != null)
            mGoogleApiClient.connect();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Location and direction listeners are registered only while resumed and removed again in
        // onPause.
        LocationController.attach(this);
        DataStore.getDirectionSubject().attach(this);

        setUpMap();

        // mapReady is posted rather than called directly, so it runs after onResume has returned.
        new Handler().post(this::mapReady);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        LocationController.remove(this);
        DataStore.getDirectionSubject().remove(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (mGoogleApiClient != null)
        {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * mapLoaded is cleared and the map reference dropped, so isMapReady fails for any later
     * callback.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        mapLoaded = false;
        if (mMap != null)
        {
            mMap.setMyLocationEnabled(false);
            mMap.setOnMapLoadedCallback(null);
        }

        mMap = null;
    }

    /**
     * The only place a map is stored; initMapSettings then configures it.
     */
    private void setGoogleMap(GoogleMap googleMap)
    {
        mMap = googleMap;
        initMapSettings();
    }

    /**
     * Existing markers go at once and new ones are added in a posted task that rechecks readiness.
     * Every located stage gets a marker unless destinations are hidden, in which case stages after
     * the current one are skipped. The passenger marker is dropped if it lies within 10 m of any
     * stage and shown only while the driver's status is BUSY. For example, with the current stage
     * at 1 and hiding on, stages 0 and 1 are drawn, stage 2 is not, and stage 0 is dimmed.
     */
    private void setJobMarkers(final Integer currentStageIndex)
    {
        if (isMapReady() && JobController.getJob() != null)
        {
            removeAnnotations();

            drawingHandler.post(() ->
            {
                if (isMapReady() && JobController.getJob() != null)
                {
                    List<RalvirexJob.Stage> stages = JobController.getJobStages();
                    Location passerngerLocation = UtilMethods.toLocation("Passenger", JobController.getPassengerLocation());
                    boolean hideDestination = StatusController.getHideDestination();

                    if (stages != null)
                    {
                        int index = 0;
                        int currentStageNo = JobController.getCurrentStageIndex();
                        for (RalvirexJob.Stage stage : stages)
                        {
                            Location stageLocation = UtilMethods.toLocation("Stage", stage);
                            if (passerngerLocation != null
                                    && stageLocation != null
                                    && passerngerLocation.distanceTo(stageLocation) < 10)
                            {
                                passerngerLocation = null;
                            }

                            if (!hideDestination || currentStageNo >= index)
                                addAnnotation(currentStageIndex, index, stage);
                            index++;
                        }
                    }

                    if (passerngerLocation != null && StatusController.getStatus().Status == RalvirexStatus.StatusType.BUSY)
                    {
                        addPassengerAnnotation(passerngerLocation);
                    }
                }
            });
        }
    }

    /**
     * Removes markers from the map and empties the list; the first call with the map ready creates
     * the list.
     */
    private void removeAnnotations()
    {
        if (isMapReady())
        {
            if (annotations != null)
            {
                for (Marker annotation : annotations)
                {
                    annotation.remove();
                }
                annotations.clear();
            }
            else
            {
                annotations = new ArrayList<>();
            }
        }
    }

    /**
     * Adds the passenger marker only when the position is usable.
     */
    private void addPassengerAnnotation(Location passengerLocation)
    {
        if (isMapReady() && notNullLocation(passengerLocation))
        {
            MarkerOptions marker = new MarkerOptions();
            marker.position(UtilMethods.toLatLng(passengerLocation))
                    .draggable(false);
            marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_pickup_passenger));

            Marker annotation = mMap.addMarker(marker);
            annotations.add(annotation);
        }
    }

    /**
     * Destination stages get the destination icon and all other types the pickup icon; the title
     * is the address, prefixed with the house number when the stage has one. Stages before the
     * current index are drawn at 40 percent opacity.
     */
    private void addAnnotation(Integer currentStageIndex, int index, RalvirexJob.Stage stage)
    {
        if (isMapReady() && notNullLocation(stage))
        {
            LatLng position = UtilMethods.toLatLng(stage);

            MarkerOptions marker = new MarkerOptions();
            marker.position(position).draggable(false);
            if (stage.Type == RalvirexJob.StageType.DESTINATION)
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_dest));
            else
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_marker_pickup));

            String houseNumber = JobController.getStageItemValue(stage, JobController.StageTag.HOUSE_NUMBER);
            marker.title(houseNumber != null
                    ? String.format("%s %s", houseNumber, stage.Address)
                    : stage.Address);

            Marker annotation = mMap.addMarker(marker);

            if (currentStageIndex != null && currentStageIndex > index)
            {
                annotation.setAlpha(0.4f);
            }
            annotations.add(annotation);
        }
    }

    /**
     * Switches to focusOnStage and flies north-up to the given stage at the default zoom; a null
     * or 0,0 position shows the no-location dialog instead. The position is stored even when
     * unusable, so saved state holds the last request.
     */
    @Override
    public void focusOnStage(LatLng stagePos)
    {
        if (isMapReady())
        {
            if (mapMode != Mode.focusOnStage)
            {
                mapMode = Mode.focusOnStage;
                updateUI();
            }

            Log.i("maps", mapMode.name());
            stageLatLng = stagePos;

            if (notNullLocation(stagePos))
            {
                CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                        .zoom(DEFAULT_ZOOM)
                        .target(stagePos)
                        .bearing(0)
                        .build();
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            else
                ((MainActivity)getActivity())
                        .noLocationDialog(getString(R.string.selected_stage));
        }
    }

    /**
     * Switches to centreOnMe and flies to the current fix, rotating to the fix's bearing when
     * heading mode is on and north-up otherwise. Without a usable fix only the mode changes.
     */
    private void centreOnMe()
    {
        if (isMapReady())
        {
            if (mapMode != Mode.centreOnMe)
            {
                mapMode = Mode.centreOnMe;
                updateUI();
            }

            Log.i("maps", mapMode.name());

            if (notNullLocation(mLocation))
            {
                LatLng myPos = UtilMethods.toLatLng(mLocation);

                if (headingUserDirection)
                {
                    CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                            .zoom(DEFAULT_ZOOM)
                            .target(myPos)
                            .bearing(mLocation.getBearing())
                            .build();

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
                else
                {
                    CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                            .zoom(DEFAULT_ZOOM)
                            .target(myPos)
                            .bearing(0)
                            .build();

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }
    }

    /**
     * Switches to destination search and starts an autocomplete request through the geo subject
     * with a null query and the controller's current location.
     */
    @Override
    public void showDestinationSearch()
    {
        if (isMapReady())
        {
            if (mapMode != Mode.destinationSearch)
            {
                mapMode = Mode.destinationSearch;
                updateUI();
            }

            Log.i("maps", mapMode.name());

            DataStore.getGeoSubject().autocomplete(null, LocationController.getLocation());
        }
    }

    /**
     * Switches to initialTracking and flies north-up to the current stage, or to the driver when
     * the stage has no position; with neither, the camera stays where it is.
     */
    @Override
    public void initialiseTracking()
    {
        if (isMapReady())
        {
            if (mapMode != Mode.initialTracking)
            {
                mapMode = Mode.initialTracking;
                updateUI();
            }

            Log.i("maps", mapMode.name());

            RalvirexJob.Stage stage = JobController.getCurrentStage();
            if (notNullLocation(stage))
            {
                CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                        .zoom(DEFAULT_ZOOM)
                        .target(UtilMethods.toLatLng(stage))
                        .bearing(0)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            else if (notNullLocation(mLocation))
            {
                CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                        .zoom(DEFAULT_ZOOM)
                        .target(UtilMethods.toLatLng(mLocation))
                        .bearing(0)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Opens the stage in an external map app through a geo URI. Stage coordinates are converted
     * from milli-arc-seconds to degrees, so 3600000 becomes 1.0. The query has the form
     * address@lat,lng, so the place is labelled with the stage address.
     */
    private void navigateToStage()
    {
        if (isMapReady())
        {
            //Launch Google Navigation
            final RalvirexJob.Stage currentStage = JobController.getCurrentStage();

            // Without a usable stage position the dialog names the stage address when a stage
            // exists, or a generic label when there is none.
            if (!notNullLocation(currentStage))
            {
                if (currentStage == null)
                    ((MainActivity)getActivity())
                            .noLocationDialog(getString(R.string.selected_stage));
                else
                {
                    String houseNumber = JobController.getStageItemValue(currentStage, JobController.StageTag.HOUSE_NUMBER);
                    String stageAddress = houseNumber != null
                            ? String.format("%s %s", houseNumber, currentStage.Address)
                            : currentStage.Address;
                    ((MainActivity)getActivity())
                            .noLocationDialog(stageAddress);
                }
                return;
            }

            String houseNumber = JobController.getStageItemValue(currentStage, JobController.StageTag.HOUSE_NUMBER);
            String stageAddress = houseNumber != null
                    ? String.format("%s %s", houseNumber, currentStage.Address)
                    : currentStage.Address;

            double strLat = GeoUtility.milliArcSecondsToDegrees(currentStage.Latitude);
            double strLong = GeoUtility.milliArcSecondsToDegrees(currentStage.Longitude);

            // Geo query labelled with the stage address
            String uriB = "geo:0,0?q="+ Uri.encode(String.format("%s@%s,%s", stageAddress, strLat, strLong));

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriB));
            intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            intent.setFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
            intent.setData(Uri.parse(uriB));

            // When no installed app handles the geo URI, the exception is recorded and the driver
            // is told a maps app is required.
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                ((MainActivity)getActivity()).googleMapsRequiredDialog();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Kept for haptic feedback in onMapLongClick.
        rootView = view;
    }

    /**
     * Only gestures switch to userControl; camera moves started by this class report other reasons
     * and keep the current mode. Destination search and point-picking keep their mode while the
     * driver pans.
     */
    @Override
    public void onCameraMoveStarted(int i)
    {
        if (i == REASON_GESTURE && isMapReady() && mapMode != Mode.destinationSearch && mapMode != Mode.pointOnMapMode)
        {
            if (mapMode != Mode.userControl)
            {
                mapMode = Mode.userControl;
                updateUI();
            }

            Log.i("maps", mapMode.name());
        }
    }

    /**
     * Switches to trackingZoom and fits the camera around the driver, the stage and every point of
     * the remaining route, north-up. It needs a usable fix and a located stage, and does nothing
     * until the view has been laid out.
     */
    @Override
    public void trackingZoom()
    {
        if (isMapReady())
        {
            if (mapMode != Mode.trackingZoom)
            {
                mapMode = Mode.trackingZoom;
                updateUI();
            }

            Log.i("maps", mapMode.name());

            LatLng stage = UtilMethods.toLatLng(JobController.getCurrentStage());

            if (notNullLocation(mLocation) && notNullLocation(stage))
            {
                LatLng myPos = UtilMethods
                        .toLatLng(mLocation);

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(stage);
                builder.include(myPos);
                if (routeCoordinates != null && !routeCoordinates.isEmpty())
                {
                    for (LatLng point : routeCoordinates.getPoints())
                    {
                        builder.include(point);
                    }
                }
                LatLngBounds bounds = builder.build();

                int height = getView().getHeight();
                int width = getView().getWidth();
                int padding;

                // Smaller padding when the bounds are much taller than wide or much wider than tall
                float[] vDistance = new float[1];
                // vDistance runs down the western edge of the bounds and hDistance along the
                // northern edge. For example, 3000 m tall by 800 m wide exceeds three times 800,
                // so 60 dp is used, while 1000 by 1000 m uses 90 dp.
                Location.distanceBetween(bounds.northeast.latitude, bounds.southwest.longitude, bounds.southwest.latitude, bounds.southwest.longitude, vDistance);
                float[] hDistance = new float[1];
                Location.distanceBetween(bounds.northeast.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, hDistance);

                if (vDistance[0] > hDistance[0] * 3)
                {
                    padding = UtilMethods.dpToPx(60);
                }
                else if (hDistance[0] > vDistance[0] * 3)
                {
                    padding = UtilMethods.dpToPx(60);
                }
                else
                {
                    padding = UtilMethods.dpToPx(90);
                }

                if (width > 0 && height > 0)
                {
                    // Padding that would use up the view is dropped; at a density of 3, 90 dp is
                    // 270 px, and in a view 500 px tall 540 is at least 500, so the padding
                    // becomes 0.
                    if (padding * 2 >= width || padding * 2 >= height)
                        padding = 0;

                    // The bearing is reset to north first, then the bounds are fitted.
                    CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                            .bearing(0)
                            .build();

                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                }
            }
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle)
    {
    }

    @Override
    public void onConnectionSuspended(int i)
    {
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
    {
        // When Play services offers a fix for the connection error, it is started on the host
        // activity with request code 0; failure to start it is only recorded.
        if (connectionResult.hasResolution())
        {
            try
            {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), 0);
            }
            catch (IntentSender.SendIntentException e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Clicks are ignored until the map is ready. The directions button turns route display on only
     * when driver settings allow it, but always re-evaluates the route and fits the camera. The
     * close button leaves point-picking through setDestinationUpdated without an analytics event.
     */
    @Override
    public void onClick(View view)
    {
        if (isMapReady())
        {
            if (view.getId() == mResume.getId())
            {
                Bundle bundle = new Bundle();
                bundle.putString("Map", "Directions");
                MainApplication.getAnswers().logEvent("Button_Pressed", bundle);

                if (ApiConfiguration.getDriverSettings().isDirectionsEnabled())
                {
                    showDirections = true;
                }
                updateRoute();
                trackingZoom();
            }
            else if (view.getId() == mNavigation.getId())
            {
                Bundle bundle = new Bundle();
                bundle.putString("Map", "Navigation");
                MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                navigateToStage();
            }
            else if (view.getId() == mSearch.getId())
            {
                Bundle bundle = new Bundle();
                bundle.putString("Map", "Search");
                MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                showDestinationSearch();
            }
            else if (view.getId() == mCentre.getId())
            {
                Bundle bundle = new Bundle();
                bundle.putString("Map", "Centre On Me");
                MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                centreOnMe();
            }
            else if (view.getId() == mClose.getId())
            {
                setDestinationUpdated();
            }
            else if (view.getId() == mHeading.getId())
            {
                Bundle bundle = new Bundle();
                bundle.putString("Map", "Change Heading");
                MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                changeHeading();
            }
        }
    }

    /**
     * Toggles heading mode. In centreOnMe the camera flies again with the new bearing rule; in
     * userControl the map turns north. In other modes only the flag changes and takes effect at
     * the next centreOnMe.
     */
    private void changeHeading()
    {
        if (isMapReady())
        {
            headingUserDirection = !headingUserDirection;

            if (mapMode == Mode.centreOnMe)
            {
                centreOnMe();

                updateUI();
            }
            else if (mapMode == Mode.userControl)
            {
                CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                        .bearing(0)
                        .build();

                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                updateUI();
            }
        }
    }

    /**
     * Back is consumed only in destination search, where the search text is cleared and the map
     * returns to initial tracking; otherwise the host handles it.
     */
    @Override
    public boolean onBackPressed()
    {
        if (mapMode == Mode.destinationSearch)
        {
            if (mSearchView != null)
                mSearchView.clearText();
            initialiseTracking();
            return true;
        }

        return false;
    }

    /**
     * Enters point-picking: updateUI clears route and markers and shows the close button, the map
     * turns north and a toast explains the long press. Repeated calls while already in this mode
     * do nothing.
     */
    @Override
    public void setOnMapMode()
    {
        if (isMapReady() && mapMode != Mode.pointOnMapMode)
        {
            mapMode = Mode.pointOnMapMode;
            updateUI();
            CameraPosition cameraPosition = CameraPosition.builder(mMap.getCameraPosition())
                    .bearing(0)
                    .build();

            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            Toast.makeText(getContext(), R.string.long_click_to_select, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onMapLongClick(LatLng location)
    {
        // Long presses count only in point-picking; the tapped position is sent to the geo subject
        // for lookup, with haptic feedback on the root view.
        if (isMapReady() && mapMode == Mode.pointOnMapMode)
        {
            rootView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            DataStore.getGeoSubject().getLocationData(location);
        }
    }

    @Override
    public void hideButtons()
    {
        // Null-checked because the layout is bound only by setupButtons.
        if (buttonsLayout != null)
            buttonsLayout.setVisibility(View.GONE);
    }

    @Override
    public void showButtons()
    {
        if (buttonsLayout != null)
            buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Used after the destination changes and by the close button: restarts the tracking reference,
     * turns off directions, re-centres on the current stage, removes the route and redraws the
     * buttons and markers.
     */
    @Override
    public void setDestinationUpdated()
    {
        if (isMapReady())
        {
            startLocation = null;
            startTime = null;
            showDirections = false;
            initialiseTracking();
            updateRoute();
            updateUI();
            setJobMarkers(JobController.getCurrentStageIndex());
        }
    }

    @Override
    public void continueReroute()
    {
        // Directions are switched on only when directions are enabled in the driver settings; the
        // route and zoom are refreshed either way.
        if (ApiConfiguration.getDriverSettings().isDirectionsEnabled())
            showDirections = true;
        // Counters were already zeroed by the give-up branch in updateRoute, so a fresh run of
        // reroutes is allowed.
        updateRoute();
        trackingZoom();
    }

    @Override
    public void result(String tag, Route route)
    {
        // Answers for other tags belong to other callers of the direction subject.
        if (!tag.equals(ROUTE_TAG))
            return;

        // The pending flag is cleared even when no route came back, so a later update can request
        // again; a route is stored and drawn through updateRoute.
        gettingDirections = false;
        if (route != null)
        {
            this.routeCoordinates = route;
            updateRoute();
        }
    }

    /**
     * Camera and button modes: initialTracking frames the stage and follows once the driver moves,
     * trackingZoom fits driver and route, centreOnMe follows the driver, focusOnStage shows one
     * stage, userControl follows gestures, destinationSearch shows the search prompt, and
     * pointOnMapMode picks a point by long press.
     */
    public enum Mode
    {
        initialTracking,
        trackingZoom,
        centreOnMe,
        focusOnStage,
        userControl,
        destinationSearch,
        pointOnMapMode,
    }
}
