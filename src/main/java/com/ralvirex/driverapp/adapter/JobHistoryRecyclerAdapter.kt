/*
 * Binds a list of jobs into rows that each show an address card and, above it, a date header only
 * when the job's pickup day differs from the previous row's. Setting data replaces the whole list
 * and redraws every row. Each bind reads the row's job and its neighbour at position - 1, so a
 * header marks each run of consecutive same-day jobs, and the list's order decides the grouping.
 * Taps on a row's content area go to the listener with the job at the holder's current position.
 */
package com.ralvirex.driverapp.adapter

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.view.AddressCardBuilder
import java.text.DateFormat
import java.util.Calendar

class JobHistoryRecyclerAdapter(private val listener: JobHistoryListeners) : RecyclerView.Adapter<JobHistoryRecyclerAdapter.JobHistoryViewHolder>() {

    /**
     * Replacing the list triggers a full refresh, since no per-item change is worked out.
     */
    var data: List<Job> = listOf()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JobHistoryViewHolder {
        return JobHistoryViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.list_item_prebooking,
                parent,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: JobHistoryViewHolder, position: Int) {
        val job = data[position]
        AddressCardBuilder(holder.root)
            .setJob(job)
            .showStatus(true)
            .showTime(true)
            .showVias(true)
            .build()

        val previousJob = data.getOrNull(position - 1)
        // A copy is taken so that clearing fields leaves the previous job's own calendar
        // unchanged. The first row has no previous job, so it always gets a header if it has a
        // date.
        val previousJobDate = previousJob?.scheduledPickupDate?.clone() as Calendar?
        previousJobDate?.run {  //clear time from previous job date
            clear(Calendar.HOUR)
            clear(Calendar.MINUTE)
            clear(Calendar.SECOND)
            clear(Calendar.MILLISECOND)
        }

        // A job with no scheduled pickup date shows no date header.
        val jobDate = job.scheduledPickupDate ?: run {
            holder.dateGroup.visibility = View.GONE
            return
        }
        //clear time from job date
        val jobDateWithoutTime = jobDate.clone() as Calendar
        jobDateWithoutTime.clear(Calendar.HOUR)
        jobDateWithoutTime.clear(Calendar.MINUTE)
        jobDateWithoutTime.clear(Calendar.SECOND)
        jobDateWithoutTime.clear(Calendar.MILLISECOND)
        //we don't want date grouping if dates are equal
        val shouldShowDate = previousJobDate == null ||
            previousJobDate[Calendar.YEAR] != jobDateWithoutTime[Calendar.YEAR] ||
            previousJobDate[Calendar.DAY_OF_YEAR] != jobDateWithoutTime[Calendar.DAY_OF_YEAR]
        // Only year and day of year are compared, so 23:30 and 08:00 on one day share a header,
        // while 31 Dec and 1 Jan differ by year. When the header is hidden, the text update is
        // skipped.
        holder.dateGroup.visibility = if (shouldShowDate) View.VISIBLE else View.GONE
        if (!shouldShowDate) return
        holder.dateGroup.text = when {
            // Uses the raw pickup time. Subtracting one day turns a pickup tomorrow at 09:00 into
            // today at 09:00, which isToday accepts. Other dates use the device locale's short
            // date format.
            DateUtils.isToday(jobDate.timeInMillis) -> holder.root.context.getText(R.string.today)
            DateUtils.isToday(jobDate.timeInMillis - DateUtils.DAY_IN_MILLIS) -> holder.root.context.getText(R.string.tomorrow)
            else -> DateFormat.getDateInstance(DateFormat.SHORT).format(jobDate.time)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Returns null for a position outside the list, including the -1 that adapterPosition gives
     * when the holder is not bound.
     */
    fun getJobForPosition(position: Int) = data.getOrNull(position)

    inner class JobHistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var root: View = view.findViewById(R.id.root)
        var dateGroup: TextView = view.findViewById(R.id.date_grouping)

        init {
            // The job is looked up at click time, so it matches the row's current position rather
            // than its position when the holder was created.
            view.findViewById<View>(R.id.content_layout).setOnClickListener {
                val job = getJobForPosition(adapterPosition)
                if (job != null) {
                    listener.itemClicked(job, it)
                }
            }
        }
    }

    interface JobHistoryListeners {
        fun itemClicked(job: Job, view: View)
    }
}
