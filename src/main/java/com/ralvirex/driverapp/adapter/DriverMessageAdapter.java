/*
 * Shows driver messages as single text rows, with each "{0}" in a message replaced by three
 * underscores as a blank.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverservice.RalvirexDriverMessage;

public class DriverMessageAdapter extends ArrayAdapter<RalvirexDriverMessage> {

    /**
     * The resource ids go to ArrayAdapter, but getView inflates its own row layout.
     */
    public DriverMessageAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        //The row's tag holds its message TextView so reused rows skip findViewById().
        if (convertView == null) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_driver_message, parent, false);
            v.setTag(v.findViewById(R.id.tvDriverMessage));
        }

        ((TextView) v.getTag()).setText(getItem(position).Message.replace("{0}", "___"));

        return v;
    }
}
