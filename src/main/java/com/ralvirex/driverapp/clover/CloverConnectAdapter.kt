/*
 * Shows CloverDevice entries in a RecyclerView and reports the user's choice through the listeners
 * callback. Tapping a row passes its device, and tapping the same row again passes null. The
 * adapter keeps the tapped position itself. A row is drawn as selected when its position matches
 * that value or when the device's own selected flag is true. Both text colours are resolved from
 * resources when the first view holder is created.
 */
package com.ralvirex.driverapp.clover

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.clover.models.CloverDevice

class CloverConnectAdapter(
    private val items: List<CloverDevice>,
    private val listeners: (CloverDevice?) -> Unit,
): RecyclerView.Adapter<CloverConnectAdapter.JobViewHolder>() {

    /**
     * Holds -1 when no row is tapped, and otherwise the adapter position of the tapped row.
     */
    private var currentlySelected = -1
    private var standardColour = -1
    private var selectedColour = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Minus one marks a colour that has not been resolved yet, so the resources are read only
        // on the first call.
        if (standardColour == -1 || selectedColour == -1) {
            standardColour = parent.context.getColor(R.color.new_navy)
            selectedColour = parent.context.getColor(R.color.accent)
        }
        val view = inflater.inflate(R.layout.list_item_clover_connect, parent, false)
        return JobViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: JobViewHolder, position: Int) {
        val device = items[position]
        holder.contentHolder.setOnClickListener {
            // The position is the one captured at bind time. A second tap on the same row clears
            // the choice and reports null.
            if (currentlySelected == position) {
                listeners(null)
                currentlySelected = -1
            } else {
                listeners(device)
                currentlySelected = position
            }
        }
        holder.id.text = device.id

        // A null or empty name hides the view, but the text below is still set. A null name would
        // therefore be written as "(null)" in the hidden view.
        holder.name.visibility = if (device.name.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.name.text = "(" + device.name + ")"

        // A row counts as selected when either the tapped position or the device's selected flag
        // says so.
        if (currentlySelected != position && !device.selected) {
            setAsUnselected(holder)
        } else {
            setAsSelected(holder, device.name)
        }
    }

    private fun setAsUnselected(holder: JobViewHolder) {
        holder.id.setTextColor(standardColour)
        holder.name.setTextColor(standardColour)
        holder.arrow.visibility = View.VISIBLE
        holder.selected.visibility = View.GONE
    }

    @SuppressLint("SetTextI18n")
    private fun setAsSelected(holder: JobViewHolder, name: String?) {
        holder.id.setTextColor(selectedColour)
        holder.name.setTextColor(selectedColour)
        // Replaces the bracketed name from onBindViewHolder with the bare name while the row is
        // selected.
        holder.name.text = name
        holder.arrow.visibility = View.GONE
        holder.selected.visibility = View.VISIBLE
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Looks up the row's views once, so rebinding reuses them without searching the layout again.
     */
    class JobViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val contentHolder: View = view.findViewById(R.id.root)
        val name: TextView = view.findViewById(R.id.name)
        val id: TextView = view.findViewById(R.id.id)
        val arrow: View = view.findViewById(R.id.arrow)
        val selected: View = view.findViewById(R.id.selected)
    }
}
