/*
 * Loads the driver's past jobs for a date range through GetJobHistory and exposes them, filtered,
 * to the screen through LiveData. onCreate either restores price, payment-type and date filters
 * from the FILTERS bundle in arguments or defaults to today from midnight until now, then starts
 * the first fetch. Price and payment-type filters run locally on the cached list, while a date
 * change takes effect only when applyFilterClicked fetches again. Dates are picked in two steps:
 * onDateClicked edits a copy and onTimeClicked commits it. onJobSelected packs the current filters
 * under the same keys that onCreate reads.
 */
package com.ralvirex.driverapp.viewmodel

import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.jobhistory.controllers.GetJobHistory
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.KmpModelConverters.legacyAndroidType
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Calendar

/**
 * Because onCreate does the first load, arguments and the providers must be set before the
 * lifecycle owner reaches CREATED, or the restored filters and the label LiveData are skipped.
 */
class JobHistoryViewModel : ViewModel(), DefaultLifecycleObserver {

    /**
     * These keys are written by onJobSelected and read by onCreate, where the three filter keys
     * are looked up inside a nested bundle stored under FILTERS.
     */
    companion object {
        const val FILTERS = "FILTERS"
        const val PRICE_FILTERS = "PRICE_FILTERS"
        const val PAYMENT_TYPE_FILTERS = "PAYMENT_TYPE_FILTERS"
        const val DATE_FILTER = "DATE_FILTER"
    }

