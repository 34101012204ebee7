package com.ralvirex.driverapp.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.ralvirex.driverapp.fragment.GoogleMainFragment
import com.ralvirex.driverapp.fragment.MainFragment
import com.ralvirex.driverapp.fragment.NoneMainFragment
import com.ralvirex.driverapp.fragment.activeBid.ActiveBidFragment
import com.ralvirex.driverapp.util.Configuration

class ZoneBidHostAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

    /**
     * Created once on first access, so page 0 always returns the same instance, and the map choice
     * is fixed from then on.
     */
    val mainFragment : MainFragment by lazy {
        if (Configuration.isGoogleMaps()) {
            GoogleMainFragment()
        } else {
            NoneMainFragment()
        }
    }

    override fun getItemCount(): Int {
        return 2
    }
    /**
     * Page 0 is the main fragment; any other position gets a new ActiveBidFragment on each call.
     */
    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            mainFragment
        } else {
            ActiveBidFragment()
        }
    }
}
