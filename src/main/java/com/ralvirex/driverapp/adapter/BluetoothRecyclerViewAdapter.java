/*
 * Builds one scrolling list from two device lists, paired devices and discovered devices, each
 * under its own section header. Every add, remove or clear goes through notifyChanged. That method
 * rebuilds a map from device address to a readable device-type name, using addresses stored in
 * settings, and then refreshes the whole list. getItemCount, getItemViewType and onBindViewHolder
 * all use the same position arithmetic, so the three must change together. Taps on rows are passed
 * to the BluetoothInterface callbacks: paired device selected, discovered device selected, or
 * remove device.
 */
package com.ralvirex.driverapp.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.controllers.BluetoothController;
import com.ralvirex.driverapp.data.BluetoothDeviceType;
import com.ralvirex.driverapp.interfaces.BluetoothInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class BluetoothRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected final Context mContext;
    /**
     * Maps a device address to the localized name of the device type it is saved as; it is filled
     * only by notifyChanged.
     */
    protected final HashMap<String, String> addressMap;
    private final BluetoothInterface mFragment;
    private final ArrayList<BluetoothDevice> pairedData;
    private final ArrayList<BluetoothDevice> discoveredData;
    private final String PAYPAL_DEVICE_NAME = "paypal";
    @LayoutRes
    protected int deviceLayout = R.layout.bluetooth_device_item;

    public BluetoothRecyclerViewAdapter(Context context, BluetoothInterface fragment) {
        super();
        mContext = context;
        mFragment = fragment;
        pairedData = new ArrayList<>();
        discoveredData = new ArrayList<>();
        addressMap = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPES.SECTION) {
            return new SectionRecyclerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.bluetooth_section_item, parent, false));
        }
        return new DeviceRecyclerViewHolder(LayoutInflater.from(mContext).inflate(deviceLayout, parent, false));
    }

    /**
     * For each BluetoothDeviceType, settings may hold an address under the type's name; each
     * address that is found is mapped to that type's display string. Any later type saved with the
     * same address replaces the earlier mapping. The map is rebuilt before the full refresh so
     * that rebinding rows sees current assignments.
     */
    public void notifyChanged() {
        addressMap.clear();
        for (BluetoothDeviceType type : BluetoothDeviceType.values()) {
            String address = SettingsController.getString(type.name());
            if (address != null) {
                addressMap.put(address, mContext.getString(type.getDeviceTypeName()));
            }
        }

        super.notifyDataSetChanged();
    }

    /**
     * Replaces the paired list; a null collection leaves it empty.
     */
    public void addPairedDevices(Collection<BluetoothDevice> data) {
        pairedData.clear();
        if (data != null) {
            pairedData.addAll(data);
        }

        notifyChanged();
    }

    public void addPairedDevice(BluetoothDevice device) {
        // Duplicates are found through the list's equals check, and only a real insert triggers a
        // refresh.
        if (!pairedData.contains(device)) {
            pairedData.add(device);
            notifyChanged();
        }
    }

    public void addDiscoveredDevices(Collection<BluetoothDevice> data) {
        discoveredData.clear();
        discoveredData.addAll(data);

        notifyChanged();
    }

    public void addDiscoveredDevice(BluetoothDevice device) {
        if (!discoveredData.contains(device)) {
            discoveredData.add(device);
            notifyChanged();
        }
    }

    public void clearDiscoveredDevices() {
        discoveredData.clear();
        notifyChanged();
    }

    public void removeDiscoveredDevice(BluetoothDevice device) {
        discoveredData.remove(device);
        notifyChanged();
    }

    public void removePairedDevice(BluetoothDevice device) {
        pairedData.remove(device);
        notifyChanged();
    }

    /**
     * Returns the adapter's own list object, so changes made through it skip notifyChanged until
     * some later call refreshes the list.
     */
    public ArrayList<BluetoothDevice> getDiscoveredDevices() {
        return discoveredData;
    }

    public ArrayList<BluetoothDevice> getPairedDevices() {
        return pairedData;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        // Layout with P paired and D discovered devices: position 0 is the paired header,
        // positions 1 to P are paired devices, position P+1 is the available header, and
        // discovered devices follow. With no paired devices, position 0 is the available header.
        if (!pairedData.isEmpty() && position == 0) {
            ((SectionRecyclerViewHolder) viewHolder).title.setText(R.string.paired_bluetooth_devices);
        } else if (!pairedData.isEmpty() && position <= pairedData.size()) {
            // Position 1 is the first paired device, because position 0 is the header.
            final BluetoothDevice device = pairedData.get(position - 1);
            DeviceRecyclerViewHolder holder = ((DeviceRecyclerViewHolder) viewHolder);
            // Falls back to the hardware address when the device reports no name or an empty name.
            if (device.getName() != null && !device.getName().isEmpty()) {
                holder.name.setText(device.getName());
            } else {
                holder.name.setText(device.getAddress());
            }

            if (addressMap.containsKey(device.getAddress())) {
                String format = "(%s)";
                // For a device saved as a printer or a peripheral interface that is not currently
                // connected, the disconnected resource string replaces the plain parentheses
                // format. The type name is then formatted into whichever format was chosen.
                if (addressMap.get(device.getAddress()) != null && (addressMap.get(device.getAddress()).equals(mContext.getString(BluetoothDeviceType.BLUETOOTH_PRINTER.getDeviceTypeName())) || addressMap.get(device.getAddress()).equals(mContext.getString(BluetoothDeviceType.BLUETOOTH_PERIPHERAL_INTERFACE.getDeviceTypeName()))) && !BluetoothController.isDeviceConnected(device.getAddress())) {
                    format = mContext.getString(R.string.bluetooth_disconnected);
                }

                holder.type.setText(String.format(format, addressMap.get(device.getAddress())));
                holder.type.setVisibility(View.VISIBLE);
            } else {
                holder.type.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFragment.onPairedDeviceSelected(device);
                }
            });
            holder.icon.setVisibility(View.VISIBLE);
            // The cancel view may be missing from a row layout, since findViewById then returns
            // null, so it is used only when present.
            if (holder.disconnect != null) {
                holder.disconnect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragment.onRemoveDevice(device);
                    }
                });
                holder.disconnect.setVisibility(View.VISIBLE);
            }
        } else if (pairedData.isEmpty() && position == 0 || (!pairedData.isEmpty() && position == (pairedData.size() + 1))) {
            ((SectionRecyclerViewHolder) viewHolder).title.setText(R.string.available_bluetooth_devices);
        } else {
            if (!discoveredData.isEmpty()) {
                // Example with P=2 and D=3: the available header is at position 3, and positions 4
                // to 6 map to discovered indexes 0 to 2 through position minus (P+2). With no
                // paired devices, the offset is just 1.
                final BluetoothDevice device = discoveredData.get(pairedData.isEmpty() ? position - 1 : position - (pairedData.size() + 2));
                DeviceRecyclerViewHolder holder = ((DeviceRecyclerViewHolder) viewHolder);
                if (device.getName() != null && !device.getName().isEmpty()) {
                    holder.name.setText(device.getName());
                } else {
                    holder.name.setText(device.getAddress());
                }
                holder.type.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFragment.onDiscoveredDeviceSelected(device);
                    }
                });
                holder.icon.setVisibility(View.VISIBLE);
                if (holder.disconnect != null) {
                    holder.disconnect.setVisibility(View.GONE);
                }
            } else {
                // With nothing discovered, the single row after the available header shows a "none
                // found" message. Its click listener is cleared and its icon is hidden but still
                // takes up space.
                DeviceRecyclerViewHolder holder = ((DeviceRecyclerViewHolder) viewHolder);
                holder.name.setText(R.string.no_bluetooth_devices_found);
                holder.type.setVisibility(View.GONE);
                // Rows are recycled, so the listener from an earlier device binding must be
                // removed here.
                holder.itemView.setOnClickListener(null);
                holder.icon.setVisibility(View.INVISIBLE);
                if (holder.disconnect != null) {
                    holder.disconnect.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (!pairedData.isEmpty() && position == 0) {
            return VIEW_TYPES.SECTION;
        } else if (!pairedData.isEmpty() && position <= pairedData.size()) {
            return VIEW_TYPES.DEVICE;
        } else if (pairedData.isEmpty() && position == 0 || (!pairedData.isEmpty() && position == (pairedData.size() + 1))) {
            return VIEW_TYPES.SECTION;
        } else {
            return VIEW_TYPES.DEVICE;
        }
    }

    @Override
    public int getItemCount() {
        // Each non-empty paired list adds its header plus its rows. The discovered part always
        // counts at least 2, its header and either the devices or the placeholder row. Example:
        // P=2 and D=0 gives 3 + 2 = 5.
        int ret = 0;
        if (!pairedData.isEmpty()) {
            ret += pairedData.size() + 1;
        }
        if (!discoveredData.isEmpty()) {
            ret += discoveredData.size() + 1;
        } else {
            ret += 2;
        }
        return ret;
    }

    public static class VIEW_TYPES {
        public static final int SECTION = 1, DEVICE = 2;
    }

    public static class SectionRecyclerViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;

        public SectionRecyclerViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tvSectionTitle);
        }
    }

    public static class DeviceRecyclerViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView type;
        public final View icon;
        public final View disconnect;

        public DeviceRecyclerViewHolder(View view) {
            super(view);

            name = view.findViewById(R.id.tvDeviceName);
            type = view.findViewById(R.id.tvDeviceType);
            icon = view.findViewById(R.id.blueIcon);
            disconnect = view.findViewById(R.id.cancelIcon);
        }
    }
}
