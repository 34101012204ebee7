/*
 * Feeds a RecyclerView with one row per timed zone. Each row shows the zone name, its distance and
 * four counts read from ZonesController: bookings, two advanced booking columns and vehicles. The
 * rows live in mOriginalItems, and sort() reorders that list in place whenever the sort settings,
 * the distances or the zone list change. Comparators from ZoneComparatorFactory put zones with a
 * positive total in the filtered columns ahead of the rest and set a priority flag on each zone as
 * they go; the zone reported by StatusController is then moved to the top. onBindViewHolder reads
 * those flags and mCurrentZoneId, animates a highlight for recently updated zones, and colours
 * cells by capability slot or by broadcast page depending on the broadcast version.
 */
package com.ralvirex.driverapp.adapter;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;
import com.ralvirex.driverapp.businesslogic.locale.LocaleConfig;
import com.ralvirex.driverapp.businesslogic.workfilters.controller.WorkFiltersController;
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel;
import com.ralvirex.driverapp.controllers.LocationController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.ZoneDistanceController;
import com.ralvirex.driverapp.controllers.ZoneFilterController;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.TimedRalvirexZone;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.workfilters.viewmodels.CapabilitiesViewModelKt;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.koin.java.KoinJavaComponent;

public class ZoneManagerAdapter extends RecyclerView.Adapter {

    /**
     * Column identifiers used both as the sort key and as the set of filter columns whose counts
     * decide which zones get priority.
     */
    public enum COL_TYPE {

        NAME,
        DISTANCE,
        BOOKINGS,
        ADVANCED_1,
        ADVANCED_2,
        VEHICLES;

        /**
         * Converts stored names back to constants with valueOf, so any string that is not an exact
         * constant name throws IllegalArgumentException; an empty set gives an empty set. The enum
         * does not override toString, so output from toStringSet converts back to the same
         * constants here.
         */
        public static Set<COL_TYPE> toFilterSet(Set<String> stringSet) {

            Set<COL_TYPE> filters = new HashSet<>();
            for (String value : stringSet) {
                filters.add(COL_TYPE.valueOf(value));
            }

            return filters;
        }

        /**
         * Inverse of toFilterSet: each constant becomes its name.
         */
        public static Set<String> toStringSet(Set<COL_TYPE> input) {

            Set<String> filters = new HashSet<>();
            for (COL_TYPE col_type : input) {
                filters.add(col_type.toString());
            }

            return filters;
        }

    }
    /**
     * Callback for a tapped row; it receives the ZoneId of the zone bound to that row.
     */
    public interface Listener{
        void showZoneCommands(short zoneId);
    }

    private static final int FADE_DURATION = 500; // 500 milliseconds
    private static final int OFFSET = 15000; // 15 seconds

    private Context mContext;

    private Listener listener;
    /**
     * Null until the first sort(COL_TYPE, Set) call; while it is null, sort() only refreshes the
     * view and does not reorder anything.
     */
    private COL_TYPE mLastSortType = null;
    /**
     * Columns summed by performBasicCompare; an empty set marks every compared zone as priority.
     */
    private Set<COL_TYPE> mLastFilterType = new HashSet<>();
    /**
     * Rows in display order; they are sorted and rearranged in place, and getZones returns this
     * same list.
     */
    private ArrayList<TimedRalvirexZone> mOriginalItems = new ArrayList<>();
    /**
     * ZoneId to distance. Zones missing from this map sort after those present and show '-' or '?'
     * instead of a number.
     */
    private HashMap<Short, Float> mDistances;
    /**
     * ZoneId reported by StatusController at the last sort that found a status, and 0 before that;
     * used to pin that zone first and to bold its row.
     */
    private short mCurrentZoneId;

    private final int transparentColor;
    /**
     * Tint colours from cap_highlights, indexed by DriverSettings.Page.getIndex() in version 2
     * colouring.
     */
    private final int[] colorsArray;
    private int highlightColor;
    /**
     * Highlight colour with alpha 0, so fades change only opacity and do not blend toward another
     * hue.
     */
    private int transparentHighlightColor;

