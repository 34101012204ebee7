/*
 * Binds a list of CapabilitiesModel entries to RecyclerView rows. Each row shows a name, a colour
 * swatch and a picker view, and clicks on the picker go to a listener supplied by the caller. The
 * adapter never creates its own list, so the caller must assign items before the RecyclerView asks
 * for a count or a binding. Each picker is tagged with its row's code, so one shared listener can
 * tell which capability was tapped from the clicked view alone.
 */
package com.ralvirex.driverapp.adapter;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.data.CapabilitiesModel;
import com.ralvirex.driverapp.data.ColourModel;

import java.util.List;

public class CapabilitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * This must be non-null before the RecyclerView lays out, because getItemCount reads its size
     * with no check.
     */
    public List<CapabilitiesModel> items;

    private View.OnClickListener clickListener;

    public static class CapabilitiesViewHolder extends RecyclerView.ViewHolder
    {
        public final View handle;
        public final TextView name;
        public final View colourPreview;
        public final View colourPicker;
        /**
         * This is overwritten on every bind, so it holds the colour of whichever row the holder
         * currently shows, which may be null.
         */
        public ColourModel colourModel;

        public CapabilitiesViewHolder(View itemView)
        {
            super(itemView);
            handle           = itemView.findViewById(R.id.capabilities_handle);
            name             = itemView.findViewById(R.id.capabilities_name);
            colourPreview    = itemView.findViewById(R.id.capabilities_color);
            colourPicker     = itemView.findViewById(R.id.capabilities_colour_picker);
        }
    }

    public CapabilitiesAdapter(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_capabilities, parent, false);
        return new CapabilitiesAdapter.CapabilitiesViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        // The cast relies on onCreateViewHolder returning only CapabilitiesViewHolder; adding a
        // second view type would need a getItemViewType check here.
        CapabilitiesAdapter.CapabilitiesViewHolder holder =  (CapabilitiesAdapter.CapabilitiesViewHolder)viewHolder;

        holder.colourModel = items.get(position).colour;
        holder.name.setText(items.get(position).name);
        // The code travels as the view tag, so the listener recovers it with getTag() on the
        // clicked picker.
        holder.colourPicker.setTag(items.get(position).code);
        holder.colourPicker.setOnClickListener(clickListener);

        ColourModel c = items.get(position).colour;
        // Both branches set a tint because holders are recycled; without the else, a row with no
        // colour would keep the previous row's swatch. For example, r=255, g=0, b=0 gives the
        // opaque red 0xFFFF0000.
        if(c != null)
        {
            holder.colourPreview.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(
                c.r,c.g,c.b)));
        }
        else
        {
            // A tint of 0 is 0x00000000, which is fully transparent, so a capability with no
            // colour shows no swatch.
            holder.colourPreview.setBackgroundTintList(ColorStateList.valueOf(0));
        }
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
