package com.ralvirex.driverapp.fragment.activeBid

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Shares the scrolling state of the zone and bid lists with the status footer: whether a list is
 * scrolling (the footer slides away) or at its top (pull to refresh allowed), and how tall the
 * footer is (the lists pad their bottom by it).
 */
object ScrollManager {

    /** Height of the status footer in px. */
    val footerHeight = MutableLiveData(0)

    /** True while the list on screen is at its top. */
    val isAtTopOfListLiveData = MutableLiveData(true)

    private val scrolling = MutableLiveData(false)

    /** True while the list content is being scrolled on, false once it stopped. */
    val scrollChangedLiveData: LiveData<Boolean> get() = scrolling

    fun isAtTop(atTop: Boolean) {
        isAtTopOfListLiveData.postValue(atTop)
    }

    fun onScroll() {
        scrolling.postValue(true)
    }

    fun onStopScrolling() {
        scrolling.postValue(false)
    }
}