    private final Typeface zonaBold;
    private final Typeface zonaLight;

    /**
     * Reorders mOriginalItems using the last sort type and filter set, and always ends with
     * notifyDataSetChanged. Only NAME and DISTANCE reorder; any other column type leaves the order
     * and the priority flags unchanged but still pins the current zone.
     */
    private void sort() {

        if (mOriginalItems == null || mDistances == null
                || mLastSortType == null || mLastFilterType == null) {
            notifyDataSetChanged();
            return;
        }

        // A new factory is made for each sort; its comparators read mLastFilterType at comparison
        // time.
        ZoneComparatorFactory comparatorFactory = new ZoneComparatorFactory();

        switch (mLastSortType) {
            case DISTANCE:
                Collections.sort(mOriginalItems, comparatorFactory.makeDistanceComparator(mDistances));
                break;
            case NAME:
                Collections.sort(mOriginalItems, comparatorFactory.makeNameComparator());
                break;
            default:
                break;
        }

        // Always show the current zone as the first on the list
        if (StatusController.getStatus() != null) {
            // The loop finds the first row with the current ZoneId. Moving it from index i to 0
            // shifts the rows before it down by one and keeps their sorted order. Only a moved row
            // gets its priority set here; a row already at index 0 stays as it is, and nothing
            // moves if no row matches.
            mCurrentZoneId = StatusController.getStatus().Zone;

            int i = 0;
            for (; i < mOriginalItems.size(); i++) {
                if (mOriginalItems.get(i).getZone().ZoneId != mCurrentZoneId) {
                    continue;
                }

                if (i > 0) {
                    TimedRalvirexZone currentZone = mOriginalItems.get(i);
                    currentZone.setPriority(true);
                    mOriginalItems.remove(i);
                    mOriginalItems.add(0, currentZone);
                }

                break;
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Stores both settings so that later setDistances and setZones calls re-sort the same way.
     */
    public void sort(COL_TYPE sortType, Set<COL_TYPE> filterType) {
        mLastSortType = sortType;
        mLastFilterType = filterType;
        sort();
    }

    /**
     * Replaces every entry, dropping zones absent from the given map, then re-sorts with the last
     * settings.
     */
    public void setDistances(Map<Short, Float> distances) {
        mDistances.clear();
        mDistances.putAll(distances);
        sort();
    }

    /**
     * Builds the comparators used by sort(); both use performBasicCompare to split zones into two
     * groups.
     */
    private class ZoneComparatorFactory {

        /**
         * Sums the counts of each filtered column for both zones and returns them as {c1, c2}. As
         * a side effect it sets each zone's priority flag: true for every zone when no filter is
         * set, otherwise true only when that zone's sum is positive. Example: with filter
         * {BOOKINGS, VEHICLES}, a zone with 0 bookings and 3 vehicles sums to 3 and gets priority
         * true.
         */
        private int[] performBasicCompare(TimedRalvirexZone o1, TimedRalvirexZone o2) {
            int c1 = 0;
            int c2 = 0;

            if (mLastFilterType.isEmpty()) {
                o1.setPriority(true);
                o2.setPriority(true);
            }
            else {
                if (mLastFilterType.contains(COL_TYPE.BOOKINGS)) {
                    c1 += ZonesController.getBookings(o1).getAmount();
                    c2 += ZonesController.getBookings(o2).getAmount();
                }

                if (mLastFilterType.contains(COL_TYPE.ADVANCED_1)) {
                    c1 += ZonesController.getAdvancedBookings1(o1).getAmount();
                    c2 += ZonesController.getAdvancedBookings1(o2).getAmount();
                }

                if (mLastFilterType.contains(COL_TYPE.ADVANCED_2)) {
                    c1 += ZonesController.getAdvancedBookings2(o1).getAmount();
                    c2 += ZonesController.getAdvancedBookings2(o2).getAmount();
                }

                if (mLastFilterType.contains(COL_TYPE.VEHICLES)) {
                    c1 += ZonesController.getVehicles(o1).getAmount();
                    c2 += ZonesController.getVehicles(o2).getAmount();
                }

                o1.setPriority(c1 > 0);
                o2.setPriority(c2 > 0);
            }

            return new int[]{c1, c2};
        }

        /**
         * Puts zones with a positive filtered sum first, and within the same group compares names
         * after toLowerCase. With an empty filter both sums are 0, so the order is by name alone.
         */
        private Comparator<TimedRalvirexZone> makeNameComparator() {
            return new Comparator<TimedRalvirexZone>() {
                @Override
                public int compare(TimedRalvirexZone o1, TimedRalvirexZone o2) {

                    int[] counts = performBasicCompare(o1, o2);
                    int c1 = counts[0];
                    int c2 = counts[1];

                    if ((c1 > 0 && c2 > 0) || (c1 == 0 && c2 == 0)) {

                        return o1.getZone().Name.toLowerCase().compareTo(o2.getZone().Name.toLowerCase());
                    }

                    if (c1 > 0 && c2 == 0) {
                        return -1;
                    }

                    if (c1 == 0 && c2 > 0) {
                        return 1;
                    }

                    return 0;
                }
            };
        }

        /**
         * Uses the same grouping as the name comparator, then sorts by ascending distance. A zone
         * with no entry in distances sorts after any zone that has one, and two missing entries
         * compare equal. Example: with filter {BOOKINGS}, zone A with 2 bookings at 5.0 comes
         * before zone B with 0 bookings at 1.0, even though A is farther.
         */
        private Comparator<TimedRalvirexZone> makeDistanceComparator(final HashMap<Short, Float> distances) {
            return new Comparator<TimedRalvirexZone>() {
                @Override
                public int compare(TimedRalvirexZone o1, TimedRalvirexZone o2) {

                    int[] counts = performBasicCompare(o1, o2);
                    int c1 = counts[0];
                    int c2 = counts[1];

                    if ((c1 > 0 && c2 > 0) || (c1 == 0 && c2 == 0)) {

                        Float distance1 = distances.get(o1.getZone().ZoneId);
                        Float distance2 = distances.get(o2.getZone().ZoneId);
                        if(distance1 == null){
                            if(distance2==null){
                                return 0;
                            }
                            return 1;
                        }
                        if(distance2 == null){
                            return -1;
                        }

                        return distance1.compareTo(distance2);
                    }

                    if (c1 > 0 && c2 == 0) {
                        return -1;
                    }

                    if (c1 == 0 && c2 > 0) {
                        return 1;
                    }

                    return 0;
                }
            };
        }
    }

    /**
     * Copies the given list and takes a snapshot of ZoneDistanceController's distances. It does
     * not sort, so rows keep the given order until sort, setDistances or setZones is called.
     */
    public ZoneManagerAdapter(List<TimedRalvirexZone> list, Context context) {
        mOriginalItems.addAll(list);
        mDistances = new HashMap<>();
        mDistances.putAll(ZoneDistanceController.getDistances());

        highlightColor = ContextCompat.getColor(context, R.color.highlightZone);
        transparentHighlightColor = ColorUtils.setAlphaComponent(transparentHighlightColor = ContextCompat.getColor(context, R.color.highlightZone), 0);

        mContext = context;
        transparentColor = ContextCompat.getColor(mContext, R.color.transparent);

        colorsArray = mContext.getResources().getIntArray(R.array.cap_highlights);

        // Both fonts are loaded once here and shared by every bound row.
        zonaBold = Typeface.createFromAsset(DataStore.getMainApplication().getAssets(), "fonts/zona_pro_bold.ttf");
        zonaLight = Typeface.createFromAsset(DataStore.getMainApplication().getAssets(), "fonts/zona_pro_light.ttf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same layout, so viewType is ignored.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_zone_manager, parent, false);
        return new ZoneViewHolder(view);
    }

    /**
     * A recycled holder may still run an animator that keeps repainting its highlight view;
     * cancelling and clearing both animators stops that before the holder is reused.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        ZoneViewHolder zoneHolder = (ZoneViewHolder) holder;

        if (zoneHolder.fadeInHighlightAnimation != null) {
            zoneHolder.fadeInHighlightAnimation.cancel();
            zoneHolder.fadeInHighlightAnimation = null;
        }

        if (zoneHolder.fadeOutHighlightAnimation != null) {
            zoneHolder.fadeOutHighlightAnimation.cancel();
            zoneHolder.fadeOutHighlightAnimation = null;
        }
    }

    /**
     * Sets every visual property on each call because holders are reused: stripe, highlight
     * animation, fonts, cell colours, distance, name, counts, click target and column visibility.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final ZoneViewHolder viewHolder = (ZoneViewHolder) holder;

        // Rows alternate stripes: odd positions use zone_light and even positions use zone_dark.
        viewHolder.mItem.setBackgroundColor(ContextCompat.getColor(mContext,
                position % 2 != 0 ? R.color.zone_light : R.color.zone_dark));

        // Animators from this holder's previous binding are cancelled first, so only one animation
        // drives the highlight view.
        if (viewHolder.fadeInHighlightAnimation != null) {
            viewHolder.fadeInHighlightAnimation.cancel();
            viewHolder.fadeInHighlightAnimation = null;
        }

        if (viewHolder.fadeOutHighlightAnimation != null) {
            viewHolder.fadeOutHighlightAnimation.cancel();
            viewHolder.fadeOutHighlightAnimation = null;
        }

        // utcNow is now minus OFFSET, so delay below equals OFFSET minus the time since the last
        // bid update. An update 200 ms ago gives a delay of 14800, and one 5 s ago gives 10000.
        Calendar utcNow = Calendar.getInstance();
        utcNow.add(Calendar.MILLISECOND, -OFFSET);

        final TimedRalvirexZone zone = mOriginalItems.get(position);

        // With no last bid update, lastUpdate equals utcNow, so delay is 0 and the row falls to
        // the transparent branch.
        Calendar lastUpdate = zone.getLastBidUpdated() == null ? utcNow : zone.getLastBidUpdated();
        long delay = lastUpdate.getTimeInMillis() - utcNow.getTimeInMillis();

        // Schedule highlight fade in / fade out animations
        if (delay < OFFSET && delay > (OFFSET - FADE_DURATION)) {
            // Fade-in window: the update happened less than FADE_DURATION ago. normalDelay is the
            // time elapsed, so the fade resumes partway; after 200 ms it starts at 40% of the
            // highlight alpha and runs for the remaining 300 ms.
            long normalDelay = OFFSET - delay;

            int initial = ColorUtils.setAlphaComponent(highlightColor, (int)(Color.alpha(highlightColor) * (normalDelay/(float) FADE_DURATION)));
            viewHolder.highlight.setBackgroundColor(initial);

            viewHolder.fadeInHighlightAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), initial, highlightColor);
            viewHolder.fadeInHighlightAnimation.setDuration(FADE_DURATION - normalDelay);
            viewHolder.fadeInHighlightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    viewHolder.highlight.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });

            viewHolder.fadeInHighlightAnimation.start();
        }
        else
        if (delay > 0 && delay < (OFFSET - FADE_DURATION)) {

            // Fade-out window: the update happened between FADE_DURATION and OFFSET ago. If more
            // than FADE_DURATION remains, the highlight is held fully on and the fade-out waits
            // delaySinceEnd. An update 5 s ago gives a delay of 10000, a start delay of 9500 ms
            // and a 500 ms fade, ending OFFSET after the update.
            long delaySinceEnd = delay - FADE_DURATION;
            if (delaySinceEnd > 0) {
                viewHolder.highlight.setBackgroundColor(highlightColor);

                viewHolder.fadeOutHighlightAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), highlightColor, transparentHighlightColor);
                viewHolder.fadeOutHighlightAnimation.setStartDelay(delaySinceEnd);
                viewHolder.fadeOutHighlightAnimation.setDuration(FADE_DURATION);
            }
            else {

                // Less than FADE_DURATION remains, so the fade starts already partly done: a delay
                // of 250 starts at half the highlight alpha and fades over 250 ms.
                int initial = ColorUtils.setAlphaComponent(highlightColor, (int)(Color.alpha(highlightColor) * (delay/(float) FADE_DURATION)));
                viewHolder.highlight.setBackgroundColor(initial);

                viewHolder.fadeOutHighlightAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), initial, transparentHighlightColor);
                viewHolder.fadeOutHighlightAnimation.setDuration(delay);
            }

            viewHolder.fadeOutHighlightAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    viewHolder.highlight.setBackgroundColor((Integer) animator.getAnimatedValue());
                }
            });

            viewHolder.fadeOutHighlightAnimation.start();
        }
        else {
            // Any other delay, such as an update OFFSET or more ago, leaves the highlight
            // transparent.
            viewHolder.highlight.setBackgroundColor(transparentHighlightColor);
        }

        // A surge of -1 or 0 shows no multiplier; only -1 keeps the light font and the primary
        // text colour.
        int surge = ZonesController.getSurge(zone.getZone().ZoneId);
        boolean isCurrentZone = zone.getZone().ZoneId == mCurrentZoneId;
        // Use bold font if show surge in the text or the zone id is the current zone
        boolean isBold = (isCurrentZone || surge > -1);

        viewHolder.mName.setTypeface(isBold ? zonaBold : zonaLight);
        viewHolder.mBookings.setTypeface(isBold ? zonaBold : zonaLight);
        viewHolder.mAdvanced1.setTypeface(isBold ? zonaBold : zonaLight);
        viewHolder.mAdvanced2.setTypeface(isBold ? zonaBold : zonaLight);
        viewHolder.mVehicles.setTypeface(isBold ? zonaBold : zonaLight);

        // Broadcast version 3 and above colour cells by capability slot; older versions tint the
        // existing cell backgrounds by broadcast page.
        if (ZonesController.getBroadcastVersion() >= 3) {
            setUpFromPageVersion3(viewHolder, zone);
        }
        else {
            // The tint is reset to transparentColor first because a reused holder may carry
            // another zone's tint, and version 2 colouring only tints columns where it finds
            // counts.
            viewHolder.mBookings.getBackground().setColorFilter(transparentColor, PorterDuff.Mode.MULTIPLY);
            viewHolder.mAdvanced1.getBackground().setColorFilter(transparentColor, PorterDuff.Mode.MULTIPLY);
            viewHolder.mAdvanced2.getBackground().setColorFilter(transparentColor, PorterDuff.Mode.MULTIPLY);
            viewHolder.mVehicles.getBackground().setColorFilter(transparentColor, PorterDuff.Mode.MULTIPLY);

            setUpFromPageVersion2(viewHolder, zone);
        }

        String distance;
        // Shows '-' when the location is known but this zone has no distance, and '?' when neither
        // is available.
        Float zoneDistance = mDistances.get(zone.getZone().ZoneId);
        if (zoneDistance != null || LocationController.getLocation() != null) {

            if (zoneDistance != null) {

                Number distanceInMetres;
                StringBuilder format = new StringBuilder("%");
                // Raw distances below 0.1 show as 0. Otherwise the value is converted with
                // LocaleConfig.useMiles and shown with one decimal below 10 and none from 10 up:
                // 3.46 gives 3.5 and 12.7 gives 13.
                if (zoneDistance < 0.1f) {
                    distanceInMetres = 0;
                    format.append('d');
                }
                else {
                    double converted = UtilMethods.distanceFromMetres(zoneDistance, LocaleConfig.useMiles);
                    distanceInMetres = converted;
                    format.append('.');
                    format.append(converted >= 10 ? '0' : '1');
                    format.append('f');
                }

                distance = String.format(Locale.getDefault(), format.toString(), distanceInMetres);
            } else {
                distance = "-";
            }
        } else {
            distance = "?";
        }

        viewHolder.mDistance.setVisibility(ZoneFilterController.getShowDistance() ? View.VISIBLE : View.GONE);
        viewHolder.mDistance.setText(distance);

        // Surge becomes a multiplier as surge/100 + 1, formatted with up to two decimals: 25 gives
        // (1.25x) and 50 gives (1.5x).
        if (surge > 0) {
            viewHolder.mName.setText(String.format("(%sx) %s", new DecimalFormat("0.##").format((surge / 100d) + 1), zone.getZone().Name));
            viewHolder.mName.setTextColor(ContextCompat.getColor(mContext, R.color.steel_blue));
        }
        else {
            viewHolder.mName.setText(zone.getZone().Name);
            viewHolder.mName.setTextColor(ContextCompat.getColor(mContext, surge == -1 ? R.color.text_primary : R.color.steel_blue));
        }

        // Amounts follow the same version split as the cell colours.
        if (ZonesController.getBroadcastVersion() >= 3) {
            setAmountsV3(viewHolder, zone);
        }
        else {
            setAmountsV2(viewHolder, zone);
        }


        // A new listener is set on every bind, so a click reports the zone now bound to this
        // holder and not an earlier one.
        viewHolder.mItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.showZoneCommands(zone.getZone().ZoneId);
                }
            }
        });


        // Priority flags come from the last sort; rows without priority get the selected
        // background.
        viewHolder.filterLayout.setBackgroundResource(zone.isPriority() ?
                R.color.transparent : R.color.selected);

        // An advanced column is hidden when its configured booking time is 0.
        viewHolder.mAdvanced1.setVisibility(Configuration.advancedBookingTime1 == 0 ? View.GONE : View.VISIBLE);
        viewHolder.mAdvanced2.setVisibility(Configuration.advancedBookingTime2 == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Version 2: each cell shows the total amount from BroadcastDetails, with '+' appended when
     * isAPageFilled is true, so an amount of 12 reads 12+.
     */
    private void setAmountsV2(final ZoneViewHolder viewHolder, TimedRalvirexZone zone) {
        final ZonesController.BroadcastDetails bookingsBroadcast = ZonesController.getBookings(zone);
        viewHolder.mBookings.setText(mContext.getString(R.string.simple_number_format, bookingsBroadcast.getAmount()) + (bookingsBroadcast.isAPageFilled() ? "+" : ""));

        final ZonesController.BroadcastDetails advanced1Broadcast = ZonesController.getAdvancedBookings1(zone);
        viewHolder.mAdvanced1.setText(mContext.getString(R.string.simple_number_format, advanced1Broadcast.getAmount()) + (advanced1Broadcast.isAPageFilled() ? "+" : ""));

        final ZonesController.BroadcastDetails advanced2Broadcast = ZonesController.getAdvancedBookings2(zone);
        viewHolder.mAdvanced2.setText(mContext.getString(R.string.simple_number_format,  advanced2Broadcast.getAmount()) + (advanced2Broadcast.isAPageFilled() ? "+" : ""));

        final ZonesController.BroadcastDetails vehiclesBroadcast = ZonesController.getVehicles(zone);
        viewHolder.mVehicles.setText(mContext.getString(R.string.simple_number_format,vehiclesBroadcast.getAmount()) + (vehiclesBroadcast.isAPageFilled() ? "+" : ""));
    }


    /**
     * Version 3: the number shown is index 0 of the per-column lookup, while the '+' suffix still
     * comes from BroadcastDetails.
     */
    private void setAmountsV3(final ZoneViewHolder viewHolder, TimedRalvirexZone zone) {

        final int bookingsBroadcast = ZonesController.getBookings(zone, 0);
        final int advancedBookings1Broadcast = ZonesController.getAdvancedBookings1(zone, 0);
        final int advancedBookings2Broadcast = ZonesController.getAdvancedBookings2(zone, 0);
        final int vehiclesBroadcast = ZonesController.getVehicles(zone, 0);

        final ZonesController.BroadcastDetails bookings = ZonesController.getBookings(zone);
        viewHolder.mBookings.setText(mContext.getString(R.string.simple_number_format, bookingsBroadcast) + (bookings.isAPageFilled() ? "+" : ""));

        final ZonesController.BroadcastDetails advanced1 = ZonesController.getAdvancedBookings1(zone);
        viewHolder.mAdvanced1.setText(mContext.getString(R.string.simple_number_format, advancedBookings1Broadcast) + (advanced1.isAPageFilled() ? "+" : ""));

        final ZonesController.BroadcastDetails advanced2 = ZonesController.getAdvancedBookings2(zone);
        viewHolder.mAdvanced2.setText(mContext.getString(R.string.simple_number_format, advancedBookings2Broadcast) + (advanced2.isAPageFilled() ? "+" : ""));

        final ZonesController.BroadcastDetails vehicles = ZonesController.getVehicles(zone);
        viewHolder.mVehicles.setText(mContext.getString(R.string.simple_number_format,  vehiclesBroadcast) + (vehicles.isAPageFilled() ? "+" : ""));
    }
    /**
     * Clears all four cell backgrounds. Then, for each column with a positive amount, it paints
     * the colour of the capability at the slot given by index 1. A slot outside 0 to 6, or an
     * empty capability list, leaves transparentColor. Vehicles are coloured only when
     * ZonesController.showVehiclesOnPages() is true.
     */
    private void setUpFromPageVersion3(ZoneViewHolder viewHolder, TimedRalvirexZone zone) {
        final boolean vehiclesBroadcastUsed = !ZonesController.showVehiclesOnPages();

        viewHolder.mBookings.setBackgroundColor(transparentColor);
        viewHolder.mAdvanced1.setBackgroundColor(transparentColor);
        viewHolder.mAdvanced2.setBackgroundColor(transparentColor);
        viewHolder.mVehicles.setBackgroundColor(transparentColor);

        // Capabilities are fetched through Koin on every bind.
        final WorkFiltersController workFiltersDataController = KoinJavaComponent.get(WorkFiltersController.class);
        final List<CapabilitiesModel> capSlotsMetaData = workFiltersDataController.getCapabilities();

        // Index 0 holds the amount, index 1 the capability slot
        if (ZonesController.getBookings(zone, 0) > 0) {
            int colour = transparentColor;
            final int slot =  ZonesController.getBookings(zone, 1);
            if (!(slot < 0 || slot > 6) && !capSlotsMetaData.isEmpty()) {
                colour = CapabilitiesViewModelKt.getColour(capSlotsMetaData.get(slot).colour);

            }

            viewHolder.mBookings.setBackgroundColor(colour);
        }

        if (ZonesController.getAdvancedBookings1(zone, 0) > 0) {
            int colour = transparentColor;
            final int slot =  ZonesController.getAdvancedBookings1(zone, 1);
            if (!(slot < 0 || slot > 6) && !capSlotsMetaData.isEmpty()) {
                colour = CapabilitiesViewModelKt.getColour(capSlotsMetaData.get(slot).colour);

            }
            viewHolder.mAdvanced1.setBackgroundColor(colour);
        }

        if (ZonesController.getAdvancedBookings2(zone, 0) > 0) {
            int colour = transparentColor;
            final int slot =  ZonesController.getAdvancedBookings2(zone, 1);
            if (!(slot < 0 || slot > 6) && !capSlotsMetaData.isEmpty()) {
                colour = CapabilitiesViewModelKt.getColour(capSlotsMetaData.get(slot).colour);

            }
            viewHolder.mAdvanced2.setBackgroundColor(colour);
        }

        if (ZonesController.getVehicles(zone, 0) > 0 && !vehiclesBroadcastUsed) {
            int colour = transparentColor;
            final int slot =  ZonesController.getVehicles(zone, 1);
            if (!(slot < 0 || slot > 6) && !capSlotsMetaData.isEmpty()) {
                colour = CapabilitiesViewModelKt.getColour(capSlotsMetaData.get(slot).colour);

            }
            viewHolder.mVehicles.setBackgroundColor(colour);
        }

    }
    /**
     * Walks the broadcast pages in ZoneFilterController's order and tints each column with the
     * colour of the first page where that column has a positive count. The default page tints with
     * transparentColor, and any other page with colorsArray at its index. The loop stops once all
     * four columns are settled. Example: bookings of 0 on the first page and 3 on a page with
     * index 2 tints bookings with colorsArray[2].
     */
    private void setUpFromPageVersion2(ZoneViewHolder viewHolder, TimedRalvirexZone zone) {

        // Starts true when vehicles are not shown on pages, so vehicles are never tinted and never
        // keep the loop running.
        boolean vehiclesBroadcastUsed = !ZonesController.showVehiclesOnPages();

        boolean bookingsBroadcastUsed = false;
        boolean advancedBookings1BroadcastUsed = false;
        boolean advancedBookings2BroadcastUsed = false;

        for (DriverSettings.Page page : ZoneFilterController.getOrderedBroadcastPages()) {

            final int pageColor = page.isDefaultPage() ? transparentColor : colorsArray[page.getIndex()];

            if (ZonesController.getBookings(zone, page) > 0) {
                if (!bookingsBroadcastUsed) {
                    viewHolder.mBookings.getBackground().setColorFilter(pageColor, PorterDuff.Mode.MULTIPLY);
                    bookingsBroadcastUsed = true;
                }
            }

            if (ZonesController.getAdvancedBookings1(zone, page) > 0) {
                if (!advancedBookings1BroadcastUsed) {
                    viewHolder.mAdvanced1.getBackground().setColorFilter(pageColor, PorterDuff.Mode.MULTIPLY);
                    advancedBookings1BroadcastUsed = true;
                }
            }

            if (ZonesController.getAdvancedBookings2(zone, page) > 0) {
                if (!advancedBookings2BroadcastUsed) {
                    viewHolder.mAdvanced2.getBackground().setColorFilter(pageColor, PorterDuff.Mode.MULTIPLY);
                    advancedBookings2BroadcastUsed = true;
                }
            }

            if (ZonesController.getVehicles(zone, page) > 0) {
                if (!vehiclesBroadcastUsed) {
                    viewHolder.mVehicles.getBackground().setColorFilter(pageColor, PorterDuff.Mode.MULTIPLY);
                    vehiclesBroadcastUsed = true;
                }
            }

            if (bookingsBroadcastUsed && advancedBookings1BroadcastUsed && advancedBookings2BroadcastUsed && vehiclesBroadcastUsed) {
                break;
            }
        }
    }

    /**
     * Passing null removes the listener, and clicks are then ignored.
     */
    public void setListener(Listener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return mOriginalItems != null ? mOriginalItems.size() : 0;
    }

    /**
     * Returns the list itself; changes made through it are not sorted or announced to the
     * RecyclerView.
     */
    public ArrayList<TimedRalvirexZone> getZones() {
        return mOriginalItems;
    }

    /**
     * Replaces the contents in place and re-sorts with the last sort settings, which also notifies
     * the view.
     */
    public void setZones(java.util.List<TimedRalvirexZone> list) {
        mOriginalItems.clear();
        mOriginalItems.addAll(list);

        sort();
    }

    /**
     * Caches the row's views and holds its running highlight animators, so binding and recycling
     * can cancel them.
     */
    private class ZoneViewHolder extends RecyclerView.ViewHolder {
        private ValueAnimator fadeInHighlightAnimation;
        private ValueAnimator fadeOutHighlightAnimation;

        private View filterLayout;
        private View highlight;
        private View capHighlight;
        private View mItem;
        private TextView mBookings;
        private TextView mAdvanced1;
        private TextView mAdvanced2;
        private TextView mVehicles;
        private TextView mName;
        private TextView mDistance;

        ZoneViewHolder(View view) {
            super(view);
            highlight = view.findViewById(R.id.highlightLayout);
            capHighlight = view.findViewById(R.id.capHighlightLayout);
            filterLayout = view.findViewById(R.id.filterLayout);

            mItem = view.findViewById(R.id.btnZoneMngItemClick);
            mDistance = view.findViewById(R.id.tvZoneMngDist);
            mName = view.findViewById(R.id.tvZoneMngZoneName);
            mBookings = view.findViewById(R.id.tvZoneMngCurrentJobs);
            mAdvanced1 = view.findViewById(R.id.tvZoneMngFutureJobs1);
            mAdvanced2 = view.findViewById(R.id.tvZoneMngFutureJobs2);
            mVehicles = view.findViewById(R.id.tvZoneMngNoCars);
        }
    }
}
