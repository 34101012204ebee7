/*
 * Displays a grid of Job items from JobHistoryViewModel together with a filter panel that has
 * payment-type, price and date/time sections. onCreateView gets the view model, binds the views,
 * builds the adapters, wires click handlers and then observes the view model's LiveData, in that
 * order. User actions always go one way, into view model methods. The view model pushes state back
 * through LiveData, and the observers render it as list contents, labels and which filter section
 * is visible. The payment and price filters share one RecyclerView and swap adapters on it, while
 * the date filter opens a date dialog followed by a time dialog.
 */
package com.ralvirex.driverapp.fragment.jobhistory

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.core.widget.ContentLoadingProgressBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.FilterMultiSelectAdapter
import com.ralvirex.driverapp.adapter.JobHistoryRecyclerAdapter
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.util.RalvirexMessenger
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.JobHistoryViewModel
import com.ralvirex.driverapp.viewmodel.NavigationViewModel
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog
import java.text.DateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Acts as the view model's ContextProvider from onCreateView until onDestroy, when the reference
 * is cleared.
 */
class JobHistoryFragment : BaseFragment(), ContextProvider {

    /**
     * Created in setUpLists; setData replaces its list whenever the view model emits a new job
     * history.
     */
    private var adapter: JobHistoryRecyclerAdapter? = null

    private var viewModel: JobHistoryViewModel? = null

    // views
    private var rootView: View? = null
    private var headerView: View? = null
    private var dateTextView: TextView? = null
    private var noJobs: TextView? = null
    private var itemRecyclerView: RecyclerView? = null
    private var loading: ContentLoadingProgressBar? = null
    /**
     * The two dialog fields are rebuilt on every date-picker request; the time dialog is kept so
     * the date listener can show it after a date is picked.
     */
    private var filterDateDialog: DatePickerDialog? = null
    private var filterTimeDialog: TimePickerDialog? = null

    // filter views
    private var filteredDateTextView: TextView? = null
    private var paymentTypeLabel: TextView? = null
    private var priceLabel: TextView? = null

    private var filterRecyclerView: RecyclerView? = null
    private var filterMainContent: View? = null
    private var filterButtonLayout: View? = null

    private var filterClear: View? = null
    private var filterApply: View? = null
    private var filterTimeLayout: View? = null

    private var filterFromDateHolder: View? = null
    private var filterToDateHolder: View? = null
    private var filterFromDateText: TextView? = null
    private var filterToDateText: TextView? = null

    /**
     * Both adapters are initialized in setUpLists, which runs before setUpObservers; the observers
     * call setItems on them, so that order must hold.
     */
    private lateinit var paymentFilterAdapter: FilterMultiSelectAdapter
    private lateinit var priceFilterAdapter: FilterMultiSelectAdapter

    /**
     * The non-null assertion throws if this is called before onCreateView has inflated the layout.
     */
    override fun getRootView(): View {
        return rootView!!
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Scoped to this fragment through ViewModelProvider(this); the arguments, the context
        // provider and the lifecycle registration are set up again each time the view is created.
        viewModel = ViewModelProvider(this).get(JobHistoryViewModel::class.java)
        viewModel?.arguments = arguments
        viewModel?.setContextProvider(this)
        lifecycle.addObserver(viewModel!!)

        rootView = inflater.inflate(R.layout.fragment_job_history, container, false)

        rootView?.run {
            headerView = findViewById(R.id.header)
            dateTextView = findViewById(R.id.date)
            filteredDateTextView = findViewById(R.id.filter_select_time)
            noJobs = findViewById(R.id.no_job_history)
            paymentTypeLabel = findViewById(R.id.filter_select_job_type)
            priceLabel = findViewById(R.id.filter_select_price)
            filterMainContent = findViewById(R.id.filter_main_content)
            filterButtonLayout = findViewById(R.id.filter_functionality_container)
            filterClear = findViewById(R.id.filter_clear)
            filterApply = findViewById(R.id.filter_apply)
            filterTimeLayout = findViewById(R.id.filter_time_content)
            filterFromDateHolder = findViewById(R.id.filter_from_container)
            filterToDateHolder = findViewById(R.id.filter_to_container)
            filterFromDateText = findViewById(R.id.filter_from_text)
            filterToDateText = findViewById(R.id.filter_to_text)
            itemRecyclerView = findViewById(R.id.job_history_view)
            filterRecyclerView = findViewById(R.id.filter_payment_types_recycler_view)
            loading = findViewById(R.id.loading)
        }

        // Needs the views bound above, because it dereferences filterRecyclerView with a non-null
        // assertion.
        setUpLists()

        // Retry requests from either response type are passed to the activity's retry dialog; the
        // result is null when no baseActivity is available.
        viewModel?.setRetryProvider(object : RetryProvider {
            override fun retry(response: WebAPIConnection.ResponseObject): UUID? {
                return baseActivity?.retryDialog(response)
            }

            override fun retry(response: RalvirexMessenger.ResponseObject): UUID? {
                return baseActivity?.retryDialog(response)
            }
        })

        setUpOnClicks()
        setUpObservers()

        return rootView
    }

