/*
 * Lists the display text of each setting in the given set as a plain text row. Because the
 * constructor takes an EnumSet, rows follow the enum's declaration order. Every setting is marked
 * as viewed as soon as the adapter is built, before any row is shown.
 */
package com.ralvirex.driverapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.FeatureController;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class SettingsListAdapter extends RecyclerView.Adapter<SettingsListAdapter.BasicTextContainer> {



    /**
     * String resource ids, one per setting; onBindViewHolder passes them to setText as resource
     * ids, not as numbers to print.
     */
    List<Integer> data;
    public SettingsListAdapter(EnumSet<FeatureController.Settings> settings){
        data = new ArrayList<>();
        for(FeatureController.Settings set : settings){
            data.add(set.getDisplayResId());
            set.saveFeatureViewedSetting();
        }
    }

    @Override
    public BasicTextContainer onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inf = LayoutInflater.from(viewGroup.getContext());
        return new BasicTextContainer(inf.inflate(R.layout.list_item_text_basic, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(BasicTextContainer basicTextContainer, int position) {
        basicTextContainer.entry.setText(data.get(position));
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public static class BasicTextContainer extends RecyclerView.ViewHolder{
        TextView entry;
        public BasicTextContainer(View itemView) {
            super(itemView);
            entry = itemView.findViewById(R.id.entry);
        }
    }
}
