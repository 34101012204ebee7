/*
 * Shows one changed zone as a page of the zone change flow. On create it reads the zone from the
 * argument bundle, converts its old and new boundary points to LatLng lists and publishes the zone
 * name and a title such as "N/M" with a bold prefix. setArguments must be called before ON_CREATE
 * because both setup steps read the bundle. A selected point set is held in a Model and is posted
 * to the map only once the map reports that it has loaded.
 */
package com.ralvirex.driverapp.viewmodel;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModel;

import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChangeZoneViewModel extends ViewModel implements LifecycleObserver {
    /**
     * Keys under which the argument bundle carries the ZoneChanged, the zero-based page index and
     * the page count.
     */
    public static final String ZONE_CHANGE = "ZONE_CHANGE";
    public static final String PAGE_NUMBER = "PAGE_NUMBER";
    public static final String TOTAL_PAGE_COUNT = "TOTAL_PAGE_COUNT";

    public MutableLiveData<String> zoneNameLiveData = new MutableLiveData<>();
    public MutableLiveData<Model> latLongsLiveDate = new MutableLiveData<>();
    public MutableLiveData<SpannableStringBuilder> titleLiveData = new MutableLiveData<>();

    private final List<LatLng> oldLatLngs = new ArrayList<>();
    private final List<LatLng> newLatLngs = new ArrayList<>();

    /**
     * The same Model instance is updated and posted each time, so an observer holding it sees
     * later changes to it.
     */
    private Model model = new Model();
    private Bundle arguments;
    /**
     * Gates posting: until the map has loaded, selections are only stored in model.
     */
    private boolean mapLoaded = false;

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        mapLoaded = false;
        setUpData();
        setUpTitle();
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        onCleared();
        mapLoaded = false;
    }

    private void setUpTitle() {
        // PAGE_NUMBER is zero-based, so 1 is added; page 0 of 3 shows as "1/3" after the string
        // resource.
        String fullTile =
                String.format(
                        Locale.getDefault(), "%s %d/%d",
                        MainApplication.getContext().getString(R.string.zone_change),
                        arguments.getInt(PAGE_NUMBER) + 1, arguments.getInt(TOTAL_PAGE_COUNT));

        String totalPageCount = String.valueOf(arguments.getInt(TOTAL_PAGE_COUNT));

        SpannableStringBuilder str = new SpannableStringBuilder(fullTile);

        // The bold span stops short of the last (digits of TOTAL_PAGE_COUNT) + 1 characters.
        // For a total of 3 that is 2 characters, leaving "/3" plain.
        str.setSpan(new StyleSpan(Typeface.BOLD),
                0,
                fullTile.length() - (totalPageCount.length() + 1),
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        titleLiveData.postValue(str);
    }

    private void setUpData() {
        // The bundle must hold a ZoneChanged under ZONE_CHANGE. Each point's Y becomes the
        // latitude and its X the longitude, both converted to degrees through GeoUtility.
        ChangeZoneHostViewModel.ZoneChanged zoneChanged = (ChangeZoneHostViewModel.ZoneChanged) arguments.getSerializable(ZONE_CHANGE);

        for (WebAPIConnection.Point point : zoneChanged.oldItems) {
            oldLatLngs.add(new LatLng(
                    GeoUtility.milliArcSecondsToDegrees(point.getY()),
                    GeoUtility.milliArcSecondsToDegrees(point.getX())));
        }

        for (WebAPIConnection.Point point : zoneChanged.newItems) {
            newLatLngs.add(new LatLng(
                    GeoUtility.milliArcSecondsToDegrees(point.getY()),
                    GeoUtility.milliArcSecondsToDegrees(point.getX())));
        }

        zoneNameLiveData.postValue(zoneChanged.name);
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    /**
     * Position 0 selects the old boundary and any other position selects the new one.
     */
    public void onZoneToDisplayChange(int position) {
        List<LatLng> items = position == 0 ? oldLatLngs : newLatLngs;

        model.items = items;
        model.pos = position;

        if (mapLoaded) {
            latLongsLiveDate.postValue(model);
        }
    }

    /**
     * Posts the selection made before the map finished loading. Nothing is posted while no page
     * has been chosen, because items is still empty.
     */
    public void onMapHasLoaded() {
        mapLoaded = true;

        if (model == null || model.items.isEmpty()) {
            return;
        }

        latLongsLiveDate.postValue(model);
    }

    /**
     * Pairs the points to draw with the position that chose them, so observers know whether the
     * old or the new boundary is shown.
     */
    public static class Model {
        public List<LatLng> items = new ArrayList<>();
        public int pos = 0;
    }
}
