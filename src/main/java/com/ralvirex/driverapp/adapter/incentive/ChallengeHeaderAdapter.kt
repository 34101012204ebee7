/*
 * Provides a one-row list whose row shows header text looked up from a string resource id given at
 * construction.
 */
package com.ralvirex.driverapp.adapter.incentive

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R

class ChallengeHeaderAdapter(private val header: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_challenge_header, parent, false)) {}
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // header is used as a resource id, so it must name a string resource, or getString throws.
        viewHolder.itemView.findViewById<TextView>(R.id.text_view).text =
            viewHolder.itemView.context.getString(header)
    }

    override fun getItemCount(): Int {
        // Always exactly one row, whatever the data.
        return 1
    }
}
