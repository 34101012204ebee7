/*
 * Supplies a two-page ViewPager2 carousel in which each page is an IncentiveCarouselPageFragment,
 * told by its "page" argument which layout to show.
 */
package com.ralvirex.driverapp.adapter.incentive

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.incentive.IncentiveCarouselPageFragment

class IncentiveIntroCarouselAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {


    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        // Return a NEW fragment instance in createFragment(int)
        val fragment = IncentiveCarouselPageFragment()
        // Position 0 gets the challenge layout, and every other position gets the perks layout.
        fragment.arguments = bundleOf("page" to if(position == 0) R.layout.view_challange_info else R.layout.view_perks_info)
        return fragment
    }


}
