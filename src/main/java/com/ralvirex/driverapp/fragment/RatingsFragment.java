/*
 * Shows a list of top drivers, polls the server for it every minute, and requests a driver image
 * for each call sign not yet in imageMap. Each request goes out through WebAPIConnection and is
 * tracked by its UUID: uuidTopDrivers holds the list request, and driverImagesUUIDS maps each
 * image request to its call sign. doAfter matches replies against these ids. onResume attaches the
 * listener and posts the first refresh, onPause detaches it and cancels the pending refresh, and
 * both kinds of pending id are kept across recreation in the saved state.
 */
package com.ralvirex.driverapp.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.RatingsRecyclerViewAdapter;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.UtilMethods;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

public class RatingsFragment extends BaseFragment implements WebAPIConnection.CommandListener {

    private View rootView;

    private RatingsRecyclerViewAdapter mAdapter;

    private static final String UUID_TOP_DRIVERS_KEY = "UUID_TOP_DRIVERS_KEY";
    private static final String UUID_IMAGE_KEY = "UUID_IMAGE_KEY";

    private WebAPIConnection.TopDrivers data;
    /**
     * The UUID of the top-drivers request in flight, or null when no request is pending.
     */
    private UUID uuidTopDrivers;
    /**
     * Keyed by call sign; setData removes the entries whose call sign is no longer in the latest
     * list.
     */
    private HashMap<String, Uri> imageMap;
    /**
     * Maps the UUID of each image request still waiting for a reply to the call sign it asked
     * about.
     */
    private HashMap<UUID, String> driverImagesUUIDS;

    /**
     * The handler is created in onResume and set to null in onPause, and doAfter checks for null,
     * so a reply that arrives while paused schedules no refresh.
     */
    private Handler refresh;

    private Runnable refreshRatings = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_ratings, container, false);
        RecyclerView recyclerView = rootView.findViewById(R.id.ratings_list_view);
        imageMap = new HashMap<>();
        if (savedInstanceState != null) {
            // Restoring these ids lets doAfter still recognise replies to requests sent before the
            // fragment was recreated.
            driverImagesUUIDS = (HashMap<UUID, String>) savedInstanceState.getSerializable(UUID_IMAGE_KEY);
            uuidTopDrivers = (UUID) savedInstanceState.getSerializable(UUID_TOP_DRIVERS_KEY);

        } else {
            driverImagesUUIDS = new HashMap<>();
            uuidTopDrivers = null;
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new RatingsRecyclerViewAdapter(getActivity());
        recyclerView.setAdapter(mAdapter);
        return rootView;
    }

    /**
     * Collects the driver's own call sign and every listed call sign into a set, so duplicates
     * collapse. It requests images for those missing from imageMap, drops the imageMap entries no
     * longer listed, then passes the data to the adapter. For example, with own sign A, list B and
     * C, and imageMap holding C and D, it fetches A and B and removes D.
     */
    private void setData() {
        if (data != null) {
            HashSet<String> set = new HashSet<>();
            ArrayList<String> removeUs = new ArrayList<>();
            ArrayList<String> getUs = new ArrayList<>();

            // The driver's own call sign is always included, so its image is requested even when
            // it is not in the list.
            set.add(Configuration.driverDetails.getCallSign());

            for (WebAPIConnection.TopDriver driver : data.getTopDrivers()) {
                set.add(driver.getCallsign());
            }

            for (String str : set) {
                if (!imageMap.containsKey(str)) {
                    getUs.add(str);
                }
            }

            // Removals are collected first and applied afterwards, because removing from the map
            // while iterating its keySet would throw ConcurrentModificationException.
            for (String str : imageMap.keySet()) {
                if (!set.contains(str)) {
                    removeUs.add(str);
                }
            }

            for (String str : removeUs) {
                imageMap.remove(str);
            }

            for (String str : getUs) {
                // The containsValue check skips call signs that already have an image request
                // pending, so no second request is sent.
                if (!driverImagesUUIDS.containsValue(str)) {
                    driverImagesUUIDS.put(WebAPIConnection.getDriverImage(str, null), str);
                }
            }

            mAdapter.setData(data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        WebAPIConnection.attach(this);

        // Shows the loading indicator again for a request still pending from before the pause or
        // the recreation.
        if (uuidTopDrivers != null) {
            getBaseActivity().startLoading(uuidTopDrivers);
        }

        refresh = new Handler(Looper.getMainLooper());
        // Posting at once makes every resume fetch the list right away; the next refreshes are
        // scheduled from doAfter.
        refresh.post(refreshRatings);
    }

    @Override
    public void onPause() {
        super.onPause();

        WebAPIConnection.remove(this);

        // The queued refresh is removed before the handler is set to null, so no refresh runs
        // while the fragment is paused.
        refresh.removeCallbacks(refreshRatings);
        refresh = null;

        if (uuidTopDrivers != null) {
            getBaseActivity().stopLoading(uuidTopDrivers);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(UUID_TOP_DRIVERS_KEY, uuidTopDrivers);
        outState.putSerializable(UUID_IMAGE_KEY, driverImagesUUIDS);
    }

    private void update() {
        // The indicator for the previous request is stopped before its id is replaced, and a late
        // reply to that request is no longer matched.
        getBaseActivity().stopLoading(uuidTopDrivers);
        uuidTopDrivers = WebAPIConnection.getTopDrivers();
        getBaseActivity().startLoading(uuidTopDrivers);
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        // Any matching reply clears the id. On retry, the UUID returned by retryDialog is tracked
        // instead, and any other failure just waits for the next refresh.
        if (UtilMethods.isMessage(uuidTopDrivers, response)) {
            getBaseActivity().stopLoading(uuidTopDrivers);
            uuidTopDrivers = null;
            if (response.isSuccess()) {
                data = (WebAPIConnection.TopDrivers) response.getResponse();
                setData();
            } else if (response.isRetry()) {
                uuidTopDrivers = getBaseActivity().retryDialog(response);
                getBaseActivity().startLoading(uuidTopDrivers);
            }

            // Each handled reply restarts the 60 × 1000 = 60,000 ms delay, so the next poll comes
            // one minute after the last reply rather than on a fixed beat.
            if (refresh != null) {
                refresh.removeCallbacks(refreshRatings);
                refresh.postDelayed(refreshRatings, 60 * 1000);
            }
            return true;
        }

        // The image entry is removed whatever the outcome. On success the adapter reloads its
        // images, and on retry the new request UUID is mapped to the same call sign.
        if (driverImagesUUIDS.containsKey(response.getUuid())) {
            String value = driverImagesUUIDS.remove(response.getUuid());
            if (response.isSuccess()) {
                mAdapter.updateImages();
            } else if (response.isRetry()) {
                driverImagesUUIDS.put(getBaseActivity().retryDialog(response), value);
            }

            if (refresh != null) {
                refresh.removeCallbacks(refreshRatings);
                refresh.postDelayed(refreshRatings, 60 * 1000);
            }
            return true;
        }
        // Returns false for replies that belong to other listeners.
        return false;
    }


    @Override
    public View getRootView() {
        return rootView;
    }
}
