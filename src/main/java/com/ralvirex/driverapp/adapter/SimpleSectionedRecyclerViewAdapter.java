/*
 * Shows a base RecyclerView adapter's rows with header rows inserted, and translates between list
 * positions and base positions. setSections sorts the sections and gives each a sectionedPosition.
 * isSectionHeaderPosition and sectionedPositionToPosition use that position to tell headers from
 * rows and to map a row back to the base adapter. View types, creation and binding all go through
 * this mapping: headers are filled here and rows are handed to the base adapter.
 */
package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Wraps a list adapter and puts a header row (the section layout, its title in the text view) before
 * the item at each section's first position. Rows keep the base adapter's view types; headers use
 * SECTION_TYPE.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SimpleSectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Header view type. getItemViewType adds one to each base type and onCreateViewHolder
    // subtracts it again, so a base type of 0 becomes 1 and does not clash with this.
    private static final int SECTION_TYPE = 0;

    private final LayoutInflater mLayoutInflater;
    private final int mSectionResourceId;
    private final int mTextResourceId;
    private final RecyclerView.Adapter mBaseAdapter;
    private Section[] mSections = new Section[0];

    public SimpleSectionedRecyclerViewAdapter(Context context, int sectionResourceId, int textResourceId,
                                              RecyclerView.Adapter baseAdapter) {
        mLayoutInflater = LayoutInflater.from(context);
        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        // Ranged notices are widened to a full refresh because inserting or removing base rows
        // moves every later header and row, and the ranges given here are base positions, not list
        // positions.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyDataSetChanged();
            }
        });
    }

    public static class Section {
        /**
         * Base adapter position that the header is placed before. sectionedPosition is the
         * header's own list position and is set only by setSections.
         */
        int firstPosition;
        int sectionedPosition;
        CharSequence title;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public CharSequence getTitle() {
            return title;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionViewHolder(View view, int textResourceId) {
            super(view);
            title = view.findViewById(textResourceId);
        }
    }

    /** Sections are ordered by first position; each one shifts the rows after it down by one. */
    public void setSections(Section[] sections) {
        // The array is copied so the caller's order is left alone, but the Section objects are
        // shared and their sectionedPosition is written.
        Section[] sorted = sections.clone();
        Arrays.sort(sorted, new Comparator<Section>() {
            @Override
            public int compare(Section a, Section b) {
                return Integer.compare(a.firstPosition, b.firstPosition);
            }
        });
        for (int i = 0; i < sorted.length; i++) {
            // Each earlier header pushes this one down a slot. Sections at base positions 0 and 3
            // get list positions 0 and 4, which leaves rows 1 to 3 for base 0 to 2 and row 5 for
            // base 3.
            sorted[i].sectionedPosition = sorted[i].firstPosition + i;
        }
        mSections = sorted;
        notifyDataSetChanged();
    }

    public boolean isSectionHeaderPosition(int position) {
        for (Section section : mSections) {
            if (section.sectionedPosition == position) return true;
        }
        return false;
    }

    /** The base adapter's position for a row, or NO_POSITION for a header. */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) return RecyclerView.NO_POSITION;
        int offset = 0;
        // Counts the headers at or above the position, and the break relies on the sorted order.
        // With headers at 0 and 4, list position 5 passes both, so the offset is -2 and the base
        // position is 3.
        for (Section section : mSections) {
            if (section.sectionedPosition > sectionedPosition) break;
            offset--;
        }
        return sectionedPosition + offset;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == SECTION_TYPE) {
            View view = mLayoutInflater.inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        }
        return mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (isSectionHeaderPosition(position)) {
            for (Section section : mSections) {
                if (section.sectionedPosition == position) {
                    ((SectionViewHolder) holder).title.setText(section.title);
                }
            }
        } else {
            // The base adapter created this holder for the row's shifted type, so the base adapter
            // binds it at the mapped position.
            mBaseAdapter.onBindViewHolder(holder, sectionedPositionToPosition(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeaderPosition(position)
                ? SECTION_TYPE
                : mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
    }

    @Override
    public int getItemCount() {
        return mBaseAdapter.getItemCount() + mSections.length;
    }
}
