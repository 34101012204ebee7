package com.ralvirex.driverapp.fragment.jobOffer

import android.view.View
import com.ralvirex.driverapp.util.UtilMethods
import com.google.android.gms.maps.GoogleMap

/**
 * Listener class used to make sure map has proper padding once the view has been laid out
 *
 * @property map google map which needs its padding updating
 * @property fragment JobOfferFragment which is holding the map
 */
class MapPaddingLayoutListener(private val map: GoogleMap,
                               private val fragment: JobOfferFragment): View.OnLayoutChangeListener {

    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int,
                                    bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int,
                                    oldBottom: Int) {
        // Removing itself first makes this run once, on the first layout; later layout changes
        // never adjust the padding again.
        view.removeOnLayoutChangeListener(this)

        // Top padding is the title background height so map content clears it. The 12dp bottom
        // padding applies in portrait only.
        map.setPadding(0, fragment.titleTextBackground.height, 0,
                if (!UtilMethods.isLandscape()) UtilMethods.dpToPx(12) else 0)
    }
}
