/*
 * Lists selectable colours as swatches in a RecyclerView, with one shared click listener on every
 * row. The listener reads the tapped ColourModel from the row's tag. A null entry draws a
 * transparent swatch and leaves the tag null.
 */
package com.ralvirex.driverapp.workfilters.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.workfilters.models.ColourModel
import com.ralvirex.driverapp.workfilters.viewmodels.getColour

class CapabilitiesColourPickerAdapter(private val clickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class CapabilitiesColourPickerViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val colourPreview: View = view.findViewById(R.id.capabilities_color)
    }

    /**
     * Null entries are allowed and shown as transparent; an empty list shows nothing.
     */
    var items: List<ColourModel?> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_capabilities_colour_picker, parent, false)
        return CapabilitiesColourPickerViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as CapabilitiesColourPickerViewHolder
        val model = items.getOrNull(position)
        if (model == null) {
            holder.colourPreview.setBackgroundColor(Color.TRANSPARENT)
            // Clearing the tag matters because a recycled row would otherwise keep an earlier
            // colour's tag.
            holder.itemView.tag = null
        } else {
            holder.colourPreview.setBackgroundColor(model.getColour())
            holder.itemView.tag = model
        }
        holder.itemView.setOnClickListener(clickListener)
    }

    override fun getItemCount(): Int = items.size
}
