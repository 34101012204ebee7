package com.ralvirex.driverapp.fragment.jobOffer

import android.view.View
import com.ralvirex.driverapp.util.UtilMethods

/**
 * Listener class used for detecting correct layout sizing once the view has rendered to determine
 * if the padding is needed to account for the action view holder
 *
 * @property fragment JobOfferFragment which is holding the view which we are listening too
 */
class StaggeredFlexPaddingListener(private val fragment: JobOfferFragment): View.OnLayoutChangeListener {

    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // One-shot: padding is applied after the background's next layout only.
        view.removeOnLayoutChangeListener(this)

        // Must match the calculation in StaggeredFlexLayoutListener, or padding differs by which
        // path ran.
        val targetPadding = fragment.jobActionHolder.height + UtilMethods.dpToPx(8)

        fragment.detailsScroll.setPadding(0, 0, 0, targetPadding)
    }
}
