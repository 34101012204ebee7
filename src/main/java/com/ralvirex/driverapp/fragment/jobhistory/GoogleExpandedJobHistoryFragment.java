/*
 * Shows one job in detail: a Google map of its stage addresses above a list whose first row is the
 * job and later rows its stages. A parallax header fades the toolbar in and moves the map as the
 * list scrolls. The job arrives as Gson JSON in the arguments. Once the map is ready, markers are
 * drawn and the camera fitted, then a GPS track is requested for the day before completion, and
 * doAfter draws the reply as a polyline. The pending request's UUID survives recreation so
 * onResume and onPause can restart and stop the loading indicator.
 */
package com.ralvirex.driverapp.fragment.jobhistory;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ExpandedJobHistoryRecyclerAdapter;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage;
import com.ralvirex.driverapp.businesslogic.utils.SharedTimeUtilsKt;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class GoogleExpandedJobHistoryFragment extends ExpandedJobHistoryFragment implements OnMapReadyCallback, WebAPIConnection.CommandListener {

    /**
     * Argument keys; PIVOT_Y holds the vertical pixel the list's entry animation grows from.
     */
    private static final String PIVOT_Y = "PARAM_PIVOT_Y";
    private static final String JOB = "PARAM_JOB";
    private static final String FILTERS = "PARAM_FILTERS";
    /**
     * Instance-state key for the pending track request id.
     */
    public static final String TRACK_UUID = "TRACK_UUID";
    /**
     * Parsed from the JOB argument; its stages feed both the list rows and the map markers.
     */
    private Job job;
    private ExpandedJobHistoryRecyclerAdapter historyAdapter;
    private View supportActionBar;
    /**
     * Toolbar background captured before the parallax changes it, so onBack and onDetach can put
     * it back.
     */
    private int toolBarColor;
    private View toolBarShiv;
    private View rootView;
    private RecyclerView mRecycler;
    private FrameLayout mapViewGroup;
    private GoogleMap mapView;
    /**
     * Id of the GPS track request in flight, or null when none is pending; doAfter matches
     * responses against it and clears it.
     */
    private UUID uuidTrack;
    /**
     * Set by onBack so later parallax callbacks stop repainting the toolbar and moving the map
     * after they were reset.
     */
    private boolean back;

    /**
     * The filter bundle is kept untouched so onBack can pass it on when leaving this screen.
     */
    public static GoogleExpandedJobHistoryFragment newInstance(int pivotY, Job job, Bundle filters) {
        GoogleExpandedJobHistoryFragment fragment = new GoogleExpandedJobHistoryFragment();
        Bundle args = new Bundle();
        args.putInt(PIVOT_Y, pivotY);
        args.putString(JOB, new Gson().toJson(job));
        args.putBundle(FILTERS, filters);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            this.job = new Gson().fromJson(getArguments().getString(JOB), Job.class);
        } catch (Exception exp) {
            this.job = null;
        }

        // The host must be MainActivity and its toolbar background a ColorDrawable, or these casts
        // throw.
        this.supportActionBar = ((MainActivity) getActivity()).getToolBarLayout();
        this.toolBarColor = ((ColorDrawable) supportActionBar.getBackground()).getColor();

        this.rootView = inflater.inflate(R.layout.fragment_google_expanded_job, container, false);
        this.toolBarShiv = rootView.findViewById(R.id.fToolBarShiv);
        this.mapViewGroup = rootView.findViewById(R.id.google_map);
        // The map comes from a child SupportMapFragment and is delivered later to onMapReady, so
        // mapView stays null until then.
        SupportMapFragment supportMapFragment = ((SupportMapFragment) (getChildFragmentManager().findFragmentById(R.id.google_map)));
        supportMapFragment.getMapAsync(this);
        this.mRecycler = rootView.findViewById(R.id.mRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecycler.setLayoutManager(layoutManager);
        // Adapter data is the job followed by its stages, so position 0 is always the job row.
        ArrayList<Object> objects = new ArrayList<>();
        objects.add(job);
        objects.addAll(job.getStagesNotNull());
        View hView = inflater.inflate(R.layout.expanded_job_header, mRecycler, false);
        ViewGroup.LayoutParams hParams = hView.getLayoutParams();
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Map height is three quarters of the shorter screen side: on 1080x2340 that is 1080/4*3 =
        // 810 px, and the list header gets 810 px minus 6 dp.
        int minOfWidthOrHeight = Math.min(metrics.widthPixels, metrics.heightPixels);
        int heightPulseTop = (int) (((float) minOfWidthOrHeight / 4) * 3);
        hParams.height = heightPulseTop - UtilMethods.dpToPx(6);
        hView.setLayoutParams(hParams);
        ViewGroup.LayoutParams mParams = this.mapViewGroup.getLayoutParams();
        mParams.height = heightPulseTop;
        this.mapViewGroup.setLayoutParams(mParams);
        hView.findViewById(R.id.hide).setVisibility(View.GONE);
        this.historyAdapter = new ExpandedJobHistoryRecyclerAdapter(getActivity(), this);
        this.historyAdapter.setParallaxHeader(hView, mRecycler);
        // percentage is used as a 0 to 1 fraction: at 0.5 the toolbar alpha is round(127.5) = 128
        // and the shiv half opaque, while the map moves up by half the scroll offset, so it
        // scrolls slower than the list.
        this.historyAdapter.setOnParallaxScroll((percentage, offset, parallaxView) -> {
            if(!back) {
                // The ColorDrawable merges the saved toolbar colour with the new alpha; getColor
                // returns the result.
                ColorDrawable colorDrawableText = new ColorDrawable();
                colorDrawableText.setColor(toolBarColor);
                colorDrawableText.setAlpha(Math.round(255 * percentage));
                toolBarShiv.setAlpha(percentage);
                supportActionBar.setBackgroundColor(colorDrawableText.getColor());
                mapViewGroup.setTranslationY(0f - offset * 0.5f);
            }
        });
        mRecycler.setAdapter(this.historyAdapter);
        this.historyAdapter.setData(objects);

        // Restoring the pending id lets onResume restart the loading indicator, and getTrack then
        // sends no second request because uuidTrack is not null.
        if (savedInstanceState != null) {
            this.uuidTrack = (UUID) savedInstanceState.getSerializable(TRACK_UUID);
        } else {
            this.uuidTrack = null;
        }

        return this.rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(TRACK_UUID, uuidTrack);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Responses reach doAfter only while attached; onPause removes the listener.
        WebAPIConnection.attach(this);
        if (uuidTrack != null) {
            getBaseActivity().startLoading(uuidTrack);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        WebAPIConnection.remove(this);
        if (uuidTrack != null) {
            getBaseActivity().stopLoading(uuidTrack);
        }
    }

    @Override
    public void onDetach() {
        // Same reset as onBack, for when the fragment goes away without onBack.
        super.onDetach();
        supportActionBar.setBackgroundColor(toolBarColor);
        toolBarShiv.setAlpha(0f);
        mapViewGroup.setVisibility(View.GONE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs only on first creation: the list scales vertically from 20% to full height around
        // the pivot over 400 ms and fades in from 0.2 over 250 ms. Both keep their end state.
        if (savedInstanceState == null) {
            int scaleFromPivotY = getArguments().getInt(PIVOT_Y);
            Animation scaleAnimation = new ScaleAnimation(1, 1, 0.2f, 1, 0, scaleFromPivotY);
            scaleAnimation.setDuration(400);
            scaleAnimation.setFillAfter(true);
            Animation alphaAnimation = new AlphaAnimation(0.2f, 1);
            alphaAnimation.setDuration(250);
            alphaAnimation.setFillAfter(true);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);
            mRecycler.startAnimation(animationSet);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The my-location layer and map-loaded callback are cleared before the map reference is
        // dropped.
        if (mapView != null) {
            mapView.setMyLocationEnabled(false);
            mapView.setOnMapLoadedCallback(null);
        }
        mapView = null;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Style and markers go first, then the adapter gets the map container; getTrack needs
        // mapView set.
        this.mapView = googleMap;
        applySettingsOnMapView();
        historyAdapter.setMapView(mapViewGroup);
        getTrack();
    }

    private void getTrack() {
        // Sends only when no request is pending, the web API version is at least 22 and the map
        // exists. A job without a completion date requests nothing.
        if (uuidTrack == null && ApiConfiguration.webApiVersion >= 22 && mapView != null) {
            WebAPIConnection.attach(this);

            Calendar calendar = SharedTimeUtilsKt.getCompletedDate(job);
            if (calendar == null) {
                return;
            }

            // Request the vehicle's GPS track over the day before completion
            Calendar startDate = (Calendar) calendar.clone();
            // Cloned so the completion time stays the window's end; a job completed at 14:30 gives
            // a window from 14:30 the day before.
            startDate.add(Calendar.DATE, -1);
            // The returned id marks the request as pending and lets doAfter recognise its
            // response.
            uuidTrack = WebAPIConnection.getVehicleGpsTracks(startDate, calendar, job.getBookingID());
            getBaseActivity().startLoading(uuidTrack);
        }
    }

    private void applySettingsOnMapView() {
        // Stays true only when no stage has a usable coordinate; the camera fit is then skipped,
        // since LatLngBounds.Builder.build throws when no point was included.
        boolean hasATrace = true;
        try {
            // Only MODE_NIGHT_YES picks the night style; follow-system and other modes use the day
            // style.
            int currentMode = AppCompatDelegate.getDefaultNightMode();
            boolean isDarkMode = (currentMode == AppCompatDelegate.MODE_NIGHT_YES);

            // A style that fails to parse is logged and a missing raw resource is sent to
            // Crashlytics; in both cases the rest of the setup still runs.
            boolean success = mapView.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(getContext(), isDarkMode ? R.raw.night_style_json : R.raw.day_style_json));

            if (!success) {
                MainApplication.log("Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        UiSettings mapSettings = mapView.getUiSettings();
        mapSettings.setAllGesturesEnabled(true);
        mapSettings.setIndoorLevelPickerEnabled(false);
        mapSettings.setZoomControlsEnabled(false);
        mapSettings.setRotateGesturesEnabled(false);
        mapSettings.setMyLocationButtonEnabled(false);

        mapView.setMyLocationEnabled(false);
        mapView.setIndoorEnabled(false);
        mapView.setTrafficEnabled(false);
        mapView.setMaxZoomPreference(18f);
        mapView.setMinZoomPreference(5f);

        LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
        // Starts at 10 and rises for every stage, skipped ones too, so currentChar is the stage
        // index. If stage 1 has no coordinates, the markers read A and C.
        int drawChar = 10;

        for (JobStage d : job.getStagesNotNull()) {
            JobAddress jobAddress = d.getJobAddress();
            LatLng latLng = UtilMethods.toLatLng(jobAddress);
            if (!isNullIsland(latLng)) {
                hasATrace = false;
                boundBuilder.include(latLng);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(latLng).draggable(false);
                int currentChar = drawChar - 10;

                // Marker label: A, B, C... then two letters past the alphabet
                String text;
                // Index 0 gives "A" and 25 "Z"; 26 gives 26/26-1 = 0 and 26%26 = 0, so "AA"; 27
                // gives "AB"; 52 gives "BA".
                if (currentChar >= 26) {
                    text = "" + (char) (currentChar / 26 - 1 + 65) + (char) (currentChar % 26 + 65);
                } else {
                    text = "" + (char) (currentChar % 26 + 65);
                }

                // Destination stages use the destination drawable and every other stage type the
                // pickup one, each with its label drawn in.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(d.getStageType() == JobStage.StageType.DESTINATION ?
                        drawTextToBitmap(getContext(), R.drawable.ic_map_marker_dest_empty, text) :
                        drawTextToBitmap(getContext(), R.drawable.ic_map_marker_pickup_empty, text)));
                // The address text shows in the marker's info window when tapped.
                markerOptions.title(jobAddress.getAddress());

                mapView.addMarker(markerOptions);
            }
            drawChar += 1;
        }

        // newLatLngBounds needs the map view to have a size, so the fit waits for a layout pass;
        // the listener removes itself so it runs once.
        if (!hasATrace) {
            LatLngBounds bounds = boundBuilder.build();
            mapViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mapViewGroup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int width = mapViewGroup.getWidth();
                    int height = mapViewGroup.getHeight();
                    if (width > 0 && height > 0 && mapView != null) {
                        // Padding is a fifth of the shorter side: an 1080x810 container gives 162
                        // px, and 324 is under both sides, so it is kept.
                        int padding = Math.min(width, height) / 5;
                        padding = padding * 2 >= width || padding * 2 >= height ? 0 : padding;
                        mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    }
                }
            });
        }
    }

    /**
     * Draws a marker label onto a copy of a drawable and returns the copy as a bitmap.
     */
    private Bitmap drawTextToBitmap(Context gContext, int gResId, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        // A decoded resource may be immutable, so it is copied as mutable for the Canvas, using
        // ARGB_8888 if it reports no config.
        Bitmap bitmap = BitmapFactory.decodeResource(resources, gResId);
        Bitmap.Config bitmapConfig = bitmap.getConfig();
        if (bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }
        bitmap = bitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(61, 61, 61));
        // 14 dp text: at density 3.0 that is 42 px.
        int textSize = (int) (14 * scale);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(true);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        int txtPadding = getResources().getDimensionPixelSize(R.dimen.marker_text_padding);
        Rect bounds = new Rect();
        paint.getTextBounds(gText, 0, gText.length(), bounds);
        // Centres the text: on a 96x120 bitmap with 20x28 text bounds, x = 38 and the baseline y =
        // 74, then raised by marker_text_padding.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2;
        canvas.drawText(gText, x, y - txtPadding, paint);

        return bitmap;
    }

    @Override
    public void onBack() {
        supportActionBar.setBackgroundColor(toolBarColor);
        toolBarShiv.setAlpha(0f);
        mapViewGroup.setVisibility(View.GONE);
        back = true;
        Bundle args = getArguments().getBundle(FILTERS);
        ((MainActivity) requireActivity()).addFragment(NavigationViewModel.FragmentDetail.JOB_HISTORY_DETAIL, false, args);
    }

    @Override
    public void goToLocation(JobAddress jobAddress) {
        if (jobAddress != null && mapView != null) {
            LatLng latLng = UtilMethods.toLatLng(jobAddress);
            if (isNullIsland(latLng)) {
                return;
            }
            mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            mRecycler.smoothScrollToPosition(0);
        }
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        if (UtilMethods.isMessage(uuidTrack, response)) {
            getBaseActivity().stopLoading(uuidTrack);
            uuidTrack = null;

            if (response.isSuccess()) {
                // The payload for this request is used as a list of VehicleGpsTrack points.
                ArrayList<WebAPIConnection.VehicleGpsTrack> tracks = (ArrayList<WebAPIConnection.VehicleGpsTrack>) response.getResponse();
                if (!tracks.isEmpty() && mapView != null) {
                    // Bounds take in both the track points and the stage addresses, so the whole
                    // job stays in view.
                    LatLngBounds.Builder boundBuilder = new LatLngBounds.Builder();
                    PolylineOptions polylineOptions = new PolylineOptions();

                    for (WebAPIConnection.VehicleGpsTrack t : tracks) {
                        LatLng latLng = UtilMethods.toLatLng(t);
                        if (!isNullIsland(latLng)) {
                            boundBuilder.include(latLng);
                            polylineOptions.add(latLng);
                        }
                    }

                    for (JobStage d : job.getStagesNotNull()) {
                        LatLng latLng = UtilMethods.toLatLng(d.getJobAddress());
                        if (!isNullIsland(latLng)) {
                            boundBuilder.include(latLng);
                        }
                    }

                    LatLngBounds bounds = boundBuilder.build();
                    polylineOptions.width(10f);
                    // Alpha 204 of 255 gives a blue line at 80% opacity, 10 px wide.
                    int color = Color.argb(204, 73, 168, 255);
                    polylineOptions.color(color);
                    mapView.addPolyline(polylineOptions);

                    // Padding here is based on the whole fragment view rather than the map
                    // container; with no size yet, the camera is not moved.
                    int width = getView().getWidth();
                    int height = getView().getHeight();
                    if (width > 0 && height > 0) {
                        int padding = Math.min(width, height) / 5;
                        padding = padding * 2 >= width || padding * 2 >= height ? 0 : padding;
                        mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    }
                }
            } else if (response.isRetry()) {
                // The id from retryDialog becomes the pending one, so doAfter will match the
                // retried response.
                uuidTrack = getBaseActivity().retryDialog(response);
                getBaseActivity().startLoading(uuidTrack);
            }

            return true;
        }

        return false;
    }

    private boolean isNullIsland(LatLng latLng) {
        // Treats null, or any point within half a degree of 0 in both latitude and longitude, as
        // having no coordinates: (0.3, -0.2) is rejected, (0.6, 0.0) kept.
        return latLng == null || latLng.latitude > -0.5 && latLng.latitude < 0.5 && latLng.longitude > -0.5 && latLng.longitude < 0.5;
    }

    @Override
    public View getRootView() {
        // Null until onCreateView has inflated the layout.
        return rootView;
    }
}
