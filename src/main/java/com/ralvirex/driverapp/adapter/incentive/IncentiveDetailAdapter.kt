/*
 * Shows a list of incentive conditions, one row per Condition, with its description text and an
 * image loaded from its full image path. If the description holds the placeholder, the placeholder
 * becomes the remaining time in whole days, using the singular or plural day string. Once less
 * than a full day remains, the row shows the same-day string instead.
 */
package com.ralvirex.driverapp.adapter.incentive

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.incentives.models.Condition
import com.ralvirex.driverapp.util.loadImage
import java.util.concurrent.TimeUnit

class IncentiveDetailAdapter : RecyclerView.Adapter<IncentiveDetailAdapter.ViewHolder>() {

    /**
     * Setting this does not notify the adapter, so callers must call a notify method after
     * replacing the list.
     */
    var items: List<Condition>  = emptyList()

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val title: TextView = view.findViewById(R.id.text)
        val image: ImageView = view.findViewById(R.id.image)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IncentiveDetailAdapter.ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_challege_detail,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: IncentiveDetailAdapter.ViewHolder, position: Int) {
        val condition = items[position]
        // "{0}" in the description is replaced by the remaining time in days
        if(condition.description?.contains("{0}") == true){
            // toDays truncates: 47 hours gives 1 and shows one day, 71 hours gives 2, and anything
            // below 24 hours, including negative values, gives 0.
            val days = TimeUnit.MILLISECONDS.toDays(condition.millisecondsRemaining.toLong())
            if(days > 1){
                holder.title.text =
                    condition.description?.replace(
                        "{0}",
                        "$days " + holder.title.context.getString(R.string.days)
                    )
            }else if(days == (1L)){
                holder.title.text =
                    condition.description?.replace(
                        "{0}",
                        "$days " + holder.title.context.getString(R.string.day)
                    )
            }else{
                // In this case the whole description is replaced, not just the placeholder.
                holder.title.text =
                    holder.title.context.getString(R.string.same_day)
            }

        }else{
            holder.title.text = condition.description
        }
        holder.image.loadImage(condition.fullImagePath)

    }

    override fun getItemCount(): Int = items.size


}
