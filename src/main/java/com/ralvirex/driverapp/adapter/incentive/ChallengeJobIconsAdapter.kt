/*
 * Lists challenge job icons, one image per path string, and provides a decoration that makes the
 * icons overlap. The decorator pulls every item after the first to the left by a fixed number of
 * pixels.
 */
package com.ralvirex.driverapp.adapter.incentive

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.util.loadImage

class ChallengeJobIconsAdapter : RecyclerView.Adapter<ChallengeJobIconsAdapter.ViewHolder>() {

    var items: List<String> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_job_challenge_image, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Each string is passed to loadImage as the image source.
        holder.image.loadImage(items[position])
    }

    override fun getItemCount(): Int {
        return items.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.challenge_image)
    }

    class ItemDecorator(private val space: Int) : RecyclerView.ItemDecoration() {

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            // Position 0 keeps its place, and so does -1, which getChildAdapterPosition returns
            // for a view no longer in the adapter.
            if (position <= 0) return
            // A negative left offset shifts the item over its neighbour. With a space of 8, the
            // second icon starts 8 pixels inside the first.
            outRect.set(-space, 0, 0, 0)
        }
    }
}
