/*
 * Keeps a shared map of zones keyed by ZoneId, merges server lists into it through updateZones,
 * and answers sorted listings and per-page counts of bookings, advanced bookings and vehicles.
 * Attached ZonesListeners get zone detail and per-zone change callbacks at once, while the
 * aggregate onZonesUpdated is batched: updateZones only sets notifyChange, and after start() a
 * task rescheduled every 5000 ms fires the update when the flag is set, until stop(). setWalls
 * fires the update immediately. Each update may also compare booking totals with those remembered
 * from the last pass, play a sound and report the zone ids whose totals grew.
 */
package com.ralvirex.driverapp.controllers

import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.base.utils.DriverSettings
import com.ralvirex.driverapp.data.TimedRalvirexZone
import com.ralvirex.driverapp.meter.BackgroundManager
import com.ralvirex.driverapp.util.Timer
import com.ralvirex.driverservice.RalvirexWallStatus
import com.ralvirex.driverservice.RalvirexZone
import com.ralvirex.driverservice.RalvirexZoneDetail
import java.util.Calendar
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.JvmStatic

object ZonesController {

    /**
     * A page count equal to maxPage marks it as filled (isAPageFilled): 15 before broadcast
     * version 3, 31 from version 3 on.
     */
    private const val MAX_PAGE_1: Byte = 15
    private const val MAX_PAGE_3: Byte = 31

    @JvmStatic
    var broadcastVersion: Int = 0

    val broadcastPages: List<DriverSettings.Page>
        get() {
            val driverSettings = ApiConfiguration._driverSettings
            return driverSettings?.broadcastPages?.toList() ?: emptyList()
        }

    private val maxPage: Byte
        get() {
            return if (broadcastVersion >= 3) MAX_PAGE_3 else MAX_PAGE_1
        }

    /**
     * Entries are only added or have their zone replaced, never removed, so a zone missing from a
     * later update stays listed.
     */
    private val defaultZones: MutableMap<Short, TimedRalvirexZone> = ConcurrentHashMap()
    /**
     * Null means getZones must rebuild the sorted list on its next call.
     */
    private var orderedZones: MutableList<TimedRalvirexZone>? = null

    /**
     * A plain list; every notification loop walks a copy, so a listener that attaches or removes
     * itself during a callback does not disturb the loop.
     */
    private val observers: MutableList<ZonesListener> = ArrayList()

    private var running = false

    private var zoneNotifyTimer: TimerTask? = null

    private var notifyChange = false

    /**
     * Zone ids above specialZoneStart count as special; zonesSet records that setSpecialZoneStart
     * has been called.
     */
    private var specialZoneStart: Short = 0
    private var zonesSet = false

    /**
     * Booking totals per zone from the last qualifying onZonesUpdated pass, used to spot new bids.
     */
    private val zoneIdToBookings: MutableMap<Short, Int> = ConcurrentHashMap()

    private var walls: List<RalvirexWallStatus> = emptyList()

    @JvmStatic
    fun start() {
        if (running) return
        running = true

        // Call on startup
        notifyChange = true
        // The flag is forced on, so the first tick always runs onZonesUpdated.
        zoneNotifyTimer = Timer.schedule(5000L) { notifyObservers() }
    }

    @JvmStatic
    fun stop() {
        if (!running) return
        running = false

        // notifyObservers also checks running, so a tick that is already running does not schedule
        // another.
        zoneNotifyTimer?.cancel()
    }

    @JvmStatic
    fun getZones(): List<TimedRalvirexZone> {
        // Cached until updateZones or setSpecialZoneStart clears it. Before setSpecialZoneStart is
        // called every zone is listed; afterwards only ids up to specialZoneStart are.
        if (orderedZones == null) {
            orderedZones = defaultZones.values
                .filter { !zonesSet || it.zone.ZoneId <= specialZoneStart }
                .sortedBy { it.zone.ZoneId }
                .toMutableList()
        }

        // Callers get the cached mutable list itself, not a copy.
        return orderedZones!!
    }

    @JvmStatic
    fun getZoneNameFromId(id: Short): String {
        // An unknown id falls back to its number as text, e.g. 42 gives "42".
        return defaultZones[id]?.zone?.Name ?: id.toString()
    }

    @JvmStatic
    fun getZoneFromId(id: Short): TimedRalvirexZone? {
        return defaultZones[id]
    }

    @JvmStatic
    fun setSpecialZoneStart(displayed: Short) {
        specialZoneStart = displayed
        zonesSet = true
        orderedZones = null
    }

    @JvmStatic
    fun showVehiclesOnPages(): Boolean {
        return broadcastVersion >= 2
    }

