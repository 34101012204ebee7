/*
 * Shows a fixed list of option strings as rows and keeps track of at most one highlighted row. A
 * tap on a row does not highlight it: the holder reports the row's position and text to the
 * handler, and the row only changes look once the caller passes that position back to setSelected.
 * setSelected clears the old entry's flag, sets the new one, and asks only those two rows to
 * rebind, so onBindViewHolder can copy each entry's flag onto its view.
 */
package com.ralvirex.driverapp.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;

public class AutoApproveOptionsAdapter extends RecyclerView.Adapter<AutoApproveOptionsAdapter.AutoApproveOptionsHolder> {

    private Entry[] entries;
    /**
     * Index of the highlighted entry, or -1 when none is highlighted; setSelected writes it and
     * getSelected reads it.
     */
    private short lastSelected = -1;
    private SelectedAutoApproveOptionHandler handler;

    /**
     * Each option string gets its own Entry, in array order, so adapter positions match the
     * array's indexes; every entry starts unselected.
     */
    public AutoApproveOptionsAdapter(String[] optionArray, SelectedAutoApproveOptionHandler handler) {
        entries = new Entry[optionArray.length];
        for (short i = 0; i < optionArray.length; i++) {
            entries[i] = new Entry(optionArray[i]);
        }
        this.handler = handler;
    }

    @Override
    public AutoApproveOptionsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_auto_approve_question, parent, false);
        // Every holder gets the same handler, so a click on any row goes to one listener.
        return new AutoApproveOptionsHolder(view, handler);
    }

    @Override
    public void onBindViewHolder(AutoApproveOptionsHolder holder, int position) {
        holder.setOption(entries[position].option);
        holder.setSelected(entries[position].isSelected);
    }

    /**
     * Passing -1 clears the highlight without choosing a new row. For example, with entry 2
     * highlighted, setSelected(0) clears entry 2 and rebinds it, marks entry 0 and rebinds it,
     * then stores 0.
     */
    public void setSelected(short optionNum) {
        if (lastSelected > -1) {
            entries[lastSelected].isSelected = false;
            notifyItemChanged(lastSelected);
        }

        if (optionNum > -1) {
            entries[optionNum].isSelected = true;
            notifyItemChanged(optionNum);
        }
        lastSelected = optionNum;
    }

    public short getSelected() {
        return lastSelected;
    }

    @Override
    public int getItemCount() {
        return entries != null ?  entries.length : 0;
    }

    public interface SelectedAutoApproveOptionHandler {
        void onEntrySelected(short optionNum, String optionText);
    }

    private class Entry {
        String option;
        boolean isSelected;

        public Entry(String s) {
            option = s;
        }
    }

    public static class AutoApproveOptionsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View rootView;
        private TextView option;
        SelectedAutoApproveOptionHandler handler;

        public AutoApproveOptionsHolder(View itemView, SelectedAutoApproveOptionHandler handler) {
            super(itemView);
            rootView = itemView;
            rootView.setOnClickListener(this);
            option = itemView.findViewById(R.id.option_text);
            this.handler = handler;
        }

        public void setOption(String s) {
            option.setText(s);
        }

        @Override
        public void onClick(View v) {
            // Sends the row's current adapter position, narrowed to short, along with the text
            // already shown in the row.
            handler.onEntrySelected((short) getAdapterPosition(), option.getText().toString());
        }

        public void setSelected(boolean isSelected) {
            // Sets the view's selected state, which state-based drawables and colours in the row
            // layout can react to.
            rootView.setSelected(isSelected);
        }
    }


}
