/*
 * Shows busy periods in a RecyclerView with three kinds of row: row 0 is a circle-chart header,
 * row 1 is a title with an empty-state text, and every later row is one busy period from either
 * the missed list or the earned list. setData stores both lists together with the per-type maximum
 * and total costs. The missedSelected flag chooses which list drives getItemCount and binding.
 * Tapping the chart flips that flag, tells the fragment and rebinds every row. The scroll and
 * layout listeners registered in the constructor slide the header's inner holder at half the
 * scroll offset for a parallax effect, but only once the header row has been inflated.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.stats.fragment.BusyPeriodFragment;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.CircleChartView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BusyPeriodsParallaxRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Fraction of the scroll offset applied as header translation; with 0.5, a 200 px scroll moves
     * the header holder down 100 px, so it seems to scroll at half speed.
     */
    private static final float SCROLL_MULTIPLIER = 0.5f;

    /**
     * Both formats are built once, with the default locale at class load, and are shared by every
     * instance; a later locale change does not reach them.
     */
    private static final DateFormat DAY_DATE_FORMAT =
            DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
    private static final DateFormat PERIOD_FORMAT =
            DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

    private final Context mContext;
    private final BusyPeriodFragment fragment;

    private final ArrayList<BusyPeriodFragment.Busy> missedData;
    private final ArrayList<BusyPeriodFragment.Busy> earnedData;
    /**
     * False by default, so the earned list is shown until setMissedSelected or a chart tap changes
     * it.
     */
    private boolean missedSelected;
    private RecyclerView mRecyclerView;
    /**
     * Stays null until the HEADER holder is created, so both listeners do nothing before the first
     * header is inflated.
     */
    private View mHeader;

    /**
     * Per-type maximum costs are the denominators for the bar widths; the totals are handed to the
     * circle chart.
     */
    private int maxMissedCost;
    private int maxEarnedCost;
    private int totalMissedCost;
    private int totalEarnedCost;

    /**
     * Codes returned by getItemViewType: HEADER for position 0, TOP_VIEW for position 1, NORMAL
     * for all other positions.
     */
    public static class VIEW_TYPES {
        public static final int NORMAL = 1;
        public static final int TOP_VIEW = 2;
        public static final int HEADER = 3;
    }

    public static class TopRecyclerViewHolder extends RecyclerView.ViewHolder {
        private final TextView noBusyText;
        private final TextView titleText;

        public TopRecyclerViewHolder(final View itemView) {
            super(itemView);
            noBusyText = itemView.findViewById(R.id.noBusyText);
            titleText = itemView.findViewById(R.id.titleText);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private CircleChartView circleChart;

        public HeaderViewHolder(final View itemView) {
            super(itemView);
            circleChart = itemView.findViewById(R.id.chart);
        }
    }

    public static class BusyPeriodRecyclerViewHolder extends RecyclerView.ViewHolder {
        private final TextView date;
        private final TextView periodText;
        private final TextView valueText;
        private final View valueEarned;
        private final View valueMissed;

        public BusyPeriodRecyclerViewHolder(final View itemView) {
            super(itemView);
            date = itemView.findViewById(R.id.date);
            periodText = itemView.findViewById(R.id.periodText);
            valueText = itemView.findViewById(R.id.valueText);
            valueEarned = itemView.findViewById(R.id.valueEarned);
            valueMissed = itemView.findViewById(R.id.valueMissed);
        }
    }

    public BusyPeriodsParallaxRecyclerAdapter(final Context context, RecyclerView recyclerView, BusyPeriodFragment fragment) {
        mContext = context;
        this.fragment = fragment;

        missedData = new ArrayList<>();
        earnedData = new ArrayList<>();

        mRecyclerView = recyclerView;
        // While the header is still the first attached child, its shift follows the whole vertical
        // scroll offset; once it has scrolled away, the offset is held at the header's height.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (mHeader != null) {
                    translateHeader(mRecyclerView.getLayoutManager().getChildAt(0) == mHeader
                            ? mRecyclerView.computeVerticalScrollOffset() : mHeader.getHeight());
                }
            }
        });

        // Runs the same computation after layout changes, such as a rebind after
        // notifyDataSetChanged, so the header shift matches the new offset without waiting for a
        // scroll.
        mRecyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (mHeader != null) {
                    translateHeader(mRecyclerView.getLayoutManager().getChildAt(0) == mHeader
                            ? mRecyclerView.computeVerticalScrollOffset() : mHeader.getHeight());
                }
            }
        });
    }

    public boolean getMissedSelected() {
        return missedSelected;
    }

    /**
     * Only stores the flag; the caller must notify the adapter for the row count and the rows to
     * follow it.
     */
    public void setMissedSelected(boolean missedSelected) {
        this.missedSelected = missedSelected;
    }

    /**
     * Moves the inner header_holder rather than the row, so the row keeps its slot while its
     * content slides; for example, offset 300 gives translationY 150.
     */
    private void translateHeader(float offset) {
        float offsetY = offset * SCROLL_MULTIPLIER;
        View header = mHeader.findViewById(R.id.header_holder);
        header.setTranslationY(offsetY);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPES.HEADER) {
            // The reference is kept so the scroll and layout listeners can find and move the
            // header.
            mHeader = LayoutInflater.from(mContext).inflate(R.layout.busy_period_hide_header, parent, false);
            return new HeaderViewHolder(mHeader);
        }

        if (viewType == VIEW_TYPES.TOP_VIEW) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.busy_period_top_item, parent, false);
            return new TopRecyclerViewHolder(view);
        } else {
            View view = LayoutInflater.from(mContext).inflate(R.layout.busy_period_item, parent, false);
            return new BusyPeriodRecyclerViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions follow getItemViewType exactly, so each cast below matches the holder created
        // for that position.
        if (position == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            headerViewHolder.circleChart.setMissedSelected(missedSelected);
            headerViewHolder.circleChart.setData(totalMissedCost, totalEarnedCost);
            // A fresh listener is set on each bind; a selection change updates this adapter and
            // the fragment, then rebinds all rows because the row count and every bar depend on
            // the flag.
            headerViewHolder.circleChart.setOnSelectedChangedListener(new CircleChartView.SelectedListener() {
                @Override
                public void notifySelectedChanged(boolean state) {
                    missedSelected = state;
                    fragment.setMissedSelected(state);
                    notifyDataSetChanged();
                }
            });
        } else if (position == 1) {
            final TopRecyclerViewHolder topViewHolder = (TopRecyclerViewHolder) holder;
            // The empty-state text shows when the selected list has no entries; getItemCount still
            // returns 2 in that case, so the header and title stay visible.
            ArrayList<BusyPeriodFragment.Busy> data = missedSelected ? missedData : earnedData;
            if (data.isEmpty()) {
                topViewHolder.noBusyText.setVisibility(View.VISIBLE);
            } else {
                topViewHolder.noBusyText.setVisibility(View.GONE);
            }

            int title = missedSelected ? R.string.missed_title : R.string.earned_title;
            topViewHolder.titleText.setText(title);
        } else {
            // The first two positions are the header and the title, so position 2 maps to data
            // index 0.
            int dataPos = position - 2;
            BusyPeriodFragment.Busy busy;
            if (missedSelected) {
                busy = missedData.get(dataPos);
            } else {
                busy = earnedData.get(dataPos);
            }

            BusyPeriodRecyclerViewHolder itemHolder = (BusyPeriodRecyclerViewHolder) holder;
            Calendar startDate = busy.getStartDate();
            // Zeroing the minutes on both ends makes the shown times fall on the hour.
            startDate.set(Calendar.MINUTE, 0);
            Calendar endDate = busy.getEndDate();
            endDate.set(Calendar.MINUTE, 0);

            itemHolder.date.setText(DAY_DATE_FORMAT.format(startDate.getTime()));
            String cost = DataStore.getCurrencyString(busy.getCost());
            itemHolder.valueText.setText(cost);

            // The maximum is picked by the entry's own type, not by the selected list.
            int maxCost = busy.getType() == BusyPeriodFragment.Busy.BUSY_TYPE.MISSED ? maxMissedCost : maxEarnedCost;
            // Only the selected list's bar gets a width and the other bar is set to zero; the
            // width is cost over maximum, so cost 30 with maximum 120 gives widthPercent 0.25, a
            // quarter of the row.
            if (missedSelected) {
                float missedPercent = ((float) busy.getCost()) / ((float) maxCost);
                PercentRelativeLayout.LayoutParams paramsMissed = (PercentRelativeLayout.LayoutParams) itemHolder.valueMissed.getLayoutParams();
                paramsMissed.getPercentLayoutInfo().widthPercent = missedPercent;
                // The params are set back after the percent info changes so the view requests a
                // layout with the new width.
                itemHolder.valueMissed.setLayoutParams(paramsMissed);

                float earnedPercent = 0.0f;
                PercentRelativeLayout.LayoutParams paramsEarned = (PercentRelativeLayout.LayoutParams) itemHolder.valueEarned.getLayoutParams();
                paramsEarned.getPercentLayoutInfo().widthPercent = earnedPercent;
                itemHolder.valueEarned.setLayoutParams(paramsEarned);
            } else {
                float missedPercent = 0.0f;
                PercentRelativeLayout.LayoutParams paramsMissed = (PercentRelativeLayout.LayoutParams) itemHolder.valueMissed.getLayoutParams();
                paramsMissed.getPercentLayoutInfo().widthPercent = missedPercent;
                itemHolder.valueMissed.setLayoutParams(paramsMissed);

                float earnedPercent = ((float) busy.getCost()) / ((float) maxCost);
                PercentRelativeLayout.LayoutParams paramsEarned = (PercentRelativeLayout.LayoutParams) itemHolder.valueEarned.getLayoutParams();
                paramsEarned.getPercentLayoutInfo().widthPercent = earnedPercent;
                itemHolder.valueEarned.setLayoutParams(paramsEarned);
            }

            String periodText;
            // The hour count picks the label: exactly 1 shows only the start time, any other count
            // below 23 shows start and end times, and 23 or more puts the day of month with its
            // suffix before each time; for example, a three-hour span shows start and end.
            int period = UtilMethods.hoursBetween(startDate, endDate);
            if (period == 1) {
                periodText = PERIOD_FORMAT.format(startDate.getTime());
            } else if (period < 23) {
                periodText = PERIOD_FORMAT.format(startDate.getTime()) + " - " + PERIOD_FORMAT.format(endDate.getTime());
            } else {
                int startDay = startDate.get(Calendar.DAY_OF_MONTH);
                int endDay = endDate.get(Calendar.DAY_OF_MONTH);
                String sSuf = UtilMethods.getDayOfMonthSuffix(startDay);
                String eSuf = UtilMethods.getDayOfMonthSuffix(endDay);
                periodText = startDay + sSuf + " " +
                        PERIOD_FORMAT.format(startDate.getTime()) + " - " + endDay + eSuf + " " +
                        PERIOD_FORMAT.format(endDate.getTime());
            }
            itemHolder.periodText.setText(periodText);
        }
    }

    /**
     * Copies the entries into the adapter's own lists, so later changes to the passed lists do not
     * alter what is shown; a null list leaves that side empty.
     */
    public void setData(ArrayList<BusyPeriodFragment.Busy> stats, ArrayList<BusyPeriodFragment.Busy> earnedStats,
                        int maxMissedCost, int maxEarnedCost, int totalMissedCost, int totalEarnedCost) {
        this.maxMissedCost = maxMissedCost;
        this.maxEarnedCost = maxEarnedCost;
        this.totalMissedCost = totalMissedCost;
        this.totalEarnedCost = totalEarnedCost;

        missedData.clear();
        earnedData.clear();
        if (stats != null) {
            missedData.addAll(stats);
        }
        if (earnedStats != null) {
            earnedData.addAll(earnedStats);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Two fixed rows plus one row per entry of the selected list.
        if (missedSelected) {
            if (missedData.isEmpty()) {
                return 2;
            }
            return missedData.size() + 2;
        } else {
            if (earnedData.isEmpty()) {
                return 2;
            }
            return earnedData.size() + 2;
        }
    }

    @Override
    public int getItemViewType(int position) {
        switch (position) {
            case 0:
                return VIEW_TYPES.HEADER;
            case 1:
                return VIEW_TYPES.TOP_VIEW;
            default:
                return VIEW_TYPES.NORMAL;
        }
    }
}
