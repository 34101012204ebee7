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
     * The page 0 fragment this adapter last created, which the pager shows; null until then, and
     * when the pager took page 0 back from saved state instead.
     */
    var mainFragment : MainFragment? = null
        private set

    override fun getItemCount(): Int {
        return 2
    }
    /**
     * Page 0 gets a new main fragment, with the map choice made on each call; any other position
     * gets a new ActiveBidFragment on each call.
     */
    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            (if (Configuration.isGoogleMaps()) {
                GoogleMainFragment()
            } else {
                NoneMainFragment()
            }).also { mainFragment = it }
        } else {
            ActiveBidFragment()
        }
    }
}
