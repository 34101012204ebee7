/*
 * Spinner adapter for job types built from three parallel arrays: types gives each label, icons
 * gives the text of a legend dot, and colors gives that dot's colour. The labels at positions 1
 * and 2 are format strings filled with Configuration.advancedBookingTime1 and
 * advancedBookingTime2; every other label is shown as given. getView and getDropDownView apply the
 * same mapping but inflate different layouts.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.Configuration;

public class JobTypeSpinnerAdapter extends BaseAdapter
{
    private final Context context;
    private final int[] colors;
    private final String[] icons;
    private final String[] types;
    private final LayoutInflater inflater;

    /**
     * icons and colors must be at least as long as types, because getCount uses types.length and
     * both views index all three arrays by the same position.
     */
    public JobTypeSpinnerAdapter(Context context, int[] colors, String[] icons, String[] types)
    {
        this.context = context;
        this.colors = colors;
        this.icons = icons;
        this.types = types;
        this.inflater = LayoutInflater.from(context);
    }

    public int getCount()
    {
        return types.length;
    }

    /**
     * No item objects are exposed; callers must work from the selected position, since getItemId
     * also returns 0 for every row.
     */
    public Object getItem(int i)
    {
        return null;
    }

    public long getItemId(int i)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new view is inflated on every call and convertView is not reused.
        View view = inflater.inflate(R.layout.job_types_spinner_item, null);
        TextView text1 = view.findViewById(R.id.text1);
        if(position == 0)
        {
            text1.setText(types[position]);
        }
        else if(position == 1)
        {
            // String.format fills the label with the current advance booking time, read each time
            // the view is built, so a change to Configuration shows on the next redraw.
            text1.setText(String.format(types[position], Configuration.advancedBookingTime1));
        }
        else if(position == 2)
        {
            text1.setText(String.format(types[position], Configuration.advancedBookingTime2));
        }
        else
        {
            text1.setText(types[position]);
        }

        TextView legendDot = view.findViewById(R.id.legend_dot);
        legendDot.setText(icons[position]);
        legendDot.setTextColor(colors[position]);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        // Uses the same label, icon and colour mapping as getView but with the dropdown layout, so
        // the two methods must be changed together.
        View view = inflater.inflate(R.layout.job_types_spinner_dropdown, null);
        TextView text1 = view.findViewById(R.id.text1);
        if(position == 0)
        {
            text1.setText(types[position]);
        }
        else if(position == 1)
        {
            text1.setText(String.format(types[position], Configuration.advancedBookingTime1));
        }
        else if(position == 2)
        {
            text1.setText(String.format(types[position], Configuration.advancedBookingTime2));
        }
        else
        {
            text1.setText(types[position]);
        }

        // The legend dot is text, so its symbol comes from icons and its colour from colors at the
        // same position.
        TextView legendDot = view.findViewById(R.id.legend_dot);
        legendDot.setText(icons[position]);
        legendDot.setTextColor(colors[position]);
        return view;
    }
}
