/*
 * Lists (key, configuration) pairs, each with a name, a distance unit label, an enabled switch and
 * an editable radius. Toggling the switch is reported to the listener by key. Radius edits are
 * written straight into the matching model's distance.units, so the list itself holds the edited
 * values. The adapter never notifies itself after capabilities is replaced.
 */
package com.ralvirex.driverapp.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.data.responce.CapabilityConfigurationModel
import com.ralvirex.driverapp.data.responce.DistanceTypes
import com.ralvirex.driverapp.util.UtilMethods

class AutoBidRadiusAdapter(
        private val listeners: AutoBidRadiusListeners
) : RecyclerView.Adapter<AutoBidRadiusAdapter.ZoneViewHolder>() {

    /**
     * The radius watcher looks keys up in this list, so it has to be the list that was last bound.
     * If two pairs share a key, only the first is updated.
     */
    var capabilities: List<Pair<String, CapabilityConfigurationModel>> = ArrayList()

    /**
     * Made inner so the text watcher can reach the adapter's current capabilities.
     */
    inner class ZoneViewHolder(
            view: View, val listeners: AutoBidRadiusListeners
    ) : RecyclerView.ViewHolder(view) {


        var root = view.findViewById(R.id.root) as View
        var textView = view.findViewById(R.id.text) as TextView
        var enabledSwitch = view.findViewById(R.id.enabled_switch) as SwitchCompat
        var radiusChange = view.findViewById(R.id.radius_change) as EditText
        var distanceLabel = view.findViewById(R.id.distance_label) as TextView

        init {
            radiusChange.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The key comes from the tag set during binding. An edit whose tag matches no
                    // key is dropped.
                    val cap = capabilities.firstOrNull { it.first == radiusChange.tag }
                    if (cap != null) {
                        // A units value of -1.0 is displayed as "0.0", and the binding's own
                        // setText fires this watcher with "0.0", so this check keeps -1.0. Any
                        // other text that does not parse, such as an empty field, stores 0.0,
                        // while "12.5" stores 12.5.
                        if (!(s.toString() == "0.0" && cap.second.distance.units == -1.0)) {
                            cap.second.distance.units = s.toString().toDoubleOrNull() ?: 0.0
                        }
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

            })
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        return ZoneViewHolder(
                LayoutInflater.from(parent.context)
                        .inflate(R.layout.list_item_autobid_radius, parent, false),
                listeners
        )
    }

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        val capability = capabilities[position]
        holder.textView.text = capability.second.name
        // The label follows the distance type. The margin step after it gives only the last row
        // 80dp of bottom space and resets it to 0 on reused holders.
        holder.distanceLabel.setText(if (capability.second.distance.type == DistanceTypes.MILES) R.string.miles else R.string.units_km)
        (holder.root.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                if (position == capabilities.size - 1) UtilMethods.dpToPx(80) else 0

        // Detaching the listener first stops the programmatic isChecked change below from
        // reporting a toggle for this row.
        holder.enabledSwitch.setOnCheckedChangeListener(null)
        holder.enabledSwitch.isChecked = capability.second.enabled
        holder.enabledSwitch.setOnCheckedChangeListener { _, value ->
            listeners.enabled(value, capability.first)
        }

        // The tag must be set before setText, because setText fires the watcher and the watcher
        // uses the tag to pick which model to update.
        holder.radiusChange.tag = capability.first
        // -1.0 is shown as "0.0", and the watcher leaves it stored as -1.0 unless the user enters
        // something else.
        if (capability.second.distance.units == -1.0) {
            holder.radiusChange.setText("0.0")
        } else {
            holder.radiusChange.setText(capability.second.distance.units.toString())
        }
    }

    override fun getItemCount(): Int {
        return capabilities.size
    }

    interface AutoBidRadiusListeners {
        fun enabled(enabled: Boolean, capability: String)
    }
}
