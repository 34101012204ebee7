/*
 * Shows a swipeable list of active bid jobs, each drawn as an address card with its vias.
 * submitList sends cloned jobs to an AsyncListDiffer, and binding and item count both read the
 * differ's current list. Swipes, long presses and taps on a row go to an optional
 * ActiveBidClickListeners, which decides whether a booking may be bid on.
 */
package com.ralvirex.driverapp.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.view.AddressCardBuilder
import com.ralvirex.driverapp.view.SwipeLayout

class ActiveBidJobAdapter(
        private val listeners: ActiveBidClickListeners?
) : RecyclerView.Adapter<ActiveBidJobAdapter.JobViewHolder>() {

    private val differCallback = JobDifCallBack()
    /**
     * The differ diffs each newly submitted list against its previous one off the main thread,
     * then replaces currentList and sends the item updates to this adapter.
     */
    private val differ = AsyncListDiffer(this, differCallback)
    class JobViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var contentHolder = view.findViewById(R.id.content_holder) as View
        var contentLayout = contentHolder.findViewById(R.id.content_layout) as View
        var swiper = view.findViewById(R.id.swipe) as SwipeLayout
        var root = view.findViewById(R.id.root) as View

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobViewHolder {
        return JobViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_active_bid, parent, false))
    }

    fun submitList(list: List<Job>) {
        // Each job passes through clone() before the list reaches the differ.
        differ.submitList(list.map { job -> job.clone() })
    }

    override fun onBindViewHolder(holder: JobViewHolder, position: Int) {
        // Positions index the differ's current list, the same list whose size getItemCount
        // returns.
        val job = differ.currentList[position]
        val addressCardBuilder = AddressCardBuilder(holder.root)
        addressCardBuilder
                .setJob(job)
                .showVias(true)
                .build()

        // Stores the bound job on the row view, so code holding only the view can recover the job.
        holder.contentHolder.tag = job

        // A swipe bids only when a listener exists and canBid accepts this bookingID; otherwise a
        // "can't bid" toast is shown. Either way the row is closed again.
        holder.swiper.setOnActionsListener {
            if (listeners != null && listeners.canBid(job.bookingID)) {
                listeners.biddingSwiped(job, it)
            } else {
                Toast.makeText(holder.swiper.context, R.string.cant_bid, Toast.LENGTH_SHORT).show()
            }
            holder.swiper.close()
        }

        // Returning false leaves the long press unconsumed, so Android may also deliver the normal
        // click below when the finger lifts.
        holder.contentLayout.setOnLongClickListener {
            listeners?.bid(job)
            return@setOnLongClickListener false
        }

        // Tapping a closed row wobbles it as a hint that it can be swiped; tapping an open row
        // closes it.
        holder.contentLayout.setOnClickListener {
            if (holder.swiper.isClosed()) {
                holder.swiper.wobble()
            } else {
                holder.swiper.close()
            }
        }


    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    interface ActiveBidClickListeners {
        fun biddingSwiped(job: Job, directionRevealed: Int)
        fun canBid(bookingId: Long): Boolean
        fun bid(job: Job)
    }

    /**
     * Rows are matched by bookingID. Only the fields compared below decide whether a matched row
     * is rebound. For example, a new cost on the same booking rebinds it, while a change to a
     * passenger that keeps the passenger count the same does not.
     */
    class JobDifCallBack : DiffUtil.ItemCallback<Job>() {

        override fun areItemsTheSame(oldItem: Job, newItem: Job): Boolean {
            return oldItem.bookingID == newItem.bookingID
        }

        override fun areContentsTheSame(oldBooking: Job, newBooking: Job): Boolean {
            return oldBooking.othersHaveBid == newBooking.othersHaveBid &&
                    oldBooking.cost == newBooking.cost &&
                    oldBooking.getPassengersNotNull().size == newBooking.getPassengersNotNull().size &&
                    oldBooking.scheduledPickupDate == newBooking.scheduledPickupDate &&
                    oldBooking.stages == newBooking.stages &&
                    oldBooking.hasIncentive == newBooking.hasIncentive &&
                    oldBooking.isCurrentBid == newBooking.isCurrentBid &&
                    oldBooking.isPassengerReliability() == newBooking.isPassengerReliability()
        }
    }
}
