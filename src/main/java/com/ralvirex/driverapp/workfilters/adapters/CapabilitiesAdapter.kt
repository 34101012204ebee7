/*
 * Shows capabilities in a RecyclerView, each row with a name and a colour swatch tinted from the
 * capability's colour. Every row's colour picker view shares one click listener supplied by the
 * caller. Each picker carries the capability code as its tag, so the listener can tell which row
 * was tapped.
 */
package com.ralvirex.driverapp.workfilters.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.workfilters.models.CapabilitiesModel
import com.ralvirex.driverapp.businesslogic.workfilters.models.ColourModel
import com.ralvirex.driverapp.workfilters.viewmodels.getColourStateList

class CapabilitiesAdapter(private val clickListener: View.OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class CapabilitiesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.capabilities_name)
        val colourPreview: View = view.findViewById(R.id.capabilities_color)
        val colourPicker: View = view.findViewById(R.id.capabilities_colour_picker)
        val handle: View = view.findViewById(R.id.capabilities_handle)
        /**
         * Set on each bind to the row's current colour, so code holding the holder can read it.
         */
        var colourModel: ColourModel? = null
    }

    /**
     * While null the list shows no rows; after replacing it the adapter must be notified to
     * redraw.
     */
    var items: List<CapabilitiesModel>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_capabilities, parent, false)
        return CapabilitiesViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as CapabilitiesViewHolder
        // getOrNull leaves the row as it was rather than throwing when the position is past the
        // list.
        items?.getOrNull(position)?.let {
            holder.colourModel = it.colour
            holder.name.text = it.name
            holder.colourPicker.tag = it.code
            holder.colourPicker.setOnClickListener(clickListener)
            holder.colourPreview.backgroundTintList = it.colour.getColourStateList()
        }
    }

    override fun getItemCount() = items?.size ?: 0
}
