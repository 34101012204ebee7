/*
 * Supplies a ViewPager2 with one ZoneChangedFragment page per entry in the given list of changed
 * zones, and tells each page its index and the list's size.
 */
package com.ralvirex.driverapp.fragment.zoneChange;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.ralvirex.driverapp.viewmodel.ChangeZoneHostViewModel;

import java.util.List;

class ChangeZoneHostAdapter extends FragmentStateAdapter {
    List<ChangeZoneHostViewModel.ZoneChanged> changedZones;

    public ChangeZoneHostAdapter(Fragment host, final List<ChangeZoneHostViewModel.ZoneChanged> changedZones) {
        super(host);
        this.changedZones = changedZones;
    }

    @Override
    public Fragment createFragment(int position) {
        // The page count comes from the same list, so position stays within 0 to size-1; with
        // three zones, position 1 gets page 1 of 3 and the second entry.
        return ZoneChangedFragment.newInstance(position, changedZones.size(), changedZones.get(position));
    }

    @Override
    public int getItemCount() {
        return changedZones.size();
    }
}
