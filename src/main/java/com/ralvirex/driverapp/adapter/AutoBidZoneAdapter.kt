/*
 * Lists auto-bid zones by name, each with an enabled switch, and gives the last row 80dp of bottom
 * space. Toggling a switch reports the zone and its new state to the listener. The zones list is
 * left unchanged, so the caller has to replace zones and notify the adapter to show the new state.
 */
package com.ralvirex.driverapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.responce.AutobidZone
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.autobid.AutoBidZoneViewModel

class AutoBidZoneAdapter(
    private val listeners: AutoBidEnabledListeners
) : RecyclerView.Adapter<AutoBidZoneAdapter.ZoneViewHolder>() {

    /**
     * Replacing this list does not refresh rows, so callers notify the adapter afterwards.
     */
    var zones = listOf<AutoBidZoneViewModel.UIAutoBidZone>()

    class ZoneViewHolder(
        view: View,
        val listeners: AutoBidEnabledListeners
    ) : RecyclerView.ViewHolder(view) {
        var root = view.findViewById(R.id.root) as View
        var textView = view.findViewById(R.id.text) as TextView
        var enabledSwitch = view.findViewById(R.id.enabled_switch) as SwitchCompat
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        return ZoneViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_autobid_zone, parent, false),
            listeners
        )
    }

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        val zone = zones[position]
        // The margin step after this gives the last row 80dp of bottom space and resets it to 0 on
        // reused holders.
        holder.textView.text = zone.zone.name
        (holder.root.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = if (position == zones.size - 1) UtilMethods.dpToPx(80) else 0

        // Detaching the listener first keeps the programmatic check below from reporting a change
        // for whichever zone the holder showed before.
        holder.enabledSwitch.setOnCheckedChangeListener(null)
        holder.enabledSwitch.isChecked = zone.enabled
        // Only reports the toggle, and zone.enabled stays as bound until new zones arrive.
        holder.enabledSwitch.setOnCheckedChangeListener { _, value ->
            listeners.enabled(zone.zone, value)
        }
    }

    override fun getItemCount(): Int {
        return zones.size
    }

    interface AutoBidEnabledListeners {
        fun enabled(zone: AutobidZone, enabled: Boolean)
    }
}
