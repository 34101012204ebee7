/*
 * Adapts a list of ProfileDetail items into a RecyclerView list, with one title/value row per item
 * in list order. The list is given at construction and can be replaced through setData, and both
 * binding and the item count read the current list.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.data.ProfileDetail;

import java.util.ArrayList;

/**
 * Displays available vehicle details in the format of  title : value
 */
public class VehicleProfileRecyclerViewAdapter extends RecyclerView.Adapter<VehicleProfileRecyclerViewAdapter.DriverProfileRecyclerViewHolder> {

    private final Context mContext;
    private ArrayList<ProfileDetail> mData;

    public VehicleProfileRecyclerViewAdapter(Context context, ArrayList<ProfileDetail> data) {
        mContext = context;
        // A null list is replaced by an empty one, so getItemCount returns 0 rather than failing.
        if (data !=null)
        this.mData = data;
        else
            this.mData = new ArrayList<>();
    }

    /**
     * Stores the caller's list itself, not a copy, then redraws all rows since size and contents
     * may have changed.
     */
    public void setData(ArrayList<ProfileDetail> profileData)
    {
        if (profileData != null)
            this.mData = profileData;
        else
            this.mData = new ArrayList<>();
        notifyDataSetChanged();
    }

    public static class DriverProfileRecyclerViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView value;
        /**
         * View with id dot in the row layout, which this adapter hides on every row.
         */
        public final TextView dot;

        public DriverProfileRecyclerViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            value = view.findViewById(R.id.value);
            dot = view.findViewById(R.id.dot);
        }
    }

    @Override
    public DriverProfileRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        return new DriverProfileRecyclerViewHolder(
                inflater.inflate(R.layout.driver_profile_item, viewGroup, false)
        );
    }

    @Override
    public void onBindViewHolder(DriverProfileRecyclerViewHolder viewHolder, int i) {

        ProfileDetail currentProfile = mData.get(i);
        String title = currentProfile.getTitle();
        String value = currentProfile.getValue();
        viewHolder.title.setText(title);
        viewHolder.value.setText(value);
        // Set on each bind, so the dot stays hidden whatever row a reused holder showed before.
        viewHolder.dot.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
