/*
 * Shows colour swatches from a list of (String, ColourModel) pairs. Each row is tagged with its
 * ColourModel, so a shared click listener receives the chosen colour, or null for an entry without
 * one. Only the second element of each pair is read here. items must be assigned before the
 * RecyclerView uses the adapter.
 */
package com.ralvirex.driverapp.adapter;

import android.graphics.Color;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.data.ColourModel;

import java.util.List;

public class CapabilitiesColourPickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * The String half of each pair is never read by this adapter; only the ColourModel drives
     * display and tagging.
     */
    public List<Pair<String,ColourModel>> items;

    private final View.OnClickListener clickListener;

    public static class CapabilitiesColourPickerViewHolder extends RecyclerView.ViewHolder
    {
        public final View colourPreview;

        public CapabilitiesColourPickerViewHolder(View itemView)
        {
            super(itemView);
            colourPreview    = itemView.findViewById(R.id.capabilities_color);
        }
    }

    public CapabilitiesColourPickerAdapter(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_capabilities_colour_picker, parent, false);
        return new CapabilitiesColourPickerAdapter.CapabilitiesColourPickerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        CapabilitiesColourPickerAdapter.CapabilitiesColourPickerViewHolder holder =  (CapabilitiesColourPickerAdapter.CapabilitiesColourPickerViewHolder)viewHolder;

        ColourModel c = items.get(position).second;
        // A null colour is still a clickable choice: it shows a transparent swatch and a null tag,
        // so the listener can treat it as clearing the colour.
        if(c != null)
        {
            holder.colourPreview.setBackgroundColor(Color.rgb(
                c.r,c.g,c.b));
            holder.itemView.setClickable(true);
            holder.itemView.setTag(items.get(position).second);
        }
        else
        {
            holder.colourPreview.setBackgroundColor(Color.TRANSPARENT);
            holder.itemView.setClickable(true);
            // The tag is cleared explicitly because a recycled view would otherwise still carry
            // the previous row's ColourModel.
            holder.itemView.setTag(null);
        }
        // One listener instance serves every row, and it tells the rows apart only by itemView's
        // tag.
        holder.itemView.setOnClickListener(clickListener);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }
}
