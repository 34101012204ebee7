package com.ralvirex.driverapp.fragment.jobOffer

import android.view.View
import androidx.core.view.ViewCompat
import com.ralvirex.driverapp.util.UtilMethods

/**
 * Listener class used for detecting a flex box layout has rendered to determine if the padding
 * is needed to account for the action view holder
 *
 * @property fragment JobOfferFragment which is holding the view which we are listening too
 */
class StaggeredFlexLayoutListener(private val fragment: JobOfferFragment):  View.OnLayoutChangeListener {

    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int,
                                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // One-shot: it detaches before any check, so at most one deferred listener is ever added
        // per registration.
        view.removeOnLayoutChangeListener(this)

        val background = fragment.titleTextBackgroundDetails

        //If the layout has already finished we can set the padding now. Otherwise we may need to
        //wait for it to be fully sized
        if (ViewCompat.isLaidOut(background) && !background.isLayoutRequested) {
            // The 8dp gap on top of the holder's height lets the end of the scroll content clear
            // the action holder.
            val targetPadding = fragment.jobActionHolder.height + UtilMethods.dpToPx(8)

            fragment.detailsScroll.setPadding(0, 0, 0, targetPadding)
        } else {
            // The deferred listener repeats the same padding calculation after the background's
            // next layout.
            background.addOnLayoutChangeListener(StaggeredFlexPaddingListener(fragment))
        }
    }
}
