/*
 * Draws one changed zone on a Google map. ChangeZoneViewModel reads this fragment's arguments and
 * supplies the zone name, a title and the outline points. Selecting a tab sends its position to
 * the view model, which answers through latLongsLiveDate with a model holding the points and that
 * position. Each model replaces the drawn polygon, colours it by whether position 0 is shown, and
 * fits the camera to its points. Tab handling and the polygon observer both wait for getMapAsync
 * to deliver the map.
 */
package com.ralvirex.driverapp.fragment.zoneChange;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.fragment.BaseFragment;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.ChangeZoneHostViewModel;
import com.ralvirex.driverapp.viewmodel.ChangeZoneViewModel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Arrays;
import java.util.List;

public class ZoneChangedFragment extends BaseFragment implements TabLayout.OnTabSelectedListener
{

    private View rootView;
    private ChangeZoneViewModel viewModel;
    private TabLayout tabManager;
    private GoogleMap map;
    private Polygon polygon;
    private View contentFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {

        viewModel = new ViewModelProvider(this).get(ChangeZoneViewModel.class);
        // Passes on the page number, page count and ZoneChanged entry that newInstance put in the
        // bundle.
        viewModel.setArguments(getArguments());
        getLifecycle().addObserver(viewModel);

        rootView = inflater.inflate(R.layout.fragment_changed_zone_fragment, container, false);

        tabManager = rootView.findViewById(R.id.tab_manager);
        tabManager.addOnTabSelectedListener(this);
        tabManager.setSelectedTabIndicatorColor(requireActivity().getResources().getColor(R.color.tab_indicator));
        tabManager.setTabTextColors(ColorStateList.valueOf(requireActivity().getResources().getColor(R.color.grey_text)));

        contentFrame = rootView.findViewById(R.id.content_frame);

        ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> {
                    map = googleMap;
                    viewModel.onMapHasLoaded();
                    // When tab 0 is already selected, select() fires onTabReselected instead of
                    // onTabSelected. The direct call makes sure the view model is asked for
                    // position 0 now that map is set, though it may then be asked twice.
                    tabManager.getTabAt(0).select();
                    onTabSelected(tabManager.getTabAt(0));
                    contentFrame.setAlpha(1f);
                    // The observer is attached only after map is assigned, so setUpPolygon never
                    // sees a null map. LiveData delivers any model posted earlier straight away.
                    viewModel.latLongsLiveDate.observe(getViewLifecycleOwner(), this::setUpPolygon);
                });
        setUpObservers();
        return rootView;
    }

    /**
     * Removes the previous outline, adds and styles the new one, then moves the camera so every
     * point fits. Any exception is sent to Crashlytics rather than crashing the screen, for
     * example LatLngBounds.Builder.build() throwing on an empty point list.
     */
    private void setUpPolygon(ChangeZoneViewModel.Model model)
    {
        try
        {
            if (polygon != null)
            {
                polygon.remove();
            }

            polygon = map.addPolygon(new PolygonOptions()
                    .clickable(true)
                    .addAll(model.items)
            );
            // Position 0 counts as the old zone and gets the old-zone fill; every other position
            // gets the new-zone fill.
            stylePolygon(polygon, (model.pos == 0));

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng coord : model.items)
            {
                builder.include(coord);
            }

            // newLatLngBounds with padding needs the map to be laid out, otherwise moveCamera
            // throws and the catch records it. moveCamera jumps without animation.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), (int) UtilMethods.pxToDp(200));
            map.moveCamera(cameraUpdate);

        } catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void setUpObservers()
    {
        viewModel.zoneNameLiveData.observe(getViewLifecycleOwner(), zoneName -> ((TextView) rootView.findViewById(R.id.area)).setText(zoneName));
        viewModel.titleLiveData.observe(getViewLifecycleOwner(), title -> ((TextView) rootView.findViewById(R.id.title)).setText(title));
    }

    @Override
    public View getRootView()
    {
        return rootView;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab)
    {
        // Tab events that arrive before the map is ready are dropped; the getMapAsync callback
        // then replays tab 0.
        if (map == null)
        {
            return;
        }

        viewModel.onZoneToDisplayChange(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab)
    {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab)
    {

    }

    /**
     * Gives every outline a dashed navy stroke 4 px wide; only the fill colour depends on
     * isOldTab.
     */
    private void stylePolygon(Polygon polygon, boolean isOldTab)
    {
        int fillColor = getResources().getColor(R.color.map_new_zone);
        if (isOldTab)
        {
            fillColor = getResources().getColor(R.color.map_old_zone);
        }
        polygon.setStrokePattern(PATTERN_POLYGON_ALPHA);
        polygon.setStrokeWidth(4.0f);
        polygon.setStrokeColor(getResources().getColor(R.color.new_navy));
        polygon.setFillColor(fillColor);
    }

    /**
     * Dash and gap are both 10 px, so the stroke alternates in equal 10 px runs.
     */
    private static final int PATTERN_DASH_LENGTH_PX = 10;
    private static final int PATTERN_GAP_LENGTH_PX = 10;
    private static final PatternItem DASH = new Dash(PATTERN_DASH_LENGTH_PX);
    private static final PatternItem GAP = new Gap(PATTERN_GAP_LENGTH_PX);

    /**
     * The keys here have to match the ones ChangeZoneViewModel reads. The adapter passes the page
     * position, the list size and the zone entry, for example page 0 of 3.
     */
    public static ZoneChangedFragment newInstance(int pageNumber, int totalPageCount, ChangeZoneHostViewModel.ZoneChanged zoneChanged)
    {
        ZoneChangedFragment fragment = new ZoneChangedFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_NUMBER", pageNumber);
        bundle.putInt("TOTAL_PAGE_COUNT", totalPageCount);
        bundle.putSerializable("ZONE_CHANGE", zoneChanged);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * A pattern of "Gap and Dash" will be repeated along the polygon's stroke,
     * starting with Gap.
     */
    private static final List<PatternItem> PATTERN_POLYGON_ALPHA = Arrays.asList(GAP, DASH);
}
