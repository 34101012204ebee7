/*
 * Lists name/value pairs from JobDataItem objects, one row each. The name is always shown, and the
 * value view is hidden when the value is null or empty.
 */
package com.ralvirex.driverapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.JobDataItem;

import java.util.List;

public class JobDataAdapter extends RecyclerView.Adapter {

    private List<JobDataItem> mItems;

    /**
     * Keeps the given list itself, and there is no setter; a caller that changes that list must
     * notify the adapter.
     */
    public JobDataAdapter(List<JobDataItem> items){
        mItems = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the child layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_job_data, parent, false);
        return new JobDataViewHolder(view);
    }

    @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        JobDataViewHolder jobDataViewHolder = (JobDataViewHolder) holder;
        jobDataViewHolder.mName.setText(mItems.get(position).getName());

        // Both branches set visibility because holders are recycled: without the VISIBLE reset, a
        // row that once had an empty value would stay hidden after being rebound to an item with a
        // value.
        if(mItems.get(position).getValue() == null || mItems.get(position).getValue().equals("")){
            jobDataViewHolder.mValue.setVisibility(View.GONE);
        }else {
            jobDataViewHolder.mValue.setText(mItems.get(position).getValue());
            jobDataViewHolder.mValue.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /**
     * Caches the name and value TextViews looked up once from list_item_job_data.
     */
    private class JobDataViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public TextView mValue;

        public JobDataViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.tvJobDataItemName);
            mValue = itemView.findViewById(R.id.tvJobDataItemValue);
        }
    }
}