    @JvmStatic
    fun zoneVersionThree(): Boolean {
        return ApiConfiguration.webApiVersion >= 66 &&
                broadcastVersion >= 3
    }

    @JvmStatic
    fun updateZoneDetail(zoneDetail: RalvirexZoneDetail?) {
        if (zoneDetail == null) return

        val observersCopy = observers.toList()
        for (observer in observersCopy) {
            observer.onZoneDetailUpdated(zoneDetail)
        }
    }

    @JvmStatic
    fun updateZones(zones: List<RalvirexZone>?) {
        if (zones == null || zones.isEmpty()) {
            return
        }

        notifyChange = true
        orderedZones = null

        for (z in zones) {
            val storedZone = defaultZones[z.ZoneId]
            val newZone = TimedRalvirexZone()
            newZone.zone = z
            // Computed before the stored entry is mutated below, so it compares against the old
            // state.
            val hasChanged = storedZone != newZone

            if (storedZone != null) {
                // The stored object is kept so its lastBidUpdated survives; it is refreshed only
                // when the total over all pages rises, e.g. 2 to 3, not when it falls.
                if (getBookings(storedZone).amount < getBookings(newZone).amount) {
                    storedZone.lastBidUpdated = Calendar.getInstance()
                }
                storedZone.zone = z
            } else {
                if (getBookings(newZone).amount > 0) {
                    newZone.lastBidUpdated = Calendar.getInstance()
                }
                defaultZones[z.ZoneId] = newZone
            }

            // Unlike onZonesUpdated, this callback is not batched and fires during the update
            // loop.
            if (storedZone == null || hasChanged) {
                onZoneDetailChanged(z.ZoneId)
            }
        }
    }

