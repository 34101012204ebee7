/*
 * Adapter that shows driver settings pages, except default ones, as rows with a name and a colour
 * swatch. The constructor copies the pages, drops default ones and loads the colours once, and
 * binding then reads the copied list by position. getData returns that backing list itself, so
 * changes made through it alter what the adapter shows.
 */
package com.ralvirex.driverapp.view.draganddrop.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings;

import java.util.ArrayList;
import java.util.List;

public class MyAdapterRecyclerView extends RecyclerView.Adapter<MyAdapterRecyclerView.MyViewHolder> {

    private final int transparentColor;

    private final int[] colorsArray;

    /**
     * Own copy of the pages, so removing default pages here leaves the caller's list unchanged.
     */
    private final List<DriverSettings.Page> data = new ArrayList<>();

    public MyAdapterRecyclerView(List<DriverSettings.Page> dataArgs, Context context) {
        data.addAll(dataArgs);

        // Iterates dataArgs rather than data, so removing from data inside the loop cannot throw
        // ConcurrentModificationException; each pass removes one equal element, so duplicates are
        // removed once per occurrence.
        for (DriverSettings.Page page : dataArgs) {
            if (page.isDefaultPage())
                data.remove(page);
        }
        transparentColor = ContextCompat.getColor(context, R.color.transparent);
        // Highlight colours looked up by page index, so page.getIndex() has to be within this
        // array's length when a row is bound.
        colorsArray = context.getResources().getIntArray(R.array.cap_highlights);
    }


    @NonNull
    @Override
    public MyAdapterRecyclerView.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cap_item_list, parent, false);
        return new MyAdapterRecyclerView.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyAdapterRecyclerView.MyViewHolder holder, int position) {
        DriverSettings.Page page = data.get(position);

        holder.setName(page.getName());
        // Default pages are filtered out in the constructor, so the transparent branch only
        // applies to default pages that reach data afterwards.
        holder.setColor(page.isDefaultPage() ? transparentColor : colorsArray[page.getIndex()]);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }


    public List<DriverSettings.Page> getData() {
        return data;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvName;
        private final View vColor;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            vColor = itemView.findViewById(R.id.vColor);
        }

        public void setName(String name) {
            tvName.setText(name);
        }

        public void setColor(int color) {
            // MULTIPLY tints the row's existing background drawable, keeping its shape and scaling
            // its colour channels by the given colour.
            vColor.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }
}
