/*
 * Binds a list of SheetModel.Amount entries to rows of list_item_driver_sheet, one row per entry.
 * Each row shows the entry's name and its longValue as formatted by DataStore.getCurrencyString.
 * The value text is tinted by the sign of the amount, and the row count is logged through
 * BugseeLog each time RecyclerView asks for it.
 */
package com.ralvirex.driverapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.driversheets.models.SheetModel
import com.ralvirex.driverapp.util.BugseeLog
import com.ralvirex.driverapp.util.DataStore

class DriverSheetAdapter : RecyclerView.Adapter<DriverSheetAdapter.ZoneViewHolder>() {

    /**
     * Assigning a new list does not notify the adapter, so the caller must trigger a refresh after
     * replacing it.
     */
    var items: List<SheetModel.Amount> = listOf()

    class ZoneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var value: TextView = view.findViewById(R.id.value)
        var name: TextView = view.findViewById(R.id.name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZoneViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_driver_sheet, parent, false)
        return ZoneViewHolder(view)
    }

    override fun onBindViewHolder(holder: ZoneViewHolder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        // Negative amounts, for example -250, use debit_color, while zero and positive amounts use
        // new_navy.
        holder.value.setTextColor(
            ContextCompat.getColor(
                holder.value.context,
                if (item.longValue < 0) R.color.debit_color else R.color.new_navy
            )
        )
        holder.value.text = DataStore.getCurrencyString(item.longValue)
    }

    override fun getItemCount(): Int {
        BugseeLog.log("DriverSheetAdapter ${items.size}")
        return items.size
    }
}