    /**
     * This is assigned in both branches of onCreate, so reading it before onCreate throws. It
     * holds the committed range that is fetched.
     */
    private lateinit var dateFilter: Pair<Calendar, Calendar>
    /**
     * This is the unfiltered result of the last successful fetch, kept in reversed response order.
     * filter() always works from it and never changes it.
     */
    private var jobHistory: MutableList<Job> = arrayListOf()
    /**
     * Each entry is a range with an exclusive low end and an inclusive high end. An empty list
     * means no price filtering.
     */
    private var priceFilters: MutableList<Pair<Long, Long>> = arrayListOf()
    private var paymentTypeFilters: MutableList<PaymentType> = arrayListOf()
    /**
     * These are the price ranges built from the current history, indexed by onPriceFilterClicked.
     * The value stays null until the first successful load.
     */
    private var currentPriceFilters: List<Pair<Long, Long>>? = null
    private var calendarTo: Calendar = Calendar.getInstance()
    /**
     * The default range runs from midnight today until the moment of construction.
     */
    private var calendarFrom: Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    /**
     * Same instance as calendarFrom at construction. onDateClicked replaces it with a copy, so the
     * committed start changes only in onTimeClicked.
     */
    private var calendarFromTemp: Calendar = calendarFrom
    /**
     * If onTimeClicked runs without a preceding onDateClicked, it edits this shared instance, so
     * the committed end changes in place.
     */
    private var calendarToTemp: Calendar = calendarTo
    /**
     * This is set by onTimeClicked and clearDateFilterClicked. applyFilterClicked fetches again
     * only while it is true, then resets it.
     */
    private var dateHasChanged = false
    private var retryProvider: RetryProvider? = null
    private var contextProvider: ContextProvider? = null
    var arguments: Bundle? = null

    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)

        // From API 33 the typed getSerializable overload is used, and older versions use the
        // untyped one. Missing price or payment lists fall back to empty lists.
        arguments?.getBundle(FILTERS)?.let { filters ->
            @Suppress("UNCHECKED_CAST")
            priceFilters = when (Build.VERSION.SDK_INT) {
                in Build.VERSION_CODES.TIRAMISU..Int.MAX_VALUE -> filters.getSerializable(
                    PRICE_FILTERS,
                    java.io.Serializable::class.java
                )
                else -> filters.getSerializable(PRICE_FILTERS)
            } as MutableList<Pair<Long, Long>>? ?: arrayListOf()
            @Suppress("UNCHECKED_CAST")
            paymentTypeFilters = when (Build.VERSION.SDK_INT) {
                in Build.VERSION_CODES.TIRAMISU..Int.MAX_VALUE -> filters.getSerializable(
                    PAYMENT_TYPE_FILTERS,
                    java.io.Serializable::class.java
                )
                else -> filters.getSerializable(PAYMENT_TYPE_FILTERS)
            } as MutableList<PaymentType>? ?: arrayListOf()
            // The cast is non-null, so a FILTERS bundle without DATE_FILTER makes onCreate fail.
            @Suppress("UNCHECKED_CAST")
            dateFilter = when (Build.VERSION.SDK_INT) {
                in Build.VERSION_CODES.TIRAMISU..Int.MAX_VALUE -> filters.getSerializable(
                    DATE_FILTER,
                    Pair::class.java
                )
                else -> filters.getSerializable(DATE_FILTER)
            } as Pair<Calendar, Calendar>
            calendarFrom = dateFilter.first
            calendarTo = dateFilter.second
            // This fills the summary from the restored filters, but it posts only if a context
            // provider is already set.
            setFilterSelectedData()
        } ?: run {
            // Select today when user opens job history
            dateFilter = Pair(calendarFrom, Calendar.getInstance())
        }

        // All panels start closed and the loading state shows until the fetch callback clears it.
        showCalendarFilter.postValue(false)
        showPriceFilter.postValue(false)
        showPaymentTypeFilter.postValue(false)
        dateFilterLiveData.postValue(dateFilter)
        showLoadingLiveData.postValue(true)
        noContentLiveData.postValue(false)
        getJobHistory(dateFilter.first, dateFilter.second)
    }

    fun setRetryProvider(retryProvider: RetryProvider) {
        this.retryProvider = retryProvider
    }

    fun setContextProvider(contextProvider: ContextProvider?) {
        this.contextProvider = contextProvider
    }

    fun onShowFilterPressed() {
        showFiltersLiveData.postValue(true)
    }

    fun onCloseFilterPressed() {
        showFiltersLiveData.postValue(false)
    }

    /**
     * These initializers run at construction, so they exist before onCreate posts to them. Because
     * postValue delivers later on the main thread, several posts in a row may reach observers only
     * as the last value.
     */
    val jobHistoryLiveData = MutableLiveData<List<Job>>()
    val showLoadingLiveData = MutableLiveData<Boolean>()
    val noContentLiveData = MutableLiveData<Boolean>()
    val priceFiltersLiveData = MutableLiveData<List<String>>()
    val paymentTypeFiltersLiveData = MutableLiveData<List<String>>()
    val dateFilterLiveData = MutableLiveData<Pair<Calendar, Calendar>>()
    val showPriceFilter = MutableLiveData<Boolean>()
    val showPaymentTypeFilter = MutableLiveData<Boolean>()
    val showCalendarFilter = MutableLiveData<Boolean>()
    val showFiltersLiveData = MutableLiveData<Boolean>()
    val filtersSelectedLiveData = MutableLiveData<FiltersSelected>()
    val showDatePickerLiveData = MutableLiveData<CalendarPicker>()

    /**
     * pos indexes the distinct payment types rebuilt from jobHistory in first-seen order, and a
     * pos out of range throws. Selecting an already selected type adds a second copy, and
     * deselecting removes only one.
     */
    fun onPaymentFilterClicked(pos: Int, selected: Boolean) {
        val item = findPaymentRange(jobHistory)[pos]
        if (selected) {
            paymentTypeFilters.add(item)
        } else {
            paymentTypeFilters.remove(item)
        }

        jobHistoryLiveData.postValue(filter(jobHistory))
        setFilterSelectedData()
    }

    /**
     * This does nothing while currentPriceFilters is null, that is, before the first successful
     * load.
     */
    fun onPriceFilterClicked(pos: Int, selected: Boolean) {
        currentPriceFilters?.get(pos)?.let { item ->
            if (selected) {
                priceFilters.add(item)
            } else {
                priceFilters.remove(item)
            }
        }

        jobHistoryLiveData.postValue(filter(jobHistory))
        setFilterSelectedData()
    }

    /**
     * These three methods only open panels. Filtering happens on item clicks or in
     * applyFilterClicked.
     */
    fun priceFilterClicked() {
        showPriceFilter.postValue(true)
    }

    fun paymentTypeFilterClicked() {
        showPaymentTypeFilter.postValue(true)
    }

    fun calendarFilterClicked() {
        showCalendarFilter.postValue(true)
    }

    /**
     * All panels close. With a pending date change, the shown list stays until the new response
     * arrives. Otherwise the cached list is filtered again.
     */
    fun applyFilterClicked() {
        showCalendarFilter.postValue(false)
        showPriceFilter.postValue(false)
        showPaymentTypeFilter.postValue(false)


        if (dateHasChanged) {
            dateHasChanged = false
            noContentLiveData.postValue(false)
            showLoadingLiveData.postValue(true)
            getJobHistory(dateFilter.first, dateFilter.second)
        } else {
            jobHistoryLiveData.postValue(filter(jobHistory))
        }
    }

    /**
     * The list is posted here and again inside applyFilterClicked, and that second call also
     * fetches if a date change is pending.
     */
    fun clearPriceFiltersClicked() {
        priceFilters = arrayListOf()
        jobHistoryLiveData.postValue(filter(jobHistory))
        setFilterSelectedData()
        applyFilterClicked()
    }

    fun clearPaymentClicked() {
        paymentTypeFilters = arrayListOf()
        jobHistoryLiveData.postValue(filter(jobHistory))
        setFilterSelectedData()
        applyFilterClicked()
    }

    /**
     * This resets the range to today from midnight until now. It points the temp calendars at the
     * same new instances and marks a date change, so the applyFilterClicked call fetches.
     */
    fun clearDateFilterClicked() {
        calendarFrom = Calendar.getInstance()
        calendarFrom.apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        calendarFromTemp = calendarFrom
        calendarTo = Calendar.getInstance()
        calendarToTemp = calendarTo
        dateFilter = Pair(calendarFrom, calendarTo)
        dateFilterLiveData.postValue(dateFilter)
        dateHasChanged = true
        applyFilterClicked()
    }

    enum class CalendarPicker {
        FROM, TO
    }

    fun onFilterDateClicked(from: Boolean) {
        showDatePickerLiveData.postValue(if (from) CalendarPicker.FROM else CalendarPicker.TO)
    }

    /**
     * The committed calendar is cloned so that the posted pair stays untouched until
     * onTimeClicked. monthOfYear follows Calendar.MONTH, which is zero-based. The clone keeps the
     * committed time of day: with 08:30 committed, a new day keeps 08:30 until a time is picked.
     */
    fun onDateClicked(
        year: Int,
        monthOfYear: Int,
        dayOfMonth: Int,
        pickFor: CalendarPicker
    ) {
        when (pickFor) {
            CalendarPicker.FROM -> {
                calendarFromTemp = calendarFrom.clone() as Calendar
                calendarFromTemp.set(Calendar.YEAR, year)
                calendarFromTemp.set(Calendar.MONTH, monthOfYear)
                calendarFromTemp.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
            CalendarPicker.TO -> {
                calendarToTemp = calendarTo.clone() as Calendar
                calendarToTemp.set(Calendar.YEAR, year)
                calendarToTemp.set(Calendar.MONTH, monthOfYear)
                calendarToTemp.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            }
        }
    }

    /**
     * This commits the temp calendar and rebuilds dateFilter, but it does not fetch. Seconds and
     * milliseconds carry over from the edited calendar.
     */
    fun onTimeClicked(
        hourOfDay: Int,
        minute: Int,
        pickFor: CalendarPicker
    ) {
        when (pickFor) {
            CalendarPicker.FROM -> {
                calendarFromTemp.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendarFromTemp.set(Calendar.MINUTE, minute)
                calendarFrom = calendarFromTemp
            }
            CalendarPicker.TO -> {
                calendarToTemp.set(Calendar.HOUR_OF_DAY, hourOfDay)
                calendarToTemp.set(Calendar.MINUTE, minute)
                calendarTo = calendarToTemp
            }
        }
        dateHasChanged = true
        dateFilter = Pair(calendarFrom, calendarTo)
        dateFilterLiveData.postValue(dateFilter)
    }

    /**
     * The price and payment lists posted here each gain a leading "all" label, so their index 0 is
     * that label. currentPriceFilters is updated even when no context provider is set and nothing
     * is posted.
     */
    private fun setFilterRanges(jobHistory: List<Job>) {
        currentPriceFilters = findPriceRange(jobHistory)
        currentPriceFilters?.map { item ->
            "${DataStore.getCurrencyString(item.first)} - ${DataStore.getCurrencyString(item.second)}"
        }?.let {
            contextProvider?.let { provider ->
                priceFiltersLiveData.postValue(
                    mutableListOf(provider.context.getString(R.string.job_history_all_prices)).apply {
                        addAll(it)
                    }
                )
            }
        }

        contextProvider?.let { provider ->
            findPaymentRange(jobHistory).map { item -> item.name }
                .toMutableList()
                .apply {
                    add(0, provider.context.getString(R.string.job_history_all_types))
                }.let { paymentStrings ->
                    paymentTypeFiltersLiveData.postValue(paymentStrings)
                }
        }
    }

    /**
     * joinToString uses its default ", " separator. The payment summary falls back to the "all
     * types" label, and the price summary becomes null when nothing is selected.
     */
    private fun setFilterSelectedData() {
        contextProvider?.let { provider ->
            val paymentFilters =
                paymentTypeFilters.map {
                    it.legacyAndroidType.title
                }
                    .joinToString {
                        provider.context.getString(it)
                    }.ifEmpty { null }
                    ?: provider.context.getString(R.string.job_history_all_types)


            val price = priceFilters.joinToString {
                "${DataStore.getCurrencyString(it.first)} - ${DataStore.getCurrencyString(it.second)}"
            }.ifEmpty { null }
            filtersSelectedLiveData.postValue(
                FiltersSelected(
                    paymentTypes = paymentFilters,
                    price = price
                )
            )
        }
    }

    /**
     * toSet keeps first-seen order, which makes this order match the payment labels posted in
     * setFilterRanges.
     */
    private fun findPaymentRange(
        jobHistory: List<Job>
    ): MutableList<PaymentType> = jobHistory
        .map { it.getPaymentType() }
        .toSet()
        .toMutableList()

    /**
     * Rounding is at one decimal place and toLong then truncates. Zero results are dropped before
     * sorting. The part count is the number of distinct earnings clamped to 1 to 3, counted before
     * zeros are removed. An empty history gives an empty list.
     */
    private fun findPriceRange(
        jobHistory: List<Job>,
    ): List<Pair<Long, Long>>? = jobHistory
        .map { it.getEarning() }
        .toSet()
        .let { earnings ->
            earnings.map {
                // the last distinct earning is rounded up, all others down
                it.takeIf { earning -> earning == earnings.last() }?.let {
                    BigDecimal.valueOf(it).setScale(1, RoundingMode.UP).toLong()
                } ?: BigDecimal.valueOf(it).setScale(1, RoundingMode.DOWN).toLong()
            }.filter {
                it != 0L
            }.toList().let { list ->
                chopIntoParts(
                    list.sorted(),
                    elementCount = earnings.size.coerceAtLeast(1).coerceAtMost(3)
                )
            }
        }

    /**
     * The sorted values are split into elementCount contiguous chunks, and the first "remaining"
     * chunks get one extra value. Each chunk yields the range from the previous chunk's last value
     * to its own last value, starting at 0. For example, [5, 8, 12, 20, 30] with 3 parts gives
     * chunks of 2, 2 and 1, so the ranges are (0,8), (8,20) and (20,30).
     */
    private fun chopIntoParts(list: List<Long>, elementCount: Int): List<Pair<Long, Long>>? {
        val baseSize: Int = list.size / elementCount
        var remaining: Int = list.size % elementCount
        var pointer = 0
        val ranges = arrayListOf<Pair<Long, Long>>()
        var previousList: List<Long> = emptyList()

        while (pointer < list.size) {
            var increment: Int = baseSize

            if (remaining > 0) {
                increment++
                remaining--
            }

            // When the list is shorter than elementCount, baseSize is 0 and each chunk holds one
            // value. An empty list skips the loop.
            val currentList: List<Long> =
                list.subList(pointer, (pointer + increment).coerceAtMost(list.size))
            if (pointer == 0) {
                ranges.add(Pair(0L, currentList.last()))
            } else {
                ranges.add(Pair(previousList.last(), currentList.last()))
            }

            previousList = currentList
            pointer += increment
        }

        return ranges
    }

    /**
     * Categories combine with AND and entries within a category with OR. Payment types are matched
     * by their legacy title rather than by equality.
     */
    private fun filter(jobHistory: List<Job>): MutableList<Job> {
        var result = jobHistory.toList()
        if (priceFilters.isNotEmpty()) {
            result = result.filter { job ->
                priceFilters.any { range ->
                    job.getEarning() > range.first && job.getEarning() <= range.second
                }
            }
        }
        if (paymentTypeFilters.isNotEmpty()) {
            result = result.filter { job ->
                paymentTypeFilters.any { type ->
                    job.getPaymentType().legacyAndroidType.title ==
                            type.legacyAndroidType.title
                }
            }
        }

        return result.toMutableList()
    }

    fun onJobSelected(view: View, job: Job) {
        val pos = IntArray(2)
        view.getLocationOnScreen(pos)
        // The top edge on screen minus half the height is used: a top of 800 with a height of 200
        // gives 700.
        val y = pos[1] - (view.height / 2)

        // The filters are copied into ArrayLists for the bundle. The context must be a
        // MainActivity, or the cast throws.
        contextProvider?.let {
            val args = Bundle().apply {
                putSerializable(PRICE_FILTERS, ArrayList(priceFilters))
                putSerializable(PAYMENT_TYPE_FILTERS, ArrayList(paymentTypeFilters))
                putSerializable(DATE_FILTER, dateFilter)
            }

            (it.context as MainActivity).showExpandedJobHistory(
                y, job, args
            )
        }
    }

    /**
     * Both ends are sent as epoch milliseconds. On success, the ranges and the list are rebuilt,
     * and the empty state reflects the unfiltered result. On error, the previous list stays, and
     * the empty state shows only if nothing is displayed.
     */
    private fun getJobHistory(sd: Calendar, ed: Calendar) {
        GetJobHistory.perform(
            sd.timeInMillis,
            ed.timeInMillis
        ) {
            showLoadingLiveData.postValue(false)
            if (it is ApiResponse.Success) {
                jobHistory = it.data.reversed().toMutableList()
                setFilterRanges(jobHistory)
                jobHistoryLiveData.postValue(filter(jobHistory))
                noContentLiveData.postValue(jobHistory.isEmpty())
            } else if (it is ApiResponse.Error) {
                showLoadingLiveData.postValue(false)
                noContentLiveData.postValue(jobHistoryLiveData.value.isNullOrEmpty())
            }
        }
    }

    /**
     * paymentTypes always holds text, since it falls back to the "all types" label, while price is
     * null when no price range is selected.
     */
    data class FiltersSelected(
        val paymentTypes: String,
        val price: String?
    )
}