    override fun onStart() {
        super.onStart()
        // Tints the status bar with the theme's app_card colour while the screen is started;
        // onStop sets it back to transparent.
        val typedValue = TypedValue()
        requireContext().theme.resolveAttribute(R.attr.app_card, typedValue, true)
        requireActivity().window.statusBarColor = typedValue.data
    }

    override fun onStop() {
        super.onStop()
        requireActivity().window.statusBarColor = ContextCompat.getColor(requireContext(), R.color.transparent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dropping the provider here leaves the view model with no reference to the destroyed
        // fragment.
        viewModel?.setContextProvider(null)
    }

    override fun log(msg: String?) {
        MainApplication.log(msg)
    }

    /**
     * Adds 24 dp, converted to pixels, to the top inset, so the header sits that far below the
     * meter; the other three edges are used unchanged.
     */
    override fun onMeterVisible(left: Int, top: Int, right: Int, bottom: Int) {
        val px24 = UtilMethods.dpToPx(24)
        headerView?.setPadding(left, top + px24, right, bottom)
    }

    private fun setUpLists() {
        adapter = JobHistoryRecyclerAdapter(object : JobHistoryRecyclerAdapter.JobHistoryListeners {
            override fun itemClicked(job: Job, view: View) {
                viewModel?.onJobSelected(view, job)
            }
        })

        itemRecyclerView?.setHasFixedSize(true)
        itemRecyclerView?.layoutManager = GridLayoutManager(activity, resources.getInteger(R.integer.columns))
        itemRecyclerView?.adapter = adapter

        // Position 0 of a filter list is the clear entry. Other positions are shifted down by one
        // to index the view model's filter list, so tapping position 3 selects index 2.
        val paymentListener = object : FilterMultiSelectAdapter.ItemSelectedListener {
            override fun onItemSelected(pos: Int, isSelected: Boolean) {
                if (pos == 0) {
                    viewModel?.clearPaymentClicked()
                } else {
                    viewModel?.onPaymentFilterClicked(pos - 1, isSelected)
                }
            }
        }
        // Both filter adapters are tied to the same filterRecyclerView; showPriceFilter and
        // showPaymentType decide which one is attached.
        paymentFilterAdapter = FilterMultiSelectAdapter(paymentListener, filterRecyclerView!!)

        val priceListener = object : FilterMultiSelectAdapter.ItemSelectedListener {
            override fun onItemSelected(pos: Int, isSelected: Boolean) {
                if (pos == 0) {
                    viewModel?.clearPriceFiltersClicked()
                } else {
                    viewModel?.onPriceFilterClicked(pos - 1, isSelected)
                }
            }
        }
        priceFilterAdapter = FilterMultiSelectAdapter(priceListener, filterRecyclerView!!)

        filterRecyclerView?.setHasFixedSize(true)
        // The filter list and the job list use the same column count resource.
        filterRecyclerView?.layoutManager = GridLayoutManager(activity, resources.getInteger(R.integer.columns))
    }

    private fun setUpOnClicks() {
        rootView?.run {
            findViewById<View>(R.id.filter).setOnClickListener {
                viewModel?.onShowFilterPressed()
            }

            findViewById<View>(R.id.filter_close).setOnClickListener {
                viewModel?.onCloseFilterPressed()
            }

            // Closes this screen by asking the hosting MainActivity to remove its
            // JOB_HISTORY_DETAIL fragment.
            findViewById<View>(R.id.navigate_back).setOnClickListener {
                (requireActivity() as MainActivity).removeFragment(NavigationViewModel.FragmentDetail.JOB_HISTORY_DETAIL)
            }
        }
        priceLabel?.setOnClickListener {
            viewModel?.priceFilterClicked()
        }

        paymentTypeLabel?.setOnClickListener {
            viewModel?.paymentTypeFilterClicked()
        }

        filteredDateTextView?.setOnClickListener {
            viewModel?.calendarFilterClicked()
        }

        filterApply?.setOnClickListener {
            viewModel?.applyFilterClicked()
        }

        // true selects the "from" boundary of the date range and false selects the "to" boundary.
        filterFromDateHolder?.setOnClickListener {
            viewModel?.onFilterDateClicked(true)
        }

        filterToDateHolder?.setOnClickListener {
            viewModel?.onFilterDateClicked(false)
        }
    }

    private fun setUpObservers() {
        viewModel?.run {
            // Every observer is bound to viewLifecycleOwner, so updates stop when the view is
            // destroyed even though the view model lives on.
            jobHistoryLiveData.observe(viewLifecycleOwner, Observer { filteredJobHistory ->
                setData(filteredJobHistory)
            })
            dateFilterLiveData.observe(viewLifecycleOwner, Observer {
                setDate(it)
            })
            paymentTypeFiltersLiveData.observe(viewLifecycleOwner, Observer {
                paymentFilterAdapter.setItems(it)
            })
            priceFiltersLiveData.observe(viewLifecycleOwner, Observer {
                priceFilterAdapter.setItems(it)
            })
            filtersSelectedLiveData.observe(viewLifecycleOwner, Observer {
                paymentTypeLabel?.text = it.paymentTypes
                // A null price means no price filter is set, so the label shows the all-prices
                // text.
                priceLabel?.text = it.price ?: getString(R.string.job_history_all_prices)
            })
            showLoadingLiveData.observe(viewLifecycleOwner, Observer {
                if (it) loading?.show() else loading?.hide()
            })
            noContentLiveData.observe(viewLifecycleOwner, Observer {
                noJobs?.visibility = if (it) View.VISIBLE else View.GONE
            })
            showFiltersLiveData.observe(viewLifecycleOwner, Observer {
                // The filter container is looked up on each emission rather than cached in a
                // field.
                rootView?.findViewById<View>(R.id.filter_container)?.visibility = if (it) View.VISIBLE else View.GONE
            })
            showPriceFilter.observe(viewLifecycleOwner, Observer {
                showPriceFilter(it)
            })
            showPaymentTypeFilter.observe(viewLifecycleOwner, Observer {
                showPaymentType(it)
            })
            showCalendarFilter.observe(viewLifecycleOwner, Observer {
                showCalendar(it)
            })
            showDatePickerLiveData.observe(viewLifecycleOwner, Observer {
                onShowCalendarDialog(it)
            })
        }
    }

    /**
     * When shown, this attaches the price adapter and points the shared clear button at the price
     * filters. When hidden, only the visibility is restored, and the adapter and clear listener
     * stay as they were. The main filter content and the sub-list are always shown exclusively of
     * each other.
     */
    private fun showPriceFilter(show: Boolean) {
        if (show) {
            filterRecyclerView?.adapter = priceFilterAdapter
            filterClear?.setOnClickListener {
                viewModel?.clearPriceFiltersClicked()
            }
        }
        filterMainContent?.visibility = if (show) View.GONE else View.VISIBLE
        filterRecyclerView?.visibility = if (show) View.VISIBLE else View.GONE
        filterButtonLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Mirrors showPriceFilter for payment types, which use the same shared list and clear button.
     */
    private fun showPaymentType(show: Boolean) {
        if (show) {
            filterRecyclerView?.adapter = paymentFilterAdapter
            filterClear?.setOnClickListener {
                viewModel?.clearPaymentClicked()
            }
        }
        filterMainContent?.visibility = if (show) View.GONE else View.VISIBLE
        filterRecyclerView?.visibility = if (show) View.VISIBLE else View.GONE
        filterButtonLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The calendar section uses its own time layout and leaves filterRecyclerView's visibility
     * alone; the clear button is rebound to clear the date filter.
     */
    private fun showCalendar(show: Boolean) {
        if (show) {
            filterClear?.setOnClickListener {
                viewModel?.clearDateFilterClicked()
            }
        }
        filterTimeLayout?.visibility = if (show) View.VISIBLE else View.GONE
        filterMainContent?.visibility = if (show) View.GONE else View.VISIBLE
        filterButtonLayout?.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The date dialog is shown at once, and the time dialog is only built here. It is shown from
     * the date listener after onDateClicked, so the date always reaches the view model before the
     * time. Cancelling either dialog clears the date filter. pick tells the view model which
     * boundary is being edited.
     */
    private fun onShowCalendarDialog(pick: JobHistoryViewModel.CalendarPicker) {
        val baseActivity = requireActivity() as BaseActivity
        val onDateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
            viewModel?.onDateClicked(year, monthOfYear, dayOfMonth, pick)
            filterTimeDialog?.show(baseActivity.supportFragmentManager, TimePickerDialog::class.java.name)
        }

        // The dark style is used only when the default night mode is explicitly MODE_NIGHT_YES; a
        // follow-system setting gets the light style.
        val isDark = AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES

        val bookingDialog = DatePickerDialog()
        // Opens on the current date.
        bookingDialog.initialize(onDateSetListener, Calendar.getInstance())
        bookingDialog.setThemeDark(isDark)
        bookingDialog.setAccentColor(if (isDark) ContextCompat.getColor(baseActivity, R.color.accent) else ContextCompat.getColor(baseActivity, R.color.primary))
        bookingDialog.setOnCancelListener {
            viewModel?.clearDateFilterClicked()
        }
        filterDateDialog = bookingDialog
        bookingDialog.show(baseActivity.supportFragmentManager, DatePickerDialog::class.java.name)

        val timeDialog = TimePickerDialog()
        // Opens at 00:00:00, and the final false selects 12-hour display.
        timeDialog.initialize( { view, hourOfDay, minute, _ ->
            viewModel?.onTimeClicked(hourOfDay, minute, pick)
        }, 0, 0, 0, false)

        timeDialog.setThemeDark(isDark)
        timeDialog.setAccentColor(if (isDark) ContextCompat.getColor(baseActivity, R.color.accent) else ContextCompat.getColor(baseActivity, R.color.primary))
        timeDialog.setOnCancelListener {
            viewModel?.clearDateFilterClicked()
        }
        filterTimeDialog = timeDialog
    }

    /**
     * Formats the range for three places: the header, the filter summary and the from/to fields.
     * For example, with both ends on the same day at 09:05 and 17:30, the header shows that single
     * date and the summary reads "<date>, 09:05 - 17:30", because %02d pads the 9 to 09.
     */
    private fun setDate(range: Pair<Calendar, Calendar>) {
        val fromHour = range.first[Calendar.HOUR_OF_DAY]
        val fromMinute = range.first[Calendar.MINUTE]
        val toHour = range.second[Calendar.HOUR_OF_DAY]
        val toMinute = range.second[Calendar.MINUTE]

        val fromTime = String.format("%02d:%02d", fromHour, fromMinute)
        val toTime = String.format("%02d:%02d", toHour, toMinute)

        val fromDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(range.first.time)
        val toDate = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(range.second.time)
        // Both ends on the same day collapse to one date; otherwise they are joined with a dash.
        val date = if (fromDate == toDate) fromDate else "$fromDate - $toDate"

        dateTextView?.text = date
        filteredDateTextView?.text = "$date, $fromTime - $toTime"
        filterFromDateText?.text = fromDate
        filterToDateText?.text = toDate
    }

    /**
     * The list is only reassigned when it differs by equality, which avoids needless adapter
     * updates. On the first data the hidden list is scrolled to the top and faded in over 250 ms.
     * After that it is already visible, so the early return skips the animation on later updates.
     */
    private fun setData(filteredJobHistory: List<Job>) {
        if (adapter?.data != filteredJobHistory) {
            adapter?.data = filteredJobHistory
        }

        itemRecyclerView?.let {
            if (it.visibility == View.VISIBLE) return

            it.scrollToPosition(0)
            it.alpha = 0f
            it.visibility = View.VISIBLE
            it.animate().alpha(1f).setDuration(250).setListener(null).start()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): Fragment {
            return JobHistoryFragment()
        }
    }
}
