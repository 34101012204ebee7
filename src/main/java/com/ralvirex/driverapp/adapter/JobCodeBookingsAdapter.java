/*
 * Shows a given list of Jobs as booking cards. It reuses BookingListAdapter's binding for the
 * shared card fields and adds a tap handler that asks the ExpandToJobDetail callback to open the
 * tapped job.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job;
import com.ralvirex.driverapp.interfaces.ExpandToJobDetail;

import java.util.ArrayList;

public class JobCodeBookingsAdapter extends BookingListAdapter
{
    private final ExpandToJobDetail fragment;

    public JobCodeBookingsAdapter(Context context, ExpandToJobDetail fragment, ArrayList<Job> data) {
        super(context);
        this.fragment = fragment;
        // The jobs are handed to the inherited setData at construction; nothing else in this class
        // changes them.
        this.setData(data);
    }

    @Override
    public BookingViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new BookingViewHolder(LayoutInflater.from(this.mContext).inflate(R.layout.job_code_booking_preview_card, parent, false));
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position)
    {
        // The parent binds the shared card content first; this method only adds the click
        // behaviour on top.
        super.onBindViewHolder(viewHolder, position);
        // The job is captured at bind time, and the listener is set again on every bind, so a
        // recycled card always opens the job it currently shows.
        final Job job = mData.get(position);
        JobCodeBookingsAdapter.BookingViewHolder holder = (JobCodeBookingsAdapter.BookingViewHolder) viewHolder;

        holder.clickLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                JobCodeBookingsAdapter.this.fragment.openExpandedView(job);
            }
        });
    }
}
