/*
 * Adapts an ordered map of detail names to values into a RecyclerView list, with one row per entry
 * showing the key as the title and the value beside it. setData swaps in a new map and refreshes
 * the whole list. getItemCount and onBindViewHolder both read that same map, so rows follow the
 * map's insertion order.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;

import java.util.LinkedHashMap;

/**
 * Shows system identification details as title/value rows.
 */
public class SystemIdentificationRecyclerViewAdapter
        extends RecyclerView.Adapter<SystemIdentificationRecyclerViewAdapter.SystemIdentificationRecyclerViewHolder> {

    private final Context mContext;
    private LinkedHashMap<String, String> mData;

    public SystemIdentificationRecyclerViewAdapter(Context context) {
        mContext = context;
        this.mData = new LinkedHashMap<>();
    }

    /**
     * Keeps the caller's map itself rather than a copy. A null argument becomes an empty map, so
     * getItemCount returns 0 and binding never reads a null field.
     */
    public void setData(LinkedHashMap<String, String> systemDetails)
    {
        if (systemDetails != null)
            mData = systemDetails;
        else
            mData = new LinkedHashMap<>();
        // Redraws every row, since the new map may differ in size and order from the old one.
        notifyDataSetChanged();
    }

    public static class SystemIdentificationRecyclerViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView value;

        public SystemIdentificationRecyclerViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            value = view.findViewById(R.id.value);
        }
    }

    @Override
    public SystemIdentificationRecyclerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        // Passing false leaves attaching the row to RecyclerView, which adds it itself.
        return new SystemIdentificationRecyclerViewHolder(
                inflater.inflate(R.layout.system_identification_item, viewGroup, false)
        );
    }

    @Override
    public void onBindViewHolder(SystemIdentificationRecyclerViewHolder viewHolder, int i) {

        // Keys and values of a LinkedHashMap iterate in the same insertion order, so index i picks
        // a matching pair: for {"Model"="A1", "OS"="14"}, i = 1 gives title "OS" and value "14".
        // Both arrays are rebuilt on every bind.
        String title = (String)mData.keySet().toArray()[i];
        String value = (String)mData.values().toArray()[i];

        viewHolder.title.setText(title);
        viewHolder.value.setText(value);
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
    * Simple POJO holding a system detail title and value.
    * */
    public static class SystemIdentificationDetail {
        private String title;
        private String value;

        public SystemIdentificationDetail(String title, String value) {
            this.title = title;
            this.value = value;
        }

        public String getTitle()
        {
            return title;
        }
        public String getValue()
        {
            return value;
        }
    }
}
