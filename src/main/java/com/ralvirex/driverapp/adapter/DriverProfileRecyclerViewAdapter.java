/*
 * Shows profile details as rows of title, value and an optional dot, where each row's click
 * handler comes from its ProfileDetail. setData swaps in a new list and rebinds every row.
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

public class DriverProfileRecyclerViewAdapter extends RecyclerView.Adapter<DriverProfileRecyclerViewAdapter.DriverProfileRecyclerViewHolder> {

    private final Context mContext;

    private ArrayList<ProfileDetail> mData;


    public static class DriverProfileRecyclerViewHolder extends RecyclerView.ViewHolder {

        public final TextView title;
        public final TextView value;
        public final View dot;

        public DriverProfileRecyclerViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            value = view.findViewById(R.id.value);
            dot = view.findViewById(R.id.dot);
        }
    }

    public DriverProfileRecyclerViewAdapter(Context context) {
        mContext = context;
        mData = new ArrayList<>();
    }

    /**
     * Keeps the passed list by reference; null becomes an empty list, so getItemCount and binding
     * never see null.
     */
    public void setData(ArrayList<ProfileDetail> data) {
        if (data != null) {
            mData = data;
        } else {
            mData = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    @Override
    public DriverProfileRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(mContext).inflate(R.layout.driver_profile_item, parent, false);

        return new DriverProfileRecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DriverProfileRecyclerViewHolder holder, int position) {
        ProfileDetail data = mData.get(position);
        String title = data.getTitle();
        String value = data.getValue();

        holder.title.setText(title);
        holder.value.setText(value);
        // The dot shows only when showDot returns true.
        holder.dot.setVisibility(data.showDot() ? View.VISIBLE : View.GONE);
        // The click listener is replaced on each bind, so a recycled row takes the current item's
        // action, and a null action leaves the row with no click listener.
        holder.itemView.setOnClickListener(data.getAction());
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
