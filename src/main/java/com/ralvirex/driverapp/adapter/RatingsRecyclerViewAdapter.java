/*
 * Shows a driver leaderboard. Position 0 is a header with the signed-in driver's rank and average
 * rating and, on newer web APIs, a per-star breakdown drawn as bars sized by percentage. Each
 * later position is one entry from the top-drivers list, and row n shows rank n. Data arrives
 * through setData, which stores the whole result and refreshes every row; with no data the list is
 * empty. Thumbnails are read from local files by call sign with a placeholder fallback, and
 * updateImages rebinds the rows so they pick up new files.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.services.WebAPIConnection.TopDriver;
import com.ralvirex.driverapp.services.WebAPIConnection.TopDrivers;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.view.CircleImageView;

import java.io.File;
import java.util.Locale;

public class RatingsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private final Context mContext;
    private final Resources resources;
    /**
     * Null until setData is called; getItemCount then reports zero rows, so onBindViewHolder never
     * reads it while it is null.
     */
    private TopDrivers mData;

    public RatingsRecyclerViewAdapter(Context context){
        mContext = context;
        mData = null;
        resources = mContext.getResources();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        if (i == VIEW_TYPES.HEADER){
            View v = LayoutInflater.from(mContext).inflate(R.layout.rating_header, viewGroup, false);
            return new HeaderViewHolder(v);
        }
        View v = LayoutInflater.from(mContext).inflate(R.layout.rating_item, viewGroup, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // Position 0 is the header, matching getItemViewType, so the cast to HeaderViewHolder
        // holds.
        if (i == 0) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
            // The star breakdown and the rank line are shown only when the web API version is 14
            // or higher; below that they are hidden, although the rank text is still set further
            // down.
            if (ApiConfiguration.webApiVersion >= 14) {
                holder.yourRank.setVisibility(View.VISIBLE);
                holder.fiveStar.setVisibility(View.VISIBLE);
                holder.fourStar.setVisibility(View.VISIBLE);
                holder.threeStar.setVisibility(View.VISIBLE);
                holder.twoStar.setVisibility(View.VISIBLE);
                holder.oneStar.setVisibility(View.VISIBLE);
                float totalRating = mData.getTotalStarRatings();
                // Guards against division by zero: with no ratings every count is zero, so each
                // bar gets width 0 rather than NaN.
                if (totalRating == 0) totalRating = 1;
                PercentRelativeLayout.LayoutParams layoutParams = (PercentRelativeLayout.LayoutParams) holder.fiveStarValue.getLayoutParams();
                PercentLayoutHelper.PercentLayoutInfo percentLayoutInfo = layoutParams.getPercentLayoutInfo();
                // Whole-number counts divided by the float total give a fraction of the row width;
                // e.g. 30 five-star ratings out of 40 gives 0.75. Setting the params back
                // afterwards makes the view lay out again with the new width.
                percentLayoutInfo.widthPercent = (mData.getFiveStar()/totalRating);
                holder.fiveStarText.setText(String.format(Locale.getDefault(), "%d", mData.getFiveStar()));
                holder.fiveStarValue.setLayoutParams(layoutParams);

                layoutParams = (PercentRelativeLayout.LayoutParams) holder.fourStarValue.getLayoutParams();
                percentLayoutInfo = layoutParams.getPercentLayoutInfo();
                percentLayoutInfo.widthPercent = (mData.getFourStar()/totalRating);
                holder.fourStarText.setText(String.format(Locale.getDefault(), "%d", mData.getFourStar()));
                holder.fourStarValue.setLayoutParams(layoutParams);

                layoutParams = (PercentRelativeLayout.LayoutParams) holder.threeStarValue.getLayoutParams();
                percentLayoutInfo = layoutParams.getPercentLayoutInfo();
                percentLayoutInfo.widthPercent = (mData.getThreeStar()/totalRating);
                holder.threeStarText.setText(String.format(Locale.getDefault(), "%d", mData.getThreeStar()));
                holder.threeStarValue.setLayoutParams(layoutParams);

                layoutParams = (PercentRelativeLayout.LayoutParams) holder.twoStarValue.getLayoutParams();
                percentLayoutInfo = layoutParams.getPercentLayoutInfo();
                percentLayoutInfo.widthPercent = (mData.getTwoStar()/totalRating);
                holder.twoStarText.setText(String.format(Locale.getDefault(), "%d", mData.getTwoStar()));
                holder.twoStarValue.setLayoutParams(layoutParams);

                layoutParams = (PercentRelativeLayout.LayoutParams) holder.oneStarValue.getLayoutParams();
                percentLayoutInfo = layoutParams.getPercentLayoutInfo();
                percentLayoutInfo.widthPercent = (mData.getOneStar()/totalRating);
                holder.oneStarText.setText(String.format(Locale.getDefault(), "%d", mData.getOneStar()));
                holder.oneStarValue.setLayoutParams(layoutParams);
            } else {
                holder.yourRank.setVisibility(View.GONE);
                holder.fiveStar.setVisibility(View.GONE);
                holder.fourStar.setVisibility(View.GONE);
                holder.threeStar.setVisibility(View.GONE);
                holder.twoStar.setVisibility(View.GONE);
                holder.oneStar.setVisibility(View.GONE);
            }

            holder.yourRank.setText(resources.getString(R.string.driver_rank_label, mData.getRank()));
            holder.ratingBar.setRating(mData.getRating());
            holder.yourRating.setText(resources.getString(R.string.average_label, mData.getRating()));
            // The driver's own picture uses the same lookup as the list rows: no URI, no path or
            // no file on disk all show the placeholder.
            Uri imgUri = DataStore.getThumbImageUri(Configuration.driverDetails.getCallSign());
            if (imgUri == null || imgUri.getPath() == null)
                holder.yourImage.setImageResource(R.drawable.driver_no_pic);
            else {
                if (new File(imgUri.getPath()).exists())
                    holder.yourImage.setImageURI(imgUri);
                else
                    holder.yourImage.setImageResource(R.drawable.driver_no_pic);
            }
            return;
        }
        // List entries are offset by one because the header takes position 0; e.g. position 3
        // shows the third top driver, labelled rank 3.
        TopDriver driver = mData.getTopDrivers().get(i - 1);
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        holder.driverRank.setText(resources.getString(R.string.driver_rank_label, i));
        holder.driverRating.setText(resources.getString(R.string.driver_rating_label, driver.getRating()));
        // The signed-in driver's own entry is labelled with the you string in place of forename
        // and surname.
        if (driver.getCallsign().equals(Configuration.driverDetails.getCallSign()))
            holder.driverName.setText(resources.getString(R.string.you_name_label, driver.getCallsign()));
        else
            holder.driverName.setText(resources.getString(R.string.driver_name_label, driver.getForename(), driver.getSurname(), driver.getCallsign()));

        Uri imgUri = DataStore.getThumbImageUri(driver.getCallsign());
        if (imgUri == null || imgUri.getPath() == null)
            holder.driverImage.setImageResource(R.drawable.driver_no_pic);
        else {
            if (new File(imgUri.getPath()).exists())
                holder.driverImage.setImageURI(imgUri);
            else
                holder.driverImage.setImageResource(R.drawable.driver_no_pic);
        }
    }

    public void setData(TopDrivers topDrivers){
        mData = topDrivers;
        notifyDataSetChanged();
    }

    /**
     * The data is unchanged; the full refresh only makes every row look up its thumbnail file
     * again.
     */
    public void updateImages(){
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The extra row is the header; e.g. ten top drivers give eleven rows.
        return mData == null ? 0 : mData.getTopDrivers().size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPES.HEADER : VIEW_TYPES.NORMAL;
    }

    /**
     * View type codes; HEADER is returned only for position 0.
     */
    public static class VIEW_TYPES{
        public static final int NORMAL = 1;
        public static final int HEADER = 2;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder{
        private final CircleImageView driverImage;
        private final TextView driverName;
        private final TextView driverRating;
        private final TextView driverRank;

        public ItemViewHolder(View v){
            super(v);
            driverImage = v.findViewById(R.id.driver_image);
            driverName = v.findViewById(R.id.driver_name);
            driverRating = v.findViewById(R.id.driver_rating);
            driverRank = v.findViewById(R.id.driver_rank);
        }
    }

    /**
     * Holds the header views: each star level has a container shown or hidden as a whole, a bar
     * whose width percentage is set, and a text with the raw count.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder{
        private final CircleImageView yourImage;
        private final TextView yourRating;
        private final TextView yourRank;
        private final RatingBar ratingBar;

        private final View fiveStar;
        private final View fourStar;
        private final View threeStar;
        private final View twoStar;
        private final View oneStar;
        private final View fiveStarValue;
        private final View fourStarValue;
        private final View threeStarValue;
        private final View twoStarValue;
        private final View oneStarValue;

        private final TextView fiveStarText;
        private final TextView fourStarText;
        private final TextView threeStarText;
        private final TextView twoStarText;
        private final TextView oneStarText;

        public HeaderViewHolder(View v){
            super(v);
            yourImage = v.findViewById(R.id.driver_image);
            yourRating = v.findViewById(R.id.your_rating_value);
            yourRank = v.findViewById(R.id.your_rank_value);
            ratingBar = v.findViewById(R.id.rating_bar);

            fiveStar = v.findViewById(R.id.fiveStar);
            fourStar = v.findViewById(R.id.fourStar);
            threeStar = v.findViewById(R.id.threeStar);
            twoStar = v.findViewById(R.id.twoStar);
            oneStar = v.findViewById(R.id.oneStar);

            fiveStarValue = v.findViewById(R.id.valueFiveStar);
            fourStarValue = v.findViewById(R.id.valueFourStar);
            threeStarValue = v.findViewById(R.id.valueThreeStar);
            twoStarValue = v.findViewById(R.id.valueTwoStar);
            oneStarValue = v.findViewById(R.id.valueOneStar);

            fiveStarText = v.findViewById(R.id.valueFiveStarText);
            fourStarText = v.findViewById(R.id.valueFourStarText);
            threeStarText = v.findViewById(R.id.valueThreeStarText);
            twoStarText = v.findViewById(R.id.valueTwoStarText);
            oneStarText = v.findViewById(R.id.valueOneStarText);
        }
    }
}
