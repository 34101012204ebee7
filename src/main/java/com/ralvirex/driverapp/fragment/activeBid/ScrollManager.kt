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

    /** The status footer's height in pixels. */
    val footerHeight = MutableLiveData(0)

    /** True while the list is scrolled to its top. */
    val isAtTopOfListLiveData = MutableLiveData(true)

    fun onScroll() {
        if (scrollChangedLiveData.value != true) scrollChangedLiveData.postValue(true)
    }

    fun onStopScrolling() {
        if (scrollChangedLiveData.value != false) scrollChangedLiveData.postValue(false)
    }

    fun isAtTop(atTop: Boolean) {
        if (isAtTopOfListLiveData.value != atTop) isAtTopOfListLiveData.postValue(atTop)
    }
}
