/*
 * Shows one carousel page by inflating a layout whose resource id arrives in the fragment
 * arguments under PAGE_KEY and placing it in a holder frame with that layout's info button hidden.
 * With no arguments the holder stays empty.
 */
package com.ralvirex.driverapp.fragment.incentive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.BaseFragment

class IncentiveCarouselPageFragment : BaseFragment() {

    companion object {
        /**
         * The argument under this key is read as a layout resource id.
         */
        const val PAGE_KEY = "page"
    }

    private lateinit var rootView: View

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_incentive_carousel_page, container, false)
        val holder = rootView.findViewById<FrameLayout>(R.id.holder)
        // Clears the holder so it contains only the page layout added below.
        holder.removeAllViews()
        arguments?.let {
            // Inflated without a parent and then attached through addView; the layout must contain
            // a view with id info_button.
            val bgLayout = inflater.inflate(it.getInt(PAGE_KEY), null, false)
            bgLayout.findViewById<View>(R.id.info_button).visibility = View.GONE
            holder.addView(bgLayout)
        }
        return rootView
    }

    override fun getRootView(): View = rootView

}
