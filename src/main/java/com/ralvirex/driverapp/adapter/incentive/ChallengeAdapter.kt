/*
 * Shows challenges as cards with a title, an optional image and a status line chosen from frozen,
 * not started or in progress. An empty list still yields one row whose card is hidden, so the
 * adapter never reports zero items. Each card's tag holds the challenge id, which the click
 * callback receives. Assigning items does not refresh rows by itself.
 */
package com.ralvirex.driverapp.adapter.incentive

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.util.loadImage
import com.ralvirex.driverapp.view.IncentiveProgressView

class ChallengeAdapter(private val listeners: (Int) -> Unit = {}) : RecyclerView.Adapter<ChallengeAdapter.ViewHolder>() {

    var items: List<IncentiveController.Challenge> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_challenge, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // With no items, the single placeholder row from getItemCount hides its card and binds
        // nothing else.
        holder.contentCard.visibility = if (items.isNotEmpty()) View.VISIBLE else View.GONE
        if (items.isEmpty()) return
        val challenge = items[position]
        holder.title.text = challenge.name
        // Holders are recycled, so the image visibility is set on both branches rather than left
        // from an earlier row.
        if (challenge.fullImagePath.isNullOrEmpty()) {
            holder.image.visibility = View.GONE
        } else {
            holder.image.visibility = View.VISIBLE
            holder.image.loadImage(challenge.fullImagePath)
        }
        holder.contentCard.tag = challenge.id
        // The id is read from the tag at click time, so the callback gets the id of the challenge
        // last bound to this card.
        holder.contentCard.setOnClickListener {
            listeners(it.tag as Int)
        }
        when {
            //Freeze takes priority
            challenge.frozen -> {
                holder.progressView.visibility = View.GONE
                holder.startText.text = holder.startText.context.getString(R.string.frozen_challenge)
                holder.endText.text = ""
            }
            //New challenge, not started
            challenge.progress == 0 -> {
                holder.progressView.visibility = View.GONE
                // The not-started text is formatted with the total, so a total of 10 puts 10 into
                // the string.
                holder.startText.text = holder.startText.context.getString(R.string.challenge_not_started, challenge.total)
                holder.endText.text = ""
            }
            else -> {
                holder.progressView.visibility = View.VISIBLE
                holder.progressView.setProgress(challenge.progress, challenge.total)
                holder.progressView.setColour()
                holder.startText.text = holder.startText.context.getString(R.string.challenge_progress)
                // For progress 3 of total 10, the bar is set to 3 of 10 and the end text reads
                // "3/10".
                holder.endText.text = "${challenge.progress}/${challenge.total}"
            }
        }
        // The frozen views are set on every bind, so a recycled holder does not keep them from an
        // earlier frozen challenge.
        holder.frozenHolder.visibility = if (challenge.frozen) View.VISIBLE else View.GONE
        holder.frozenWarning.visibility = if (challenge.frozen) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        // Returns 1 for an empty list so that the placeholder row is bound.
        return if (items.isEmpty()) 1 else items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val contentCard: View = view.findViewById(R.id.content_card)
        val title: TextView = view.findViewById(R.id.title)
        val startText: TextView = view.findViewById(R.id.start_text)
        val endText: TextView = view.findViewById(R.id.end_text)
        val image: ImageView = view.findViewById(R.id.image)
        val progressView: IncentiveProgressView = view.findViewById(R.id.progress_view)
        val frozenHolder: View = view.findViewById(R.id.frozen_holder)
        val frozenWarning: View = view.findViewById(R.id.frozen_warning)
    }
}
