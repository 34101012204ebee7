/*
 * Shows a job's details in a list whose parallax header sits over a Google map of the job's
 * stages. newInstance packs the job as Gson JSON into the arguments, and onCreateView sizes the
 * map and header to three quarters of the shorter screen side before requesting the map
 * asynchronously. When onMapReady fires, applySettingsOnMapView styles the map, drops a lettered
 * marker on each stage that has a usable location and fits the camera to them once the map has a
 * size. Scrolling fades the toolbar and shifts the map until onBack or onDestroy sets back, after
 * which the scroll callback changes nothing.
 */
package com.ralvirex.driverapp.fragment;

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
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDelegate;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.ExpandedJobPreviewAdapter;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobAddress;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.UtilMethods;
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
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;

import java.util.List;

public class GoogleExpandedJobPreviewFragment extends ExpandedJobPreviewFragment
        implements OnMapReadyCallback, WebAPIConnection.CommandListener {
    /**
     * Container of the map child fragment; it is resized here, moved for parallax while scrolling
     * and hidden when the fragment is left.
     */
    private FrameLayout mapViewGroup;
    /**
     * Null until onMapReady and again after onDestroy; goToLocation and onDestroy check it before
     * use.
     */
    private GoogleMap mapView;

    /**
     * The job travels as a JSON string under "JOB", so the Job model must be serializable by Gson;
     * the layout id, PIVOT_Y and toolbar flag go into the same bundle.
     */
    public static GoogleExpandedJobPreviewFragment newInstance(int PIVOT_Y, Job job) {
        String jobJSON = new Gson().toJson(job);
        GoogleExpandedJobPreviewFragment fragment = new GoogleExpandedJobPreviewFragment();
        Bundle args = new Bundle();
        args.putInt("layoutResID", R.layout.fragment_google_expanded_job);
        args.putInt("PIVOT_Y", PIVOT_Y);
        args.putString("JOB", jobJSON);
        args.putBoolean("needsToolbarSetup", true);
        fragment.setArguments(args);
        return fragment;
    }

    @SuppressWarnings({"ConstantConditions"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter is created before the parent's onCreateView runs, with true passed as its
        // third argument.
        expandedJobPreviewAdapter = new ExpandedJobPreviewAdapter(getActivity(), this, true);
        super.onCreateView(inflater, container, savedInstanceState);
        mapViewGroup = rootView.findViewById(R.id.google_map);
        SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.google_map);
        supportMapFragment.getMapAsync(this);
        // map is large
        View view = inflater.inflate(R.layout.expanded_job_header, mRecycler, false);
        ViewGroup.LayoutParams lpImg = view.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Example: on a 1080 x 2340 display the shorter side is 1080, so size is 1080 / 4 * 3 =
        // 810 pixels for the map height.
        final int size = (int) (Math.min(dm.widthPixels, dm.heightPixels) / 4f *3f);
        // The header is kept 6 dp shorter than the map, e.g. 810 minus dpToPx(6).
        lpImg.height = size - UtilMethods.dpToPx(6);
        view.setLayoutParams(lpImg);
        ViewGroup.LayoutParams lpMap = mapViewGroup.getLayoutParams();
        lpMap.height = size;
        mapViewGroup.setLayoutParams(lpMap);
        view.findViewById(R.id.hide).setVisibility(View.GONE);
        expandedJobPreviewAdapter.setParallaxHeader(view, mRecycler);
        // Parallax callback: percentage sets the toolbar shiv alpha and the toolbar background
        // alpha, e.g. 0.5 gives Math.round(127.5) = 128. The map moves up by half the scroll
        // offset, so it travels slower than the list.
        expandedJobPreviewAdapter.setOnParallaxScroll((percentage, offset, parallaxView) -> {
            // Once onBack or onDestroy has set back and restored the solid toolbar, later scroll
            // events leave the toolbar and map alone.
            if(!back) {
                toolBarShiv.setAlpha(percentage);
                // Changing toolbar color in overlap of backgrounds (it looks much better)
                ColorDrawable colorDrawable = new ColorDrawable(toolBarColor);
                colorDrawable.setAlpha(Math.round(percentage * 255f));
                supportActionBar.setBackgroundColor(colorDrawable.getColor());
                mapViewGroup.setTranslationY(0 - offset * 0.5f);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so API responses reach this
        // fragment only while it is resumed.
        WebAPIConnection.attach(this);
        // A new main-thread handler is made on each resume; onPause removes the posted runnable
        // and drops the handler again.
        refresh = new Handler(Looper.getMainLooper());
        refresh.post(refreshFlightStats);
    }

    @Override
    public void onPause() {
        super.onPause();
        WebAPIConnection.remove(this);
        refresh.removeCallbacks(refreshFlightStats);
        refresh = null;
        refreshFlightStats = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The map is null if it never became ready; otherwise my-location and the load callback
        // are switched off before the reference is dropped.
        if (mapView != null) {
            mapView.setMyLocationEnabled(false);
            mapView.setOnMapLoadedCallback(null);
        }
        // Same toolbar restore as onBack, so the toolbar ends opaque whichever way the fragment is
        // left.
        supportActionBar.setBackgroundColor(this.toolBarColor);
        toolBarShiv.setAlpha(1f);
        mapViewGroup.setVisibility(View.GONE);
        back = true;
        mapView = null;
    }

    @Override
    public void onBack() {
        supportActionBar.setBackgroundColor(this.toolBarColor);
        toolBarShiv.setAlpha(1f);
        mapViewGroup.setVisibility(View.GONE);
        back = true;
    }

    @Override
    public void goToLocation(JobAddress realLocation) {
        if (realLocation != null && mapView != null) {
            LatLng ll = UtilMethods.toLatLng(realLocation);
            // Zoom level 15 centres on the address. The list then scrolls back to position 0,
            // where the parallax header over the map sits.
            mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 15));
            mRecycler.smoothScrollToPosition(0);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.mapView = map;
        applySettingsOnMapView();
        // The map container goes to the adapter only once the map exists.
        expandedJobPreviewAdapter.setMapView(mapViewGroup);
    }

    private void applySettingsOnMapView() {
        try {
            // Only an explicit MODE_NIGHT_YES picks the night style; follow-system and every other
            // mode get the day style.
            boolean nightModeOn = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES;
            // setMapStyle returns false when the style JSON can't be parsed, and that case is only
            // logged. A missing raw resource throws NotFoundException, which is reported to
            // Crashlytics. In both cases the setup below still runs.
            boolean success = mapView.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(),
                    nightModeOn ? R.raw.night_style_json : R.raw.day_style_json));
            if (!success) {
                MainApplication.log("Style parsing failed.");
            }
        } catch (Resources.NotFoundException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        UiSettings settings = mapView.getUiSettings();
        settings.setAllGesturesEnabled(true);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        mapView.setMyLocationEnabled(false);
        mapView.setIndoorEnabled(false);
        mapView.setTrafficEnabled(false);
        // Zoom is held between 5 and 18, which also caps the zoom the camera picks when it fits
        // the markers.
        mapView.setMaxZoomPreference(18);
        mapView.setMinZoomPreference(5);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<JobStage> stages = job.getStagesNotNull();
        boolean noStagesOnLocation = true;
        // Each stage with a usable location is added to the bounds and gets a marker. Because i
        // counts every stage, a skipped stage leaves a gap in the letters.
        for (int i = 0; i < stages.size(); i++) {
            JobStage stage = stages.get(i);
            JobAddress jobAddress = stage.getJobAddress();
            LatLng ll = UtilMethods.toLatLng(jobAddress);
            // Null locations and points within half a degree of 0,0 count as missing and get no
            // marker.
            if (!isNullIsland(ll)) {
                builder.include(ll);
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(ll)
                        .draggable(false);
                // Label from the index: i = 0 gives "A" and i = 25 gives "Z". At i = 26 the prefix
                // is (26 / 26) + 64 = 'A', giving "AA", and i = 52 gives "BA".
                String label = (char) ((i % 26) + 65) + "";
                if (i > 25) {
                    label = (char) ((i / 26) + 64) + label;
                }
                // Destination stages use the destination pin and every other stage type uses the
                // pickup pin, with the label drawn onto it.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(
                        drawTextToBitmap(getContext(), stage.getStageType() == JobStage.StageType.DESTINATION ?
                                R.drawable.ic_map_marker_dest_empty : R.drawable.ic_map_marker_pickup_empty, label)));
                markerOptions.title(jobAddress.getAddress());
                mapView.addMarker(markerOptions);
                noStagesOnLocation = false;
            }
        }

        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // the camera fit only runs after at least one marker was added.
        if (!noStagesOnLocation) {
            LatLngBounds bounds = builder.build();
            // newLatLngBounds with padding needs the map view to have a size, so the fit waits for
            // a layout pass.
            mapViewGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    int width = mapViewGroup.getWidth();
                    int height = mapViewGroup.getHeight();
                    // A zero-sized container skips the fit and leaves the camera where it was.
                    if (width > 0 && height > 0) {
                        int padding = 0;
                        int minSize = Math.min(width, height);
                        // Padding is a fifth of the shorter side. With 1080 x 810, tolerance is
                        // 162 and 324 is smaller than both sides, so markers stay 162 pixels from
                        // the edges.
                        int tolerance = minSize / 5;
                        if (tolerance * 2 < width && tolerance * 2 < height) {
                            padding = tolerance;
                        }
                        mapView.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
                    }
                }
            });
        }
    }

    /**
     * Returns a mutable copy of the pin drawable with the label centred on it. decodeResource can
     * return an immutable bitmap, which a Canvas can't draw on, hence the copy; a null config
     * falls back to ARGB_8888.
     */
    private Bitmap drawTextToBitmap(Context gContext,
                                    int drawableResId, String gText) {
        Resources resources = gContext.getResources();
        float scale = resources.getDisplayMetrics().density;
        Bitmap bitmap =
                BitmapFactory.decodeResource(resources, drawableResId);
        Bitmap.Config config = bitmap.getConfig();
        if (config == null) {
            config = Bitmap.Config.ARGB_8888;
        }
        bitmap = bitmap.copy(config, true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(61, 61, 61));
        // 14 dp is scaled by the display density, e.g. 42 px at density 3.
        paint.setTextSize((int) (14 * scale));
        paint.setFakeBoldText(true);
        paint.setShadowLayer(1f, 0f, 1f, Color.WHITE);
        Rect bounds = new Rect();
        String text = gText;
        paint.getTextBounds(text, 0, text.length(), bounds);
        // For a 96 px wide pin and 20 px wide text, x = 38. y puts the baseline half the text
        // height below the vertical middle, then lifts it by the marker_text_padding dimension.
        int x = (bitmap.getWidth() - bounds.width()) / 2;
        int y = (bitmap.getHeight() + bounds.height()) / 2 -
                getResources().getDimensionPixelSize(R.dimen.marker_text_padding);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(text, x, y, paint);
        return bitmap;
    }

    /**
     * Null, or any point strictly inside the ±0.5 degree box around 0,0, is unusable. For example,
     * 0.3, -0.2 is rejected but 0.5, 0 is kept.
     */
    private boolean isNullIsland(LatLng location) {
        return location == null || (location.latitude > -0.5 && location.latitude < 0.5
                && location.longitude > -0.5 && location.longitude < 0.5);
    }
}