    @JvmStatic
    fun attach(observer: ZonesListener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(observer: ZonesListener) {
        observers.remove(observer)
    }

    @JvmStatic
    fun isSpecialZone(zoneId: Short): Boolean {
        // Before setSpecialZoneStart, specialZoneStart is 0, so every positive id counts as
        // special; ids not in the map always do.
        return zoneId > specialZoneStart || defaultZones.containsKey(zoneId).not()
    }

    @JvmStatic
    fun getBookings(zone: TimedRalvirexZone, broadcastPage: DriverSettings.Page): Int {
        // The Page overloads read the zone directly, while the Int overloads return 0 unless
        // zoneVersionThree holds.
        return zone.getBookings(broadcastPage.index).toInt()
    }

    @JvmStatic
    fun getBookings(zone: TimedRalvirexZone, broadcastPage: Int): Int {
        return if (zoneVersionThree()) zone.getBookings(broadcastPage).toInt() else 0
    }

    @JvmStatic
    fun getAdvancedBookings1(zone: TimedRalvirexZone, broadcastPage: DriverSettings.Page): Int {
        return zone.getAdvancedBookings1(broadcastPage.index).toInt()
    }

    @JvmStatic
    fun getAdvancedBookings1(zone: TimedRalvirexZone, broadcastPage: Int): Int {
        return if (zoneVersionThree()) zone.getAdvancedBookings1(broadcastPage).toInt() else 0
    }

    @JvmStatic
    fun getAdvancedBookings2(zone: TimedRalvirexZone, broadcastPage: DriverSettings.Page): Int {
        return zone.getAdvancedBookings2(broadcastPage.index).toInt()
    }

    @JvmStatic
    fun getAdvancedBookings2(zone: TimedRalvirexZone, broadcastPage: Int): Int {
        return if (zoneVersionThree()) zone.getAdvancedBookings2(broadcastPage).toInt() else 0
    }

    @JvmStatic
    fun getVehicles(zone: TimedRalvirexZone, broadcastPage: DriverSettings.Page): Int {
        return zone.getVehicles(broadcastPage.index).toInt()
    }

    @JvmStatic
    fun getVehicles(zone: TimedRalvirexZone, broadcastPage: Int): Int {
        return if (zoneVersionThree()) zone.getVehicles(broadcastPage).toInt() else 0
    }

    @JvmStatic
    fun getBookings(zone: TimedRalvirexZone): BroadcastDetails {
        // Totals over the configured broadcast pages; see getSum.
        return getSum { zone.getBookings(it).toInt() }
    }

    @JvmStatic
    fun getAdvancedBookings1(zone: TimedRalvirexZone): BroadcastDetails {
        return getSum { zone.getAdvancedBookings1(it).toInt() }
    }

    @JvmStatic
    fun getAdvancedBookings2(zone: TimedRalvirexZone): BroadcastDetails {
        return getSum { zone.getAdvancedBookings2(it).toInt() }
    }

    @JvmStatic
    fun getVehicles(zone: TimedRalvirexZone): BroadcastDetails {
        val sum = BroadcastDetails()

        // Before version 2 every entry of allVehicles is summed, e.g. [3, 15] gives 18 with
        // isAPageFilled set; from version 2 only the default page is read, index 0 without
        // settings.
        val result = if (broadcastVersion < 2) {
            zone.allVehicles.sumBy {
                if (it == maxPage) sum.isAPageFilled = true
                it.toInt()
            }
        } else {
            val driverSettings = ApiConfiguration._driverSettings
            val amount = zone.getVehicles(driverSettings?.defaultBroadcastPageIndex ?: 0).toInt()
            if (amount == maxPage.toInt()) sum.isAPageFilled = true
            amount
        }

        sum.amount = result

        return sum
    }

    @JvmStatic
    fun setWalls(walls: List<RalvirexWallStatus>?) {
        this.walls = walls ?: emptyList()
        onZonesUpdated()
    }

    @JvmStatic
    fun getSurge(zoneId: Short): Int {
        // The first surging wall that contains the zone wins, and negative percentages are clamped
        // to 0; -1 means no surging wall covers it.
        walls.filter { it.isSurging }.forEach {
            if (it.zones.contains(zoneId)) {
                return it.surgePercentage.coerceAtLeast(0)
            }
        }
        return -1
    }

    private fun onZonesUpdated() {
        //notify observers
        val observersCopy = observers.toList()
        for (observer in observersCopy) {
            observer.onZonesUpdated()
        }

        //play sound
        if (SettingsController.bidAlert &&
            TaxiStateController.currentState == TaxiStateController.TaxiState.MAIN &&
            !JobOfferController.isOffering()
        ) {
            // zoneIdToBookings changes only when these conditions hold, so bids that arrive while,
            // say, an offer is showing are reported on the next qualifying pass.
            val newBidsInZones = arrayListOf<Int>()

            for (zone in defaultZones.values) {
                // A zone seen for the first time starts from 0, so any bookings it has count as
                // new.
                val prev = zoneIdToBookings[zone.zone.ZoneId] ?: 0
                val new = getBookings(zone).amount

                if (prev < new) {
                    newBidsInZones.add(zone.zone.ZoneId.toInt())
                }

                zoneIdToBookings[zone.zone.ZoneId] = new
            }

            if (newBidsInZones.isEmpty()) {
                return
            }

            // The sound plays only when TTS is off or the app is in the background; listeners are
            // notified either way.
            if (SettingsController.ttsEnabled.not() || BackgroundManager.get().isInBackground()) {
                SoundController.playSound(SoundController.SoundType.NEW_BID)
            }

            //notify observers
            val observersCopyForBids = observers.toList()
            for (observer in observersCopyForBids) {
                // Each listener gets its own copy of the id list.
                observer.notifyNewBids(ArrayList(newBidsInZones))
            }
        }
    }

    private fun onZoneDetailChanged(zoneId: Short) {
        val observersCopy = observers.toList()
        for (observer in observersCopy) {
            observer.onZoneDetailChanged(zoneId)
        }
    }

    private fun notifyObservers() {
        // Once stop() has run, the chain ends here without rescheduling.
        if (running.not()) return

        if (notifyChange) {
            notifyChange = false
            onZonesUpdated()
        }

        // Each tick schedules the next one, keeping the 5000 ms cycle going.
        zoneNotifyTimer = Timer.schedule(5000L) { notifyObservers() }
    }

    private fun getSum(getAmount: (Int) -> Int): BroadcastDetails {
        val sum = BroadcastDetails()
        // Sums getAmount over the pages from driver settings; no settings gives 0 and not filled.
        // Under version 1, pages with 4 and 15 give 19 and set isAPageFilled.
        sum.amount = broadcastPages.sumBy {
            val amount = getAmount(it.index)
            if (amount == maxPage.toInt()) sum.isAPageFilled = true
            return@sumBy amount
        }

        return sum
    }

    /**
     * A summed amount plus whether any single contributing page hit maxPage.
     */
    class BroadcastDetails {
        var amount: Int = 0

        var isAPageFilled: Boolean = false
    }

    /**
     * Callbacks run on whatever thread calls updateZones, updateZoneDetail or setWalls, or on the
     * timer's thread.
     */
    interface ZonesListener {
        fun onZoneDetailUpdated(zoneDetail: RalvirexZoneDetail)
        fun onZonesUpdated()
        fun notifyNewBids(newBidsInZones: ArrayList<Int>)
        fun onZoneDetailChanged(zoneId: Short)
    }
}
