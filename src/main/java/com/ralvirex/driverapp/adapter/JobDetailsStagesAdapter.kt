/*
 * Builds a job's list of stops directly inside a LinearLayout, without RecyclerView. buildLayout
 * clears the container, inflates one list_item_job_offer_stage row for each JobDetailStagesUI,
 * binds it and appends it in list order. onBindViewHolder fills in the address and ETA, then uses
 * the stage type to pick which icon shows and which of the via, pickup and viaBuffer views are
 * visible. A list with exactly one entry gets a fixed look instead. Every row is freshly inflated,
 * so any view a branch leaves untouched keeps its layout default.
 */
package com.ralvirex.driverapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ralvirex.driverapp.R

class JobDetailsStagesAdapter {
    enum class StageType {
        PICK_UP,
        VIA,
        DROP_OFF,
    }

    inner class ViewHolder(val itemView: View) {
        var address: TextView = itemView.findViewById(R.id.list_item_job_offer_stage_address)
        var eta: TextView = itemView.findViewById(R.id.list_item_job_offer_stage_eta)
        var icon: ImageView = itemView.findViewById(R.id.list_item_job_offer_stage_icon)
        var dropOff: ImageView = itemView.findViewById(R.id.list_item_job_offer_stage_icon_drop_off)
        var via: View = itemView.findViewById(R.id.list_item_job_offer_stage_via)
        var pickup: View = itemView.findViewById(R.id.list_item_job_offer_stage_pickup)
        var viaBuffer: View = itemView.findViewById(R.id.list_item_job_offer_stage_via_buffer)
    }

    data class JobDetailStagesUI(
        var address: String,
        var eta: String,
        var stage: StageType,
    )

    fun buildLayout(parent: LinearLayout, items: List<JobDetailStagesUI>) {
        parent.removeAllViews()
        /**
         * This depends on the count alone, so a single DROP_OFF item still gets the pick-up icon.
         */
        val isSingleStageAddress = items.size == 1
        val inflater = LayoutInflater.from(parent.context)
        /**
         * All holders are created first, then each is bound and added, so rows appear in the same
         * order as the items.
         */
        items.map {
            it to onCreateViewHolder(parent, inflater)
        }.forEach {
            onBindViewHolder(it.first, isSingleStageAddress, it.second)
            parent.addView(it.second.itemView)
        }
    }

    fun onCreateViewHolder(parent: ViewGroup, inflater: LayoutInflater): ViewHolder {
        val view = inflater.inflate(R.layout.list_item_job_offer_stage, parent, false)
        return ViewHolder(view)
    }

    fun onBindViewHolder(item: JobDetailStagesUI, hasOneStage: Boolean, holder: ViewHolder) {
        holder.address.text = item.address
        holder.eta.text = item.eta
        // The single-stage branch leaves the ETA view's visibility as inflated, even when the ETA
        // text is empty.
        if (hasOneStage) {
            holder.icon.visibility = VISIBLE
            holder.dropOff.visibility = GONE
            holder.via.visibility = GONE
            holder.pickup.visibility = GONE
            holder.viaBuffer.visibility = GONE
            holder.icon.setImageResource(R.drawable.job_offer_pick_up)
        } else {
            when (item.stage) {
                StageType.PICK_UP -> {
                    // The ETA is hidden when its string is empty: "" hides it and "5 min" shows
                    // it.
                    holder.eta.visibility = if (item.eta.isNotEmpty()) View.VISIBLE else View.GONE
                    holder.icon.visibility = VISIBLE
                    holder.dropOff.visibility = GONE
                    holder.via.visibility = VISIBLE
                    holder.viaBuffer.visibility = View.GONE
                    holder.pickup.visibility = VISIBLE
                    holder.icon.setImageResource(R.drawable.job_offer_pick_up)
                }
                StageType.VIA -> {
                    // Via stops never show an ETA, and they are the only stage that shows
                    // viaBuffer.
                    holder.eta.visibility = View.GONE
                    holder.icon.visibility = VISIBLE
                    holder.via.visibility = VISIBLE
                    holder.viaBuffer.visibility = View.VISIBLE
                    holder.pickup.visibility = View.VISIBLE
                    holder.dropOff.visibility = GONE
                    holder.icon.setImageResource(R.drawable.ic_circle)
                }
                StageType.DROP_OFF -> {
                    holder.eta.visibility = if (item.eta.isNotEmpty()) View.VISIBLE else View.GONE
                    // A drop-off row uses its own image view and hides the shared icon along with
                    // the via, pickup and viaBuffer views.
                    holder.dropOff.visibility = VISIBLE
                    holder.icon.visibility = GONE
                    holder.via.visibility = GONE
                    holder.viaBuffer.visibility = View.GONE
                    holder.pickup.visibility = GONE
                    holder.dropOff.setImageResource(R.drawable.job_offer_drop_off)
                }
            }
        }
    }
}
