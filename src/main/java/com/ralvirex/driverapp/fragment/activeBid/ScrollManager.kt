package com.ralvirex.driverapp.fragment.activeBid

import androidx.lifecycle.MutableLiveData

/**
 * Shares the scrolling of the home lists (zones, active bids) with the status footer: the footer
 * slides away while a list scrolls and comes back when it stops, and the lists pad their bottom by
 * the footer's height.
 */
object ScrollManager {
    /** True while a list is scrolling, false once it stops. */
    val scrollChangedLiveData = MutableLiveData(false)

    /** The scrolling value last posted to [scrollChangedLiveData], which may not have been dispatched yet. */
    @Volatile
    private var lastPostedScrolling = false

    /** The status footer's height in pixels. */
    val footerHeight = MutableLiveData(0)

    /** True while the list is scrolled to its top. */
    val isAtTopOfListLiveData = MutableLiveData(true)

    /** The value last posted to [isAtTopOfListLiveData], which may not have been dispatched yet. */
    @Volatile
    private var lastPostedAtTop = true

    fun onScroll() {
        if (!lastPostedScrolling) { lastPostedScrolling = true; scrollChangedLiveData.postValue(true) }
    }

    fun onStopScrolling() {
        if (lastPostedScrolling) { lastPostedScrolling = false; scrollChangedLiveData.postValue(false) }
    }

    fun isAtTop(atTop: Boolean) {
        if (lastPostedAtTop != atTop) { lastPostedAtTop = atTop; isAtTopOfListLiveData.postValue(atTop) }
    }
}
