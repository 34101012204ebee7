package com.ralvirex.driverapp.controllers

import android.os.Bundle
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings.Page
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Controls the zone filter and the ordered broadcast list.
 */
object ZoneFilterController {
    /**
     * Null means not yet built. Setup returns early while this is set, and reset clears it.
     */
    private var ordered: List<Page>? = null
    private val observers = mutableListOf<ZoneFilterListener>()

    @JvmStatic
    val showDistance: Boolean
        get() = SettingsController.distanceShow

    @JvmStatic
    val orderedBroadcastPages: List<DriverSettings.Page>
        get() = ordered ?: emptyList()

    interface ZoneFilterListener {
        fun onZoneDistanceUpdated()
        fun onReset()
    }

    /**
     * Register for zone filter updates
     *
     * @param observer
     */
    @JvmStatic
    fun attach(observer: ZoneFilterListener) {
        observers.add(observer)
    }

    /**
     * Unregister for updates
     *
     * @param observer
     */
    @JvmStatic
    fun remove(observer: ZoneFilterListener) {
        observers.remove(observer)
    }

    @JvmStatic
    fun setOrderedBroadcastPages(orderedBroadcastPages: List<DriverSettings.Page>) {
        ordered = orderedBroadcastPages

        // The order is saved as "InternalIndex:" strings for the next V2 setup to read.
        val jsonString = Gson().toJson(toStringList(orderedBroadcastPages))
        SettingsController.orderedPages = jsonString
    }

    //region Setup

    @JvmStatic
    fun setupBroadcastList() {
        if (ZonesController.zoneVersionThree()) setUpBroadcastListV3() else setUpBroadcastListV2()
    }

    /**
     * Used to reset the ordered broadcast list and the broadcast pages.
     * Will rebuild the list.
     *
     */
    @JvmStatic
    fun reset() {
        // Clearing first is required, or setupBroadcastList would return without rebuilding.
        ordered = null
        ApiConfiguration.getDriverSettings().resetBroadcastPages()
        setupBroadcastList()
        notifyAllDistanceObserversReset()
    }

    /**
     * The show-distance setting flipped: observers read showDistance again.
     */
    @JvmStatic
    fun toggleShowDistance() {
        notifyAllDistanceObservers()
    }
    //endregion

    //region Private methods

    private fun notifyAllDistanceObservers() {
        for (observer in observers.toList()) {
            observer.onZoneDistanceUpdated()
        }
    }

    private fun notifyAllDistanceObserversReset() {
        for (observer in observers.toList()) {
            observer.onReset()
        }
    }

    private fun setUpBroadcastListV3() {
        if (ordered != null)
            return

        // Copy the list so that moving the default page does not alter ZonesController's list.
        val setUpBroadcastPages = mutableListOf(*ZonesController.broadcastPages.toTypedArray())

        val used = setUpBroadcastPages.size > 1
        val bundle = bundleOf("Used" to used)

        commonSetUpBroadcastList(bundle, setUpBroadcastPages)
    }

    private fun setUpBroadcastListV2() {
        if (ordered != null)
            return

        // asReversed gives a reversed view, and it is also the default order compared against
        // below.
        val broadcastPages = ZonesController.broadcastPages.asReversed()
        var setUpBroadcastPages: MutableList<Page>

        val size = broadcastPages.size
        val used = size > 1
        val bundle = bundleOf("Used" to used)

        try {
            val orderedPages = SettingsController.orderedPages

            // Reorder the list based on the ordered positions, if something goes wrong we leave the list as it is.
            val type = object : TypeToken<List<String>>() {}.type
            // An empty or null saved value parses to null, so !! throws and the catch falls back
            // to the default order.
            val pageNames = Gson().fromJson<List<String>>(orderedPages, type)!!
            setUpBroadcastPages = toPages(broadcastPages, pageNames)

            if (used)
                // "Custom" only when a saved order exists and produces a list different from the
                // default.
                bundle.putString("Order", if (orderedPages.isNotEmpty() && broadcastPages != setUpBroadcastPages) "Custom" else "Default")
        } catch (ignored: Exception) {
            setUpBroadcastPages = mutableListOf()
        }

        val toMutableList = mutableListOf<Page>()

        // Pages absent from the saved order are appended in default order, so every page stays
        // present.
        for (setUpBroadcastPage in broadcastPages)
            if (!setUpBroadcastPages.contains(setUpBroadcastPage))
                toMutableList.add(setUpBroadcastPage)

        setUpBroadcastPages.addAll(toMutableList)

        commonSetUpBroadcastList(bundle, setUpBroadcastPages)
    }

    private fun commonSetUpBroadcastList(bundle: Bundle, setUpBroadcastPages: MutableList<Page>) {
        MainApplication.getAnswers().logEvent("Broadcast_List", bundle)

        // If the there is no default page this will be null and nothing will happen.
        val defaultBroadcastPage = setUpBroadcastPages.firstOrNull { it.isDefaultPage }

        // The default page is moved to the end of the list
        defaultBroadcastPage?.let {
            // remove drops the first equal element before re-adding it at the end.
            setUpBroadcastPages.remove(defaultBroadcastPage)
            setUpBroadcastPages.add(defaultBroadcastPage)
        }

        ordered = setUpBroadcastPages
    }

    //endregion

    //region Helpers
    /**
     * Encapsulates a custom order into a page list
     *
     * @param broadcastPages
     * @param stringSet
     * @return the collection of the ordered page list
     */
    private fun toPages(broadcastPages: List<Page>, stringSet: List<String>): MutableList<Page> =
            mutableListOf(*stringSet.map { setUpPage ->
                mutableListOf(*broadcastPages.mapNotNull { pg ->
                    if ((setUpPage == "InternalIndex:" + pg.index) || setUpPage == pg.name)
                        // A saved entry matches by "InternalIndex:<index>" or by page name. For
                        // example, ["InternalIndex:2", "North"] gives page index 2 followed by the
                        // page named North. Entries without a match are dropped.
                        pg
                    else
                        null

                }.toTypedArray())

            }.flatten().toTypedArray())

    // Stores the custom order of the pages as a list of internal indexes.
    private fun toStringList(orderedBroadcastPages: List<Page>): List<String> {
        val pageKeys = mutableListOf<String>()

        for (page in orderedBroadcastPages)
            pageKeys.add("InternalIndex:" + page.index)

        return pageKeys
    }

    //endregion
}
