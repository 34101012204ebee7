/*
 * Feeds a RecyclerView with a filtered copy of the given DriverSettings.Page list and shows each
 * page's name beside a tinted swatch. The constructor copies the pages, drops the default ones and
 * reads both colours from resources once. onCreateViewHolder inflates a cap_item_list row, and
 * onBindViewHolder fills it from the filtered list by position.
 */
package com.ralvirex.driverapp.workfilters.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;

import java.util.ArrayList;
import java.util.List;

public class LegacyCapabilitiesAdapter extends RecyclerView.Adapter<LegacyCapabilitiesAdapter.MyViewHolder> {
    /**
     * The adapter's own list, filled once in the constructor; getData hands out this same
     * instance.
     */
    private final List<DriverSettings.Page> data = new ArrayList<>();
    private final int transparentColor;
    /**
     * Highlight colours from the cap_highlights resource array, picked by each page's index.
     */
    private final int[] colorsArray;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final View vColor;

        public MyViewHolder(View view) {
            super(view);
            tvName = view.findViewById(R.id.tvName);
            vColor = view.findViewById(R.id.vColor);
        }

        public void setName(String name) {
            this.tvName.setText(name);
        }

        public void setColor(int color) {
            // Multiplies the swatch's background drawable by the colour, so the row layout's
            // vColor view needs a background or getBackground returns null.
            this.vColor.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    public LegacyCapabilitiesAdapter(List<DriverSettings.Page> pages, Context context) {
        this.data.addAll(pages);
        // Loops over the caller's list rather than data, so removing from data cannot disturb the
        // iteration; each default page met removes one matching entry.
        for (DriverSettings.Page page: pages)
            if (page.isDefaultPage())
                this.data.remove(page);
        this.transparentColor = ContextCompat.getColor(context, R.color.transparent);
        this.colorsArray = context.getResources().getIntArray(R.array.cap_highlights);
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cap_item_list, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        DriverSettings.Page cap = data.get(position);
        holder.setName(cap.getName());
        // getIndex must lie within cap_highlights or the array lookup throws; a default page,
        // present only if one was added through getData, gets the transparent colour instead.
        holder.setColor(cap.isDefaultPage() ? transparentColor : colorsArray[cap.getIndex()]);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Returns the live list, not a copy, so a caller that changes it must notify the adapter
     * itself.
     */
    public List<DriverSettings.Page> getData() {
        return data;
    }
}
