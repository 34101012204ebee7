/*
 * Shows a driver's balance and statement screen: two balance rows in a header, a transaction list
 * and a footer of payment options, all driven by LiveData from DriverPaymentViewModel.
 * onCreateView binds every view, attaches click handlers that forward to the view model, and
 * registers the observers last. The balance and sheet observers fill the same adapter and header
 * widgets. They differ in which date rows they show and how they pick each balance. The footer's
 * visibility is shared between the payment-option observers and the slide animation, whose state
 * is kept in viewModel.dateLayoutVisible.
 */
package com.ralvirex.driverapp.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.view.animation.DecelerateInterpolator

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.list.listItemsSingleChoice
import com.ralvirex.driverapp.BaseActivity
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.DriverSheetAdapter
import com.ralvirex.driverapp.adapter.DriverSheetHeadersAdapter
import com.ralvirex.driverapp.businesslogic.driversheets.controller.DriverSheetsController
import com.ralvirex.driverapp.businesslogic.driversheets.models.BalanceModel
import com.ralvirex.driverapp.interfaces.OnBackPressedListener
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.PaymentUtility
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.paymentHandlers.PaymentSubject
import com.ralvirex.driverapp.viewmodel.DriverPaymentViewModel

import java.text.DateFormat
import java.util.Calendar
import java.util.Locale

class DriverPaymentFragment : BaseFragment(), OnBackPressedListener {

    /**
     * Scoped to this fragment through ViewModelProvider(this), and also added as a lifecycle
     * observer in onCreateView.
     */
    private lateinit var viewModel: DriverPaymentViewModel
    private lateinit var rootView: View
    private lateinit var titleView: TextView
    /**
     * Shown when back is pressed or the footer is hidden. Hidden on resume and whenever the footer
     * is shown.
     */
    private lateinit var toolBarShiv: View
    private lateinit var paymentOverdue: TextView
    private lateinit var prevBalanceTitle: TextView
    private lateinit var prevBalanceValue: TextView
    private lateinit var currentBalanceTitle: TextView
    private lateinit var currentBalanceValue: TextView
    private lateinit var referenceNumberCont: LinearLayout
    private lateinit var referenceNumberValue: TextView
    private lateinit var issueDateCont: LinearLayout
    private lateinit var issueDateValue: TextView
    private lateinit var noTransaction: View
    private lateinit var sinceDateCont: LinearLayout
    private lateinit var sinceDateValue: TextView

    private lateinit var payByCardReader: View
    private lateinit var payByCardReaderText: TextView
    private lateinit var payByCardReaderBackground: View
    private lateinit var loadingTextCardReader: TextView

    private lateinit var dateButton: View
    private lateinit var payByLinkDialog: View
    private lateinit var payByLinkPreviousCard: View

    private lateinit var payByInstaPay: View

    private lateinit var payByLink: View

    private lateinit var lynkPay: View
    /**
     * Bound to pay_by_container. It starts GONE. The card reader, pay-by-link and lynk observers
     * only ever make it visible, while hideDateLayout and showDateLayout animate it out and back
     * in.
     */
    private lateinit var footer: View

    private lateinit var sheetLoader: ProgressBar
    private lateinit var list: RecyclerView
    /**
     * Second child of the ConcatAdapter, after the headers adapter. The balance and sheet
     * observers replace its items wholesale.
     */
    private lateinit var itemAdapter: DriverSheetAdapter

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        viewModel = ViewModelProvider(this).get(DriverPaymentViewModel::class.java)
        // Registers the view model with the fragment lifecycle, so it receives this fragment's
        // lifecycle events directly.
        lifecycle.addObserver(viewModel)
        rootView = inflater.inflate(R.layout.fragment_driver_payment, container, false)
        // inflate is called with attachToRoot false, so the view has no parent and its rootView is
        // the inflated view itself.
        footer = rootView.rootView.findViewById(R.id.pay_by_container)
        footer.visibility = View.GONE
        titleView = rootView.rootView.findViewById(R.id.title_view)
        toolBarShiv = rootView.rootView.findViewById(R.id.fToolBarShiv)
        paymentOverdue = rootView.rootView.findViewById(R.id.overduePayment)
        currentBalanceTitle = rootView.rootView.findViewById(R.id.currentBalanceTitle)
        currentBalanceValue = rootView.rootView.findViewById(R.id.currentBalanceValue)
        prevBalanceTitle = rootView.rootView.findViewById(R.id.prevBalanceTitle)
        prevBalanceValue = rootView.rootView.findViewById(R.id.prevBalanceValue)
        noTransaction = rootView.rootView.findViewById(R.id.no_transaction)
        referenceNumberCont = rootView.rootView.findViewById(R.id.referenceNumberCont)
        referenceNumberValue = rootView.rootView.findViewById(R.id.referenceNumberValue)
        issueDateCont = rootView.rootView.findViewById(R.id.issueDateCont)
        issueDateValue = rootView.rootView.findViewById(R.id.issueDateValue)
        sinceDateCont = rootView.rootView.findViewById(R.id.sinceDateCont)
        sinceDateValue = rootView.rootView.findViewById(R.id.sinceDateValue)
        dateButton = rootView.rootView.findViewById(R.id.date_button)

