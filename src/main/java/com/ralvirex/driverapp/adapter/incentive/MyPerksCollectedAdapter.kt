/*
 * Lists collected perks with their name and image, and reports a tapped perk's id to the callback
 * passed to the constructor. The id travels through the row's view tag, which is written on bind
 * and read back on click.
 */
package com.ralvirex.driverapp.adapter.incentive

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.incentives.models.IncentivePerk
import com.ralvirex.driverapp.util.loadImage

class MyPerksCollectedAdapter(private val listeners: (String) -> Unit) : RecyclerView.Adapter<MyPerksCollectedAdapter.ViewHolder>() {

    var items: List<IncentivePerk>  = emptyList()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        // The !! makes holder creation fail if the inflated layout lacks any of these ids.
        val title = view.findViewById<TextView>(R.id.title)!!
        val root = view.findViewById<View>(R.id.root)!!
        val image = view.findViewById<ImageView>(R.id.image)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyPerksCollectedAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_perk_to_collected,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: MyPerksCollectedAdapter.ViewHolder, position: Int) {
        val perk = items[position]
        holder.title.text = perk.name
        holder.image.loadImage(perk.fullImagePath)
        holder.root.tag = perk.id
        // Each bind replaces both the tag and the listener, so a recycled row reports its current
        // perk; the cast needs the id to be a non-null String.
        holder.root.setOnClickListener { listeners(it.tag as String) }
    }

    override fun getItemCount(): Int = items.size


}
