package com.ralvirex.driverapp.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.ZonesController;
import com.ralvirex.driverapp.data.TimedRalvirexZone;
import com.ralvirex.driverservice.RalvirexZone;

import java.util.ArrayList;

/**
 * RecyclerView Adapter implementation for the zones selection screen during prebooking filters setting.
 * User must be able to select one or multiple accepted zones.
 *
 */
public class ZonesMultiSelectAdapter extends RecyclerView.Adapter<ZonesMultiSelectAdapter.ZoneViewHolder> {
    /**
     * Zone IDs currently selected. Both setSelectedZones and row clicks write here, and
     * getSelectedZones hands out this same list.
     */
    ArrayList<Short> selectedData = new ArrayList<>();
    ArrayList<TimedRalvirexZone> zones;
    ItemSelectedListener listener;
    Context context;

    /**
     * Creates new instance of the zones adapter.
     *
     * @param context  Current context for layouts, colors and string resources
     * @param listener Handles callback for zone selection/deselection.
     */
    public ZonesMultiSelectAdapter(Context context, ItemSelectedListener listener) {
        this.context = context;
        this.listener = listener;
        // Copies the controller's zones once, so later controller changes do not reach this list
        // until a new adapter is made.
        zones = new ArrayList<>(ZonesController.getZones());
    }

    @Override
    public ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        CardView parentView = (CardView) LayoutInflater.from(context)
                .inflate(R.layout.list_item_multi_select_zone, parent, false);
        return new ZoneViewHolder(parentView);
    }

    @Override
    public void onBindViewHolder(ZoneViewHolder holder, int position) {
        RalvirexZone zone = zones.get(position).getZone();
        holder.setZoneNumber(zone.ZoneId, zone.Name);
    }

    @Override
    public int getItemCount() {
        return null != zones ? zones.size() : 0;
    }

    /**
     * Sets selected zones (if any).
     *
     * @param zones List of IDs of selected zones
     */
    public void setSelectedZones(ArrayList<Short> zones) {
        if (null != zones) {
            // Cloned so the caller's list and this selection change independently. A null argument
            // leaves the current selection and rows untouched.
            selectedData = (ArrayList<Short>) zones.clone();
            notifyDataSetChanged();
        }
    }

    /**
     * Returns list of currently selected zones.
     *
     * @return list of short IDs of selected zones.
     */
    public ArrayList<Short> getSelectedZones() {
        // Returns the live list, not a copy. Edits made by the caller change what the rows show on
        // their next bind.
        return selectedData;
    }

    /**
     * Empties selected zones list and updates UI accordingly.
     */
    public void clearSelectedZones() {
        selectedData.clear();
        this.notifyDataSetChanged();
    }

    /**
     * View holder implementation for a zone.
     * <p>
     * onClick handler is assigned to parent which also provides custom backgrounds upon selection.
     */
    public class ZoneViewHolder extends RecyclerView.ViewHolder {
        CardView parent;
        private final TextView zone;
        private final TextView selected;
        private boolean isSelected;
        /**
         * Zero until setZoneNumber runs on bind.
         */
        private short zoneNumber;

        public ZoneViewHolder(CardView parent) {
            super(parent);
            this.parent = parent;
            zone = parent.findViewById(R.id.zone_name);
            selected = parent.findViewById(R.id.select_state);
            // The selection list is updated before the listener runs. A listener that reads
            // getSelectedZones therefore already sees this click.
            parent.setOnClickListener(view -> {
                isSelected = !isSelected;
                handleSelection(false);
                if (null != listener) {
                    listener.onZoneSelected(zoneNumber, isSelected);
                }
            });
        }

        /**
         * Updates UI whenever user selects/deselects a zone from a list.
         * <p>
         * Called when the view is bound and when user selects/deselects the zone.
         *
         * @param isBind flag to fetch selection state
         */
        private void handleSelection(boolean isBind) {
            // Holders are recycled across zones, so on bind the flag is reloaded from
            // selectedData. Otherwise the previous zone's state would carry over.
            if (isBind) {
                isSelected = selectedData.contains(zoneNumber);
            }
            if (isSelected) {
                parent.setCardBackgroundColor(ContextCompat.getColor(context, R.color.prebooking_filter_zone));
                zone.setTextColor(Color.WHITE);
                selected.setText(R.string.selected_uppercase);
                // Skips IDs already present, so the list never holds duplicates.
                if (!selectedData.contains(zoneNumber)) {
                    selectedData.add(zoneNumber);
                }
            } else {
                parent.setCardBackgroundColor(ContextCompat.getColor(context, R.color.new_navy));
                zone.setTextColor(ContextCompat.getColor(context, R.color.dark_gray));
                selected.setText(R.string.select_uppercase);
                if (!selectedData.isEmpty()) {
                    // Boxing is required here. A plain short widens to int and would call
                    // remove(int), which removes by position instead of by zone ID.
                    selectedData.remove(Short.valueOf(zoneNumber));
                }
            }
        }

        /**
         * Sets current zone for the row.
         *
         * @param zoneNumber Short ID of the zone
         * @param zoneName   Name of the zone
         */
        public void setZoneNumber(short zoneNumber, String zoneName) {
            // Must be set before handleSelection(true), which looks this ID up in selectedData.
            this.zoneNumber = zoneNumber;
            zone.setText(zoneName);
            handleSelection(true);
        }
    }

    /**
     * Pseudo-listener for the zone selection/deselection.
     */
    public interface ItemSelectedListener {
        /**
         * Invoked every time a zone is clicked.
         *
         * @param zoneNumber ID of the zone
         * @param isSelected flag indicating if zone is selected/deselected
         */
        void onZoneSelected(short zoneNumber, boolean isSelected);
    }
}