        payByCardReader = rootView.rootView.findViewById(R.id.pay_by_card_reader)
        payByCardReaderText = rootView.rootView.findViewById(R.id.pay_by_card_reader_Text)
        payByCardReaderBackground = rootView.rootView.findViewById(R.id.pay_by_card_reader_bg)
        loadingTextCardReader = rootView.rootView.findViewById(R.id.loading_text_card_reader)
        payByLinkDialog = rootView.rootView.findViewById(R.id.dialog_warning)
        payByLink = rootView.rootView.findViewById(R.id.pay_by_link)
        payByInstaPay = rootView.rootView.findViewById(R.id.insta_pay)
        lynkPay = rootView.rootView.findViewById(R.id.lynk_pay)
        payByLinkPreviousCard = rootView.rootView.findViewById(R.id.pay_by_previous_card)
        list = rootView.rootView.findViewById(R.id.list)
        sheetLoader = rootView.rootView.findViewById(R.id.sheet_loader)
        // setupList must run before setupObservers because the observers write to itemAdapter.
        // Observers go last so every lateinit view is bound before any callback can touch it.
        setupList()
        setUpDateButton()
        setupPayOptions()
        setHeaderIsLoading(true)
        setUpPayByLinkWarningDialog()
        setupObservers()
        return rootView
    }

    private fun setUpDateButton() {
        dateButton.setOnClickListener {
            viewModel.clickedOpenFilter()
        }
        // Stays hidden until the first balance arrives; the balance observer makes it visible.
        dateButton.visibility = View.GONE
    }

    private fun setupList() {
        list.layoutManager = LinearLayoutManager(requireContext())
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Reports the first visible position on every scroll. Positions are counted across
                // the whole ConcatAdapter, with header rows first.
                viewModel.onScrolled((list.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition())
            }
        })
        itemAdapter = DriverSheetAdapter()
        val concatAdapter = ConcatAdapter(DriverSheetHeadersAdapter(), itemAdapter)
        list.adapter = concatAdapter
    }

    private fun setupObservers() {
        // Handles the "since last statement" page. It stops the header loaders, swaps in
        // details.amounts and redraws the whole list, then jumps to the top. An empty list shows
        // the no-transaction view instead of the list.
        viewModel.balance.observe(viewLifecycleOwner) { balance ->
            setHeaderIsLoading(false)
            itemAdapter.items = balance.details.amounts
            itemAdapter.notifyDataSetChanged()
            list.scrollToPosition(0)
            noTransaction.visibility =
                if (balance.details.amounts.isEmpty()) View.VISIBLE else View.GONE
            // The loading observers also write list.visibility, so whichever callback runs last
            // decides it.
            list.visibility = if (balance.details.amounts.isEmpty()) View.GONE else View.VISIBLE
            setUpHeaderBalance(balance)
            setupDataForStartingPage(balance)
            dateButton.visibility = View.VISIBLE
        }

        // Same flow as the balance observer, but for one statement's items. It leaves dateButton
        // untouched and shows the reference and issue-date rows instead of the since date.
        viewModel.sheet.observe(viewLifecycleOwner) { details ->
            setHeaderIsLoading(false)
            itemAdapter.items = details.items
            itemAdapter.notifyDataSetChanged()
            list.scrollToPosition(0)
            noTransaction.visibility = if (details.items.isEmpty()) View.VISIBLE else View.GONE
            list.visibility = if (details.items.isEmpty()) View.GONE else View.VISIBLE
            setUpHeaderSheets(details)
            setupDateForSheet(details)
        }

        // While loading, the list is swapped for sheetLoader. When loading ends, the list is shown
        // again even if it is empty; the data observer may then hide it.
        viewModel.loadingBalance.observe(viewLifecycleOwner) { loading ->
            list.visibility = if (loading) View.GONE else View.VISIBLE
            sheetLoader.visibility = if (loading) View.VISIBLE else View.GONE
        }

        viewModel.loadingSheet.observe(viewLifecycleOwner) { loading ->
            list.visibility = if (loading) View.GONE else View.VISIBLE
            sheetLoader.visibility = if (loading) View.VISIBLE else View.GONE
        }

        viewModel.paymentNoLongerOverdue.observe(viewLifecycleOwner) {
            // Restarts the whole host activity instead of refreshing only this screen.
            requireActivity().recreate()
        }

        // Destructures four components. Only SUCCESS shows a toast, but every state is passed on
        // to setupPaymentOptions.
        viewModel.paymentStatus.observe(viewLifecycleOwner) { (enablePayment, statusMessage, statusColour, state) ->
            when (state) {
                PaymentSubject.State.SUCCESS -> {
                    Toast.makeText(context, R.string.payment_success_message, Toast.LENGTH_LONG).show()
                }
                else -> {}
            }
            setupPaymentOptions(enablePayment, statusMessage, statusColour)
        }

        viewModel.canWithdrawWithInstaPay.observe(viewLifecycleOwner) { enabled ->
            setUpPayWithInstaPay(enabled)
        }

        viewModel.payByPrevCardEnabled.observe(viewLifecycleOwner) {
            onPayByPrevCardEnabled(it)
        }

        // message is a string resource id, and 0 means no message, so the text is cleared. The
        // dialog is a view inside this layout, not a separate window.
        viewModel.showPayByLinkDialog.observe(viewLifecycleOwner) { (showDialog, message) ->
            payByLinkDialog.visibility = if (showDialog) View.VISIBLE else View.GONE
            rootView.findViewById<TextView>(R.id.dialog_pay_by_link_warning_message)?.apply {
                if (message == 0) {
                    text = null
                } else {
                    setText(message)
                }
            }
        }

        viewModel.paymentOverdue.observe(viewLifecycleOwner) { overdue ->
            paymentOverdue.visibility = if (overdue) View.VISIBLE else View.GONE
        }

        viewModel.cardReaderPayments.observe(viewLifecycleOwner) { cards ->
            payByCardReader.isEnabled = cards
            // Being disabled also hides the button. The footer is never hidden here, so it stays
            // shown once any option has enabled it.
            payByCardReader.visibility = if (cards) View.VISIBLE else View.GONE
            if (cards) {
                footer.visibility = View.VISIBLE
            }
        }

        viewModel.driverPayByLink.observe(viewLifecycleOwner) { link ->
            payByLink.isEnabled = true
            payByLink.visibility = if (link) View.VISIBLE else View.GONE
            if (link) {
                footer.visibility = View.VISIBLE
            }
        }

        viewModel.lynkPay.observe(viewLifecycleOwner) { lynk ->
            lynkPay.isEnabled = lynk
            lynkPay.visibility = if (lynk) View.VISIBLE else View.GONE
            if (lynk) {
                footer.visibility = View.VISIBLE
            }
        }

        viewModel.showFilterDialog.observe(viewLifecycleOwner) {
            // The pair carries the balance whose sheets become options, and the index to
            // pre-select.
            openDialog(it)
        }

        viewModel.errorBalance.observe(viewLifecycleOwner) { error ->
            if (error)
                // Errors only show a toast. The loaders and list are left as they are.
                Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_SHORT).show()
        }

        viewModel.errorSheet.observe(viewLifecycleOwner) { error ->
            if (error)
                Toast.makeText(requireContext(), R.string.error_message, Toast.LENGTH_SHORT).show()
        }

        viewModel.cardButtonText.observe(viewLifecycleOwner) {
            // The emitted value is a string resource id.
            payByCardReaderText.text = getString(it)
        }

        viewModel.showDateLayout.observe(viewLifecycleOwner) {
            if (it) {
                showDateLayout()
            } else {
                hideDateLayout()
            }
        }
    }

    /**
     * When disabled, the row is hidden and the method returns before reading the card. When
     * enabled, card must be non-null or the !! throws. The destructuring uses the first and third
     * components, the number and the type. If the type has no icon, the icon view keeps whatever
     * image it had. The click listener is attached again on each emission.
     */
    private fun onPayByPrevCardEnabled(it: DriverPaymentViewModel.SavedCardsUI) {
        payByLinkPreviousCard.visibility = if (it.enabled) View.VISIBLE else View.GONE
        if (!it.enabled) return
        val card = it.card!!
        val (cardNumber, _, type) = card
        val icon = rootView.findViewById<ImageView>(R.id.pay_by_previous_card_icon)
        val number = rootView.findViewById<TextView>(R.id.pay_by_previous_card_number)
        val drawable = PaymentUtility.getIconForCard(type)
        if (drawable != null) {
            icon.setImageDrawable(drawable)
        }
        number.text = cardNumber.toString()
        payByLinkPreviousCard.setOnClickListener {
            viewModel.onPayByLinkPrevCard(requireActivity() as MainActivity)
        }
    }

    /**
     * -1 is the sentinel for both statusColour and statusMessage. A colour of -1 selects the
     * hollow border drawable; any other value is treated as a colour resource. When enabled, the
     * button text shows and the status text hides. When disabled, the button text hides and
     * statusMessage shows unless it is -1. Example: (false, R.string.x, -1) gives a hollow border
     * with the text x shown.
     */
    private fun setupPaymentOptions(
        paymentsEnabled: Boolean,
        statusMessage: Int,
        statusColour: Int
    ) {
        if (paymentsEnabled) {
            if (statusColour == -1) {
                payByCardReaderBackground.background =
                    ContextCompat.getDrawable(requireContext(), R.drawable.card_view_hollow_border)
            } else {
                payByCardReaderBackground.setBackgroundColor(
                    ContextCompat.getColor(
                        requireContext(),
                        statusColour
                    )
                )
            }
            loadingTextCardReader.visibility = View.GONE
            payByCardReaderText.visibility = View.VISIBLE
            // Returns early so the disabled-state text handling below does not run.
            return
        } else if (statusColour == -1) {
            payByCardReaderBackground.background =
                ContextCompat.getDrawable(requireContext(), R.drawable.card_view_hollow_border)
        } else {
            payByCardReaderBackground.setBackgroundColor(
                ContextCompat.getColor(
                    requireContext(),
                    statusColour
                )
            )
        }
        payByCardReaderText.visibility = View.GONE
        if (statusMessage != -1) {
            loadingTextCardReader.visibility = View.VISIBLE
            loadingTextCardReader.setText(statusMessage)
        } else {
            loadingTextCardReader.visibility = View.GONE
        }
    }

    private fun setupDateForSheet(sheetModel: DriverSheetsController.SheetUI) {
        referenceNumberCont.visibility = View.VISIBLE
        issueDateCont.visibility = View.VISIBLE
        sinceDateCont.visibility = View.GONE
        // Formats the id with the default locale's number format.
        referenceNumberValue.text = String.format(Locale.getDefault(), "%d", sheetModel.id)
        // issue date
        val dateObj = UtilMethods.parseDate(sheetModel.date)
        dateObj?.let {
            val formatter =
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
            issueDateValue.text = formatter.format(dateObj.time)
        }
    }

    private fun setupDataForStartingPage(
        balanceModel: BalanceModel,
    ) {
        // Hides the rows that only apply to sheets. sinceDateCont changes only inside the let
        // below, so an unparseable date leaves it as it was.
        referenceNumberCont.visibility = View.GONE
        issueDateCont.visibility = View.GONE
        // since date
        val dateObj = UtilMethods.parseDate(balanceModel.lastPaymentDate)
        dateObj?.let {
            val formatter =
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
            sinceDateValue.text = formatter.format(dateObj.time)
            // Calendar months are zero-based, so this is 1 February 2000 at the current time of
            // day. Any parsed date before it, such as one in 1999, hides the since-date row.
            val earlyDate = Calendar.getInstance().apply {
                set(2000, 1, 1)
            }
            sinceDateCont.visibility =
                if (dateObj.before(earlyDate)) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }
    }

    /**
     * The `as` casts throw ClassCastException if the host is not a BaseActivity or MainActivity
     * when the button is tapped.
     */
    private fun setupPayOptions() {
        payByCardReader.setOnClickListener {
            viewModel.onPayByCardReaderClicked(requireActivity() as BaseActivity)
        }
        payByLink.setOnClickListener {
            viewModel.onPayByLinkClicked()
        }
        lynkPay.setOnClickListener {
            viewModel.onPayByLynk(requireActivity() as MainActivity)
        }
    }

    /**
     * Only visibility follows the flag. The listener is set again on every emission, even when the
     * view is hidden.
     */
    private fun setUpPayWithInstaPay(canWithdrawWithInstaPay: Boolean) {
        payByInstaPay.visibility = if (canWithdrawWithInstaPay) View.VISIBLE else View.GONE
        payByInstaPay.setOnClickListener {
            viewModel.onInstaPayClicked(requireActivity() as MainActivity)
        }
    }

    private fun setUpPayByLinkWarningDialog() {
        rootView.findViewById<TextView>(R.id.dialog_pay_by_link_warning_title)
            .setText(R.string.pay_by_link)
        // Agree and disagree both go to the view model. The dialog's visibility then changes
        // through showPayByLinkDialog.
        rootView.findViewById<View>(R.id.agreeButton).setOnClickListener {
            viewModel.onShowPayByLinkPaymentDialog(requireActivity() as MainActivity)
        }
        rootView.findViewById<View>(R.id.disagreeButton).setOnClickListener {
            viewModel.payByLinkDialogCanceled()
        }
    }

    /**
     * Each balance row shows either its spinner or its title and value, never both. The loaders
     * are looked up on each call.
     */
    private fun setHeaderIsLoading(showLoading: Boolean) {
        val currentLoader =
            rootView.findViewById<ProgressBar>(R.id.currentBalanceLoader)
        val prevLoader =
            rootView.findViewById<ProgressBar>(R.id.prevBalanceLoader)
        currentLoader.visibility = if (showLoading) View.VISIBLE else View.GONE
        prevLoader.visibility = if (showLoading) View.VISIBLE else View.GONE
        prevBalanceTitle.visibility = if (showLoading) View.GONE else View.VISIBLE
        prevBalanceValue.visibility = if (showLoading) View.GONE else View.VISIBLE
        currentBalanceValue.visibility = if (showLoading) View.GONE else View.VISIBLE
        currentBalanceTitle.visibility = if (showLoading) View.GONE else View.VISIBLE
    }

    /**
     * Index 0 is always "since last statement". If there are sheets, index 1 is "current
     * statement", followed by the sheets in reverse order with the first reversed item dropped.
     * Example: sheets [A, B, C] become [since, current, past B, past A]. Sheets whose date fails
     * to parse are dropped, which shifts later indices. initialSelection is model.second, and the
     * !! throws if it is null. The index chosen in this list goes to onFilterClicked.
     */
    private fun openDialog(model: Pair<BalanceModel, Int?>) {
        val list = mutableListOf(getString(R.string.since_last_statement))
        val sheet = model.first
        if (sheet.sheets.isNotEmpty()) {
            val formatter: DateFormat =
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
            list.add(getString(R.string.current_statement))
            list.addAll(
                sheet.sheets.reversed().drop(1).mapNotNull {
                    UtilMethods.parseDate(it.date)?.let { date ->
                        getString(
                            R.string.past_statement,
                            formatter.format(date.time)
                        )
                    }
                }
            )
        }
        val materialDialog = UtilMethods.makeDialog(requireContext())
        materialDialog.title(R.string.select_driver_sheet)
        materialDialog.listItemsSingleChoice(items = list, initialSelection = model.second!!) { _, index, _ ->
            viewModel.onFilterClicked(index)
        }
        materialDialog.positiveButton(R.string.ok)
        UtilMethods.showDialog(materialDialog)
    }

    private fun hideDateLayout() {
        toolBarShiv.visibility = View.VISIBLE
        // The shiv is always shown. The slide-out runs only if the view model says the footer is
        // visible.
        if (!viewModel.dateLayoutVisible) return
        // Slides the footer down by its own height and fades it out, then sets it to GONE once the
        // animation ends.
        footer.animate()
            .translationY(footer.height.toFloat())
            .alpha(0f)
            .setDuration(300L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction {
                footer.visibility = View.GONE
            }
        // The flag flips as soon as the animation starts, so repeated calls during the animation
        // do not start it again.
        viewModel.dateLayoutVisible = false
    }

    private fun showDateLayout() {
        toolBarShiv.visibility = View.GONE
        // The shiv is always hidden. The slide-in runs only if the flag says the footer is not
        // already visible.
        if (viewModel.dateLayoutVisible) return
        // Makes the footer visible as the animation starts, then slides it back to its resting
        // position and fades it to fully opaque.
        footer.animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(300L)
            .setInterpolator(DecelerateInterpolator())
            .withStartAction {
                footer.visibility = View.VISIBLE
            }
        viewModel.dateLayoutVisible = true
    }

    /**
     * For the first row, the outstanding amount wins over the previous balance. If both are null,
     * the title is blank and the value is 0. For the second row, currentBalance is used only when
     * current is true and the value is non-null. Otherwise the previous balance is used (or 0)
     * under the "previous" title. Example: outstanding null, previous -500 and current false puts
     * -500 in debit colour in both rows.
     */
    private fun setUpHeaderBalance(balanceModel: BalanceModel) {
        titleView.text = getString(R.string.since_last_statement)
        var prevBlnc = 0
        when {
            balanceModel.outstandingAmount != null -> {
                prevBalanceTitle.text = getString(R.string.outstanding_driver_balance)
                prevBlnc = balanceModel.outstandingAmount!!
            }

            balanceModel.previousBalance != null -> {
                prevBalanceTitle.text = getString(R.string.previous_driver_balance)
                prevBlnc = balanceModel.previousBalance!!
            }

            else -> prevBalanceTitle.text = ""
        }
        prevBalanceValue.text = DataStore.getCurrencyString(prevBlnc.toLong())
        prevBalanceValue.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (prevBlnc >= 0) R.color.new_navy else R.color.debit_color
            )
        )

        var currBlnc = 0
        val balance = balanceModel.currentBalance
        if (balanceModel.current && balance != null) {
            currBlnc = balance
        } else {
            if (balanceModel.previousBalance != null) {
                currBlnc = balanceModel.previousBalance!!
            }
            // The title is rewritten only in this fallback. Otherwise it keeps whatever text it
            // already had.
            currentBalanceTitle.setText(R.string.previous_driver_balance)
        }

        currentBalanceValue.text = DataStore.getCurrencyString(currBlnc.toLong())
        currentBalanceValue.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (currBlnc < 0) R.color.debit_color else R.color.new_navy
            )
        )
    }

    /**
     * The title reads "current statement" when details.last is true. Otherwise it reads "past
     * statement" with the sheet's date, or is empty if the date does not parse.
     */
    private fun setUpHeaderSheets(details: DriverSheetsController.SheetUI) {
        if (details.last) {
            titleView.text = getString(R.string.current_statement)
        } else {
            val formatter: DateFormat =
                DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
            titleView.text = UtilMethods.parseDate(details.date)?.let {
                getString(
                    R.string.past_statement,
                    formatter.format(it.time)
                )
            } ?: ""
        }

        currentBalanceTitle.setText(R.string.current_driver_balance)
        // The title is reset to "current" first. For a non-current sheet it is overwritten, and
        // pervBalance fills this row, so both rows then show the same value. Null balances show as
        // 0.
        val balance = if (details.isCurrent) {
            details.currentBalance ?: 0L
        } else {
            currentBalanceTitle.setText(R.string.previous_driver_balance)
            details.pervBalance ?: 0L
        }
        currentBalanceValue.text = DataStore.getCurrencyString(balance)
        currentBalanceValue.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (balance >= 0L) R.color.new_navy else R.color.debit_color
            )
        )

        prevBalanceTitle.setText(R.string.previous_driver_balance)
        // The second row always shows pervBalance, whether or not the sheet is current.
        val previousBalance = details.pervBalance ?: 0L
        prevBalanceValue.text = DataStore.getCurrencyString(previousBalance)
        prevBalanceValue.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (previousBalance < 0L) R.color.debit_color else R.color.new_navy
            )
        )
    }

    /**
     * Returns the inflated view. Calling it before onCreateView throws, because rootView is
     * lateinit.
     */
    override fun getRootView(): View {
        return rootView
    }

    override fun onBackPressed(): Boolean {
        // Restores the toolbar shiv and returns false.
        toolBarShiv.visibility = View.VISIBLE
        return false
    }

    override fun onResume() {
        super.onResume()
        // Hides the shiv each time the fragment resumes.
        toolBarShiv.visibility = View.GONE
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) return
        // When shown again, the shiv is hidden and the footer slides in unless the view model
        // already marks it visible.
        showDateLayout()
    }
}
