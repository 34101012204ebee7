package com.ralvirex.driverapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import com.ralvirex.driverapp.R

/**
 * The job offer's detail rows (payment, luggage, passengers, stage data). Like
 * JobDetailsStagesAdapter this is not a RecyclerView adapter: it inflates one view per detail
 * directly into a LinearLayout.
 */
class OfferDetailsAdapter {

    inner class ViewHolder(val itemView: View) {
        var name: TextView = itemView.findViewById(R.id.list_item_job_offer_detail_name)
        var value: TextView = itemView.findViewById(R.id.list_item_job_offer_detail_value)
        var icon: ImageView = itemView.findViewById(R.id.list_item_job_offer_detail_icon)
        var highlyRated: View = itemView.findViewById(R.id.list_item_job_offer_detail_highly_rated)
    }

    /**
     * A detail row: a label (string resource), its value, and optionally an icon given by its
     * Iconics name ("faw-suitcase") or as an icon, and the highly rated passenger mark.
     */
    data class JobDetailUI(
        var nameStringId: Int,
        var valueString: String,
        var iconString: String? = null,
        var icon: IIcon? = null,
        var highlyRated: Boolean = false,
    )

    fun buildLayout(parent: LinearLayout, items: List<JobDetailUI>) {
        // Rows are cleared first so a new list replaces the details instead of appending to them.
        parent.removeAllViews()
        val inflater = LayoutInflater.from(parent.context)
        items.forEach {
            val holder = onCreateViewHolder(parent, inflater)
            onBindViewHolder(it, holder)
            parent.addView(holder.itemView)
        }
    }

    fun onCreateViewHolder(parent: ViewGroup, inflater: LayoutInflater): ViewHolder {
        val view = inflater.inflate(R.layout.list_item_job_offer_detail, parent, false)
        return ViewHolder(view)
    }

    fun onBindViewHolder(item: JobDetailUI, holder: ViewHolder) {
        holder.name.setText(item.nameStringId)
        holder.value.text = item.valueString
        val context = holder.itemView.context
        val icon = item.icon?.let { IconicsDrawable(context, it) }
            ?: item.iconString?.let { IconicsDrawable(context, it) }
        holder.icon.setImageDrawable(icon)
        holder.icon.visibility = if (icon != null) VISIBLE else GONE
        holder.highlyRated.visibility = if (item.highlyRated) VISIBLE else GONE
    }
}
