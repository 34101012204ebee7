/*
 * Supplies one fixed header row for the driver sheet table, reusing the row layout that
 * DriverSheetAdapter uses. That row shows the transaction and amount column titles from string
 * resources, ignores its position and hides the divider view that data rows keep.
 */
package com.ralvirex.driverapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R

class DriverSheetHeadersAdapter : RecyclerView.Adapter<DriverSheetHeadersAdapter.ZoneViewHolder>() {

    class ZoneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var value: TextView = view.findViewById(R.id.value)
        var name: TextView = view.findViewById(R.id.name)
        var div: View = view.findViewById(R.id.div)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_driver_sheet, parent, false)
        return ZoneViewHolder(view)
    }

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        holder.name.setText(R.string.table_transaction)
        holder.value.setText(R.string.table_amount)
        holder.div.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        // There is always exactly one row, whatever data the table holds.
        return 1
    }
}
