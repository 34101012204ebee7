/*
 * Lists address suggestions as rows, each with an icon, an optional title and an address, and
 * passes a tapped suggestion to an OnEntrySelected listener. setData replaces the whole list and
 * records whether the entries are recent ones, which switches the icon and adds a trailing
 * ellipsis to each address.
 */
package com.ralvirex.driverapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.AddressSuggestion;

import java.util.ArrayList;
import java.util.List;

public class DestinationModeRecyclerViewAdapter extends RecyclerView.Adapter<DestinationModeRecyclerViewAdapter.SearchEntryViewHolder> {
    /**
     * Owned by the adapter; setData copies entries into it rather than keeping the caller's list.
     */
    private ArrayList<AddressSuggestion> mSearchSuggestions = new ArrayList<>();
    private OnEntrySelected listener;
    private boolean isRecent;

    public DestinationModeRecyclerViewAdapter(OnEntrySelected listener) {
        this.listener = listener;
    }

    @Override
    public SearchEntryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SearchEntryViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.destination_mode_entry, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(SearchEntryViewHolder holder, int position) {
        holder.setData(isRecent, mSearchSuggestions.get(position));
    }

    @Override
    public int getItemCount() {
        return mSearchSuggestions.size();
    }

    /**
     * A null list clears the rows; the isRecent flag applies to every row.
     */
    public void setData(boolean isRecent, List<AddressSuggestion> items) {
        this.isRecent = isRecent;
        mSearchSuggestions.clear();
        if (items != null) {
            mSearchSuggestions.addAll(items);
        }
        notifyDataSetChanged();
    }

    public static class SearchEntryViewHolder extends RecyclerView.ViewHolder {
        OnEntrySelected listener;
        AddressSuggestion data;
        private TextView title;
        private TextView address;
        private ImageView icon;
        private View rootView;

        SearchEntryViewHolder(View view, OnEntrySelected listener) {
            super(view);
            this.rootView = view;
            title = view.findViewById(R.id.title);
            address = view.findViewById(R.id.address);
            icon = view.findViewById(R.id.icon);
            this.listener = listener;
        }

        /**
         * The click handler reads the holder's current data field when tapped, so it reports the
         * suggestion bound most recently.
         */
        public void setData(boolean isRecent, AddressSuggestion data) {
            this.data = data;
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (SearchEntryViewHolder.this.data != null) {
                        listener.onSelected(SearchEntryViewHolder.this.data);
                    }
                }
            });

            icon.setImageResource(isRecent ? R.drawable.ic_recent : R.drawable.ic_poi);

            // A body with a comma is split at its first comma: the text before it is the title and
            // the trimmed rest is the address, so "Alpha, Beta" gives title "Alpha" and address
            // "Beta", or "Beta…" for recent entries.
            if (data.getBody() != null && !data.getBody().isEmpty() && data.getBody().contains(",")) {
                int index = data.getBody().indexOf(",");
                title.setText(data.getBody().substring(0, index));
                title.setVisibility(View.VISIBLE);
                address.setText(String.format(isRecent ? "%s…" : "%s", data.getBody().substring(index + 1).trim()));
            } else {
                // Without a comma, the whole body becomes the address and the title is hidden.
                address.setText(String.format(isRecent ? "%s…" : "%s", data.getBody()));
                title.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Callback that receives the suggestion of a tapped row.
     */
    public interface OnEntrySelected {
        void onSelected(AddressSuggestion suggestion);
    }
}
