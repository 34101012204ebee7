/*
 * Fills a job's address card view: pickup and destination lines, price with surge or incentive,
 * bid background, status, scheduled time, payment type, capabilities and challenge icons. Callers
 * first call setJob to copy the job into a private CardDetails snapshot and to pick its pickup and
 * destination stages. They then set the showStatus, showTime and showVias flags and call build
 * last, which reads the snapshot and the flags to set text and visibility on views found under
 * rootView. An optional expanded card with via rows is filled alongside the collapsed card, and
 * expandToShowVia cross-fades between the two. Challenge icons load on an IO coroutine and are
 * bound on the main thread after build returns.
 */
package com.ralvirex.driverapp.view

import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.incentive.ChallengeJobIconsAdapter
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.incentives.controller.IncentiveController
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Job
import com.ralvirex.driverapp.businesslogic.jobhistory.models.JobStage
import com.ralvirex.driverapp.businesslogic.jobhistory.models.Status
import com.ralvirex.driverapp.businesslogic.utils.scheduledPickupDate
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.UtilMethods
import com.google.android.material.color.MaterialColors
import java.text.DateFormat
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get

/**
 * Builder whose setters return this so calls can be chained; it implements KoinComponent so
 * setupChallenges can resolve IncentiveController with get().
 */
class AddressCardBuilder(val rootView: View) : KoinComponent {

	/**
	 * Snapshot of the job; it must be set by setJob before build, or reading it throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var details: CardDetails
	private var pickupStage: JobStage? = null
	/**
	 * Expanded card holding the via rows; it is assigned only in setUpViasExpanded, so
	 * expandToShowVia needs that step to have run.
	 */
	private lateinit var addressViaCard: View
	private lateinit var addressCard: View
	private var showJobStatus = false
	private var destinationStage: JobStage? = null
	/**
	 * Non-null only when the job has both a challenge name and icon ids.
	 */
	private var challengeProgress: Challenge? = null
	private var shouldShowtime: Boolean = false
	private var canShowVia: Boolean = false
	private var shouldShowVia: Boolean = false
	/**
	 * Becomes true once setUpViasExpanded adds at least one via row; nothing shown here resets it.
	 */
	var hasVias: Boolean = false

	/**
	 * Replaces the snapshot each call, so values from an earlier job do not carry over into the
	 * new card.
	 */
	fun setJob(job: Job): AddressCardBuilder {
		details = CardDetails()
		details.cost = job.getEarning()
		details.isCurrentBid = job.isCurrentBid
		details.othersHaveBid = job.othersHaveBid
		details.highlyReliablePassenger = job.isPassengerReliability()
		details.incentiveAmount = job.getIncentiveAmountNotNull()
		details.hasIncentive = job.getIncentiveAmountNotNull() > 0
		details.surgePercentage = job.getSurgePercentageNotNull()
		details.scheduledPickupDate = job.scheduledPickupDate
		details.jobStatus = when (job.archiveReason) {
			Status.Cancelled -> JobStatus.CANCELLED
			Status.NoJob -> JobStatus.NO_FARE
			Status.Completed -> JobStatus.COMPLETED
			else -> null
		}
		// The first PICKUP stage is used, while the destination below is the last DESTINATION
		// stage; any other stage is treated as a via in setUpViasExpanded.
		pickupStage = job.getStagesNotNull().find { it.stageType == JobStage.StageType.PICKUP }
		destinationStage =
			job.getStagesNotNull().findLast { stage -> stage.stageType == JobStage.StageType.DESTINATION }
		details.stages.addAll(job.getStagesNotNull())
		// Cleared first so that a job without a challenge does not keep the previous job's
		// challenge.
		challengeProgress = null
		val challengeName = job.challengeName
		val icons = job.challengeIconIds
		if (challengeName != null && icons != null) {
			challengeProgress = Challenge(challengeName, icons)
		}
		// Capabilities and payment method are only copied when present; otherwise the fresh
		// snapshot keeps "" and null, which hide those rows.
		job.capabilities?.also { details.capabilities = it }
		job.paymentMethod?.also { details.paymentType = paymentTypeFromString(it) }
		return this
	}

	fun showStatus(showJobStatus: Boolean): AddressCardBuilder {
		this.showJobStatus = showJobStatus
		return this
	}

	fun showTime(shouldShowtime: Boolean): AddressCardBuilder {
		this.shouldShowtime = shouldShowtime
		return this
	}

	fun showVias(showVias: Boolean): AddressCardBuilder {
		this.shouldShowVia = showVias
		return this
	}

	/**
	 * Order matters: setUpCard sets the currently_bid background to the plain drawable, and
	 * setUpBackground runs after it to put the bid-specific drawable in its place.
	 */
	fun build(): AddressCardBuilder {
		// Tries the included card id, then the plain card id, and falls back to rootView itself
		// when neither is found.
		addressCard = rootView.findViewById(R.id.address_card_include)
			?: rootView.findViewById(R.id.address_card)
			?: rootView
		// Via rows live only on the expanded card, so the collapsed card's via holder is always
		// hidden, and its alpha is reset in case an earlier cross-fade left it faded.
		addressCard.findViewById<View>(R.id.via_holder).visibility = View.GONE
		addressCard.alpha = 1.0f
		setUpCard(addressCard, details)
		if (canShowVia) {
			setUpViasExpanded(rootView, details)
		}
		if (shouldShowVia) {
			setUpVias(addressCard, details)
		}
		if (shouldShowtime) {
			setUpTime(addressCard, details)
			// The expanded card also needs the time, since it covers the collapsed card once fully
			// faded in.
			if (canShowVia) {
				setUpTime(addressViaCard, details)
			}
		}
		if (showJobStatus) {
			setUpStatus(addressCard, details)
		}
		setUpBackground(details)
		setupChallenges(addressCard)
		setupPaymentTypeAndCapabilities(addressCard, details)
		addressCard.requestLayout()
		return this
	}

	/**
	 * The middle divider separates the two items, so it shows only when both are shown; the bottom
	 * divider shows when either one is.
	 */
	private fun setupPaymentTypeAndCapabilities(view: View, details: CardDetails) {
		val divider2 = view.findViewById<View>(R.id.payment_type_div_middle)
		val divider3 = view.findViewById<View>(R.id.payment_type_div_bottom)
		val paymentTypeImage = view.findViewById<ImageView>(R.id.payment_type_icon)
		val paymentTypeText = view.findViewById<TextView>(R.id.payment_type_text)
		val capabilitiesImage = view.findViewById<ImageView>(R.id.capabilities_icon)
		val capabilitiesText = view.findViewById<TextView>(R.id.capabilities_text)

		val showCapabilities = details.capabilities.isNotEmpty()
		val showPaymentType = details.paymentType != null

		capabilitiesImage.isVisible = showCapabilities
		capabilitiesText.isVisible = showCapabilities
		if (showCapabilities) {
			capabilitiesText.text = details.capabilities
		}

		paymentTypeImage.isVisible = showPaymentType
		paymentTypeText.isVisible = showPaymentType
		details.paymentType?.let {
			paymentTypeText.text = paymentTypeText.context.getText(it.getDetails().name)
			paymentTypeImage.setImageDrawable(paymentTypeImage.context.getDrawable(it.getDetails().image))
		}

		divider2.isVisible = showCapabilities && showPaymentType
		divider3.isVisible = showCapabilities || showPaymentType
	}

	/**
	 * If incentives are turned off in driver settings, the method returns before touching the
	 * challenge views, so they keep whatever state the layout gave them.
	 */
	private fun setupChallenges(rootView: View) {
		val driverSettings = ApiConfiguration.driverSettings
		if (!driverSettings.showIncentives()) {
			return
		}

		val challengeHolder = rootView.findViewById<View>(R.id.challenge)
		challengeHolder.visibility = View.GONE

		challengeProgress?.let { challenge ->
			// Load the icon images in parallel, then fill the challenge views on the main thread
			CoroutineScope(Dispatchers.IO).launch {
				val controller: IncentiveController = get()
				// awaitAll returns results in the order of challenge.icons, so the adapter shows
				// the icons in the job's order even though they load at the same time.
				val icons = ArrayList(challenge.icons.map { icon ->
					async { controller.getImageForId(icon) }
				}.awaitAll())
				withContext(Dispatchers.Main) {
					val challengeTitle = rootView.findViewById<TextView>(R.id.challenge_title)
					val challengeProgressText =
						rootView.findViewById<View>(R.id.challenge_progress)
					val challengeTotalText = rootView.findViewById<View>(R.id.challenge_total)
					val iconList = rootView.findViewById<RecyclerView>(R.id.iconList)
					challengeProgressText.isGone = true
					challengeTotalText.isGone = true
					iconList.layoutManager =
						LinearLayoutManager(
							challengeHolder.context,
							LinearLayoutManager.HORIZONTAL,
							false
						)

					// The adapter and its ItemDecoration are created only the first time; later
					// builds reuse the adapter and swap its items, so decorations do not pile up
					// on the RecyclerView.
					if (iconList.adapter == null) {
						val adapter = ChallengeJobIconsAdapter()
						adapter.items = icons
						iconList.adapter = adapter
						iconList.addItemDecoration(ChallengeJobIconsAdapter.ItemDecorator(80))
					} else {
						val adapter = iconList.adapter as ChallengeJobIconsAdapter
						adapter.items = icons
						adapter.notifyDataSetChanged()
					}
					// For example, two icon ids give two icons and the generic multi-challenge
					// title; a single icon shows the challenge's own name.
					if (icons.size > 1) {
						challengeTitle.text =
							rootView.context.getString(R.string.mutli_challenge)
					} else {
						challengeTitle.text = challenge.name
					}
					challengeHolder.visibility = View.VISIBLE
				}
			}
		}
	}

	/**
	 * Nothing is shown when the job's archive reason did not map to a JobStatus; each status uses
	 * one colour for both the text and the inner background.
	 */
	private fun setUpStatus(addressCard: View, booking: CardDetails) {
		val jobStatus = booking.jobStatus ?: return
		val statusHolder = addressCard.findViewById<View>(R.id.status_holder)
		val statusTextView = addressCard.findViewById<TextView>(R.id.status_text)
		val statusInner = addressCard.findViewById<View>(R.id.status_inner_bg)

		val colorResource = when (jobStatus) {
			JobStatus.NO_FARE -> R.color.completed_job_no_fare
			JobStatus.COMPLETED -> R.color.completed_job_completed
			JobStatus.CANCELLED -> R.color.completed_job_canceled
		}
		val stringResource = when (jobStatus) {
			JobStatus.NO_FARE -> R.string.card_no_fare
			JobStatus.COMPLETED -> R.string.card_completed
			JobStatus.CANCELLED -> R.string.card_cancelled
		}

		statusTextView.text = addressCard.context.getString(stringResource)
		statusTextView.setTextColor(ContextCompat.getColor(addressCard.context, colorResource))
		statusInner.setBackgroundColor(ContextCompat.getColor(addressCard.context, colorResource))
		statusHolder.visibility = View.VISIBLE
	}

	/**
	 * Shows the expand arrow only when at least one stage has type VIA; the else branch hides it.
	 */
	private fun setUpVias(rootView: View, booking: CardDetails) {
		if (shouldShowVia) {
			val expandArrow = rootView.findViewById<View>(R.id.expand)
			val show = booking.stages.any { stage -> stage.stageType == JobStage.StageType.VIA }
			expandArrow.visibility = if (show) View.VISIBLE else View.GONE
		} else {
			val expandArrow = rootView.findViewById<View>(R.id.expand)
			expandArrow.visibility = View.GONE
		}
	}

	/**
	 * The job's own bid takes priority over other drivers' bids; with neither, the plain inner
	 * drawable is used.
	 */
	private fun setUpBackground(booking: CardDetails) {
		val currentBid = rootView.findViewById<View>(R.id.currently_bid)
		if (booking.isCurrentBid) {
			currentBid.background = ContextCompat
				.getDrawable(currentBid.context, R.drawable.bg_currently_has_bids)
		} else if (booking.othersHaveBid) {
			currentBid.background = ContextCompat
				.getDrawable(currentBid.context, R.drawable.bg_currently_has_other_bids)
		} else {
			currentBid.background = ContextCompat
				.getDrawable(currentBid.context, R.drawable.bg_currently_has_bids_inner)
		}
	}

	/**
	 * When there is no scheduled pickup date the time views are left as they are; when there is
	 * one, the content card gets a 20dp top margin and the time is shown in the device's short
	 * time format.
	 */
	private fun setUpTime(addressCard: View, booking: CardDetails) {
		val timeText = addressCard.findViewById<TextView>(R.id.time_text)
		val contentHolder = addressCard.findViewById<CardView>(R.id.content_holder)
		val timeHolder = addressCard.findViewById<View>(R.id.time_holder)
		booking.scheduledPickupDate?.let {
			timeHolder.visibility = View.VISIBLE
			val params = contentHolder.layoutParams as ViewGroup.MarginLayoutParams
			params.setMargins(0, UtilMethods.dpToPx(20), 0, 0)
			timeText.text = DateFormat.getTimeInstance(DateFormat.SHORT).format(it.time)
			timeText.visibility = View.VISIBLE
		}
	}

	private fun setUpCard(addressCard: View, booking: CardDetails) {
		pickupStage?.let {
			val (lineOne, lineTwo) = formatAddress(it)
			val pickupText = addressCard.findViewById<TextView>(R.id.pickup)
			val pickupLineTwo = addressCard.findViewById<TextView>(R.id.pickup_line_two)
			pickupText.text = lineOne
			pickupLineTwo.isVisible = lineTwo.isNotBlank()
			pickupLineTwo.text = lineTwo
		}
		destinationStage?.let {
			val (lineOne, lineTwo) = formatAddress(it)
			val destinationText = addressCard.findViewById<TextView>(R.id.destination)
			val destinationLineTwo =
				addressCard.findViewById<TextView>(R.id.destination_line_two)
			destinationText.text = lineOne
			destinationLineTwo.isVisible = lineTwo.isNotBlank()
			destinationLineTwo.text = lineTwo
		}
		// Looked up from the card passed in, so the same code fills both the collapsed and the
		// expanded card.
		val surgePrice = addressCard.findViewById<TextView>(R.id.surge_price)
		val oldSurgePrice = addressCard.findViewById<TextView>(R.id.old_price)
		val surgeIcon = addressCard.findViewById<View>(R.id.surge_icon)
		val surgePriceHolder = addressCard.findViewById<CardView>(R.id.surge_price_holder)
		val surgeDivider = addressCard.findViewById<View>(R.id.divider)
		val priceText = addressCard.findViewById<TextView>(R.id.price)
		val priceTextHolder = addressCard.findViewById<View>(R.id.priceHolder)
		val incentiveHolder = addressCard.findViewById<View>(R.id.incentive_holder)
		val incentiveAmount = addressCard.findViewById<TextView>(R.id.incentive_amount)
		val incentivePlus = addressCard.findViewById<TextView>(R.id.incentive_plus)
		val reliabilityIcon = addressCard.findViewById<ImageView>(R.id.passenger_reliability)
		val pickupMarker = addressCard.findViewById<View>(R.id.pick_up_marker)
		val currentBid = addressCard.findViewById<View>(R.id.currently_bid)

		// Only one price style is chosen: a surge shows the surge price, otherwise an incentive
		// shows the incentive box, otherwise the plain price shows if the cost is non-zero. A cost
		// of 0 with no surge and no incentive shows no price.
		val showSurge = booking.surgePercentage > 0
		val showIncentive = booking.hasIncentive
		val showIncentiveBox = !showSurge && showIncentive
		val showCost = !showSurge && !showIncentive && booking.cost != 0L

		// In incentive mode the surge price card is reused in navy on the app background colour to
		// show the base cost, followed by plus and the incentive amount.
		if (showIncentiveBox) {
			surgePrice.setTextColor(
				ContextCompat.getColor(
					addressCard.context,
					R.color.new_navy
				)
			)
			surgePriceHolder.setCardBackgroundColor(
				MaterialColors.getColor(
					addressCard.context,
					R.attr.app_background_second, Color.WHITE
				)
			)

			surgePrice.visibility = View.VISIBLE
			surgePriceHolder.visibility = View.VISIBLE
			surgeDivider.visibility = View.GONE

			surgePrice.text = DataStore.getCurrencyString(booking.cost)

			incentivePlus.visibility = View.VISIBLE
			incentiveAmount.text = DataStore.getCurrencyString(booking.incentiveAmount)
			incentiveHolder.visibility = View.VISIBLE
		} else {
			surgePrice.setTextColor(Color.WHITE)
			surgePriceHolder.setCardBackgroundColor(
				ContextCompat.getColor(
					addressCard.context,
					R.color.prebooking_release
				)
			)

			surgePrice.text = DataStore.getCurrencyString(booking.cost)
			surgeDivider.visibility = if (showSurge) View.VISIBLE else View.GONE
			surgePrice.visibility = if (showSurge) View.VISIBLE else View.GONE
			surgePriceHolder.visibility = if (showSurge) View.VISIBLE else View.GONE

			if (showSurge) {
				// Works back from the surged cost to the pre-surge price: a cost of 1200 with a
				// surge of 20 gives a multiplier of 1.2 and a struck-through old price of 1000,
				// with any fraction dropped by toLong.
				val surgeMultiplier = ((booking.surgePercentage * 0.01) + 1)
				oldSurgePrice.text = DataStore.getCurrencyString((booking.cost / surgeMultiplier).toLong())
				oldSurgePrice.paintFlags = oldSurgePrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
			}

			incentiveAmount.text = DataStore.getCurrencyString(booking.incentiveAmount)
			// With a surge the incentive can still show next to the surge price, since
			// showIncentive does not depend on showSurge.
			incentiveHolder.visibility = if (showIncentive) View.VISIBLE else View.GONE
			incentivePlus.visibility = if (showIncentive) View.VISIBLE else View.GONE
		}

		oldSurgePrice.visibility = if (showSurge) View.VISIBLE else View.GONE
		surgeIcon.visibility = if (showSurge) View.VISIBLE else View.GONE

		priceText.text = DataStore.getCurrencyString(booking.cost)
		priceText.visibility = if (showCost) View.VISIBLE else View.GONE
		priceTextHolder.visibility = if (showCost) View.VISIBLE else View.GONE

		// A highly reliable passenger gets the reliability icon in place of the normal pickup
		// marker.
		pickupMarker.visibility = if (booking.highlyReliablePassenger) View.GONE else View.VISIBLE
		reliabilityIcon.visibility =
			if (booking.highlyReliablePassenger) View.VISIBLE else View.GONE

		currentBid.background = ContextCompat
			.getDrawable(currentBid.context, R.drawable.bg_currently_has_bids_inner)
	}

	// Splits the address at its first comma into a first line and a trimmed second line
	private fun formatAddress(stage: JobStage): Pair<String, String> {
		// A null address gives two empty lines; with no comma, the second line is empty. For
		// example "A, B" gives "A" and "B", and text after the first comma keeps any later commas.
		var line1 = stage.address ?: return Pair("", "")
		var line2 = ""
		if (line1.contains(",")) {
			line2 = line1.substring(line1.indexOf(",") + 1).trim()
			line1 = line1.substring(0, line1.indexOf(","))
		}
		return Pair(line1, line2)
	}

	/**
	 * The expanded card starts fully transparent, so it stays hidden until expandToShowVia raises
	 * its alpha. It is filled with the same pickup, destination and price as the collapsed card.
	 */
	private fun setUpViasExpanded(rootView: View, booking: CardDetails) {
		addressViaCard = rootView.findViewById(R.id.address_card_expanded_include)
		addressViaCard.alpha = 0.0f
		setUpCard(addressViaCard, details)

		val linearLayout = addressViaCard.findViewById<View>(R.id.via_holder) as LinearLayout
		// Every stage other than the chosen pickup and destination becomes a row, whatever its
		// type. This includes a second PICKUP or an earlier DESTINATION.
		booking.stages
			.filter { it != pickupStage && it != destinationStage }
			.forEach {
				hasVias = true
				val layoutInflater = LayoutInflater.from(linearLayout.context)
				// Inflated with no parent, so the row gets default LinearLayout params when it is
				// added below.
				val viewVia = layoutInflater.inflate(R.layout.view_via_location, null)
				val viaBox = viewVia.findViewById<TextView>(R.id.via)
				val viaBoxLineTwo = viewVia.findViewById<TextView>(R.id.via_line_two)
				val addressText = it.address
				// A null or blank address hides both lines of the row, though the row itself is
				// still added.
				val viaInfoVisibility =
					if (addressText?.isNotBlank() == true) View.VISIBLE else View.GONE
				viaBox.visibility = viaInfoVisibility
				viaBoxLineTwo.visibility = viaInfoVisibility
				if (addressText?.contains(',') == true) {
					viaBox.text = addressText.substring(0, addressText.indexOf(","))
					viaBoxLineTwo.text = addressText.substring(addressText.indexOf(",")+1).trim()
				} else {
					viaBox.text = it.address
					viaBoxLineTwo.text = ""
				}
				linearLayout.addView(viewVia)
			}
		// The collapsed card offers the expand icon only when via rows exist; the expanded card's
		// own copy is always hidden.
		val expandFurtherIcon = addressCard.findViewById<View>(R.id.expand_for_via_holder)
		expandFurtherIcon.visibility = if (hasVias) View.VISIBLE else View.GONE
		addressViaCard.findViewById<View>(R.id.expand_for_via_holder)
			.visibility = View.GONE
	}

	/**
	 * Cross-fades the two cards so their alphas always add up to 1: an offset of 0 shows only the
	 * collapsed card, 0.5 shows each at half, and 1 shows only the expanded card.
	 */
	fun expandToShowVia(slideOffset: Float) {
		addressCard.alpha = 1.0f - slideOffset
		addressViaCard.alpha = slideOffset
	}

	/**
	 * Matching ignores case, so "cash" gives CASH; any other string, including an empty one, gives
	 * LOYALTY.
	 */
	private fun paymentTypeFromString(paymentMethod: String): PaymentType {
		return when (paymentMethod.uppercase()) {
			"ACCOUNT" -> PaymentType.ACCOUNT
			"CARD" -> PaymentType.CARD
			"CASH" -> PaymentType.CASH
			else -> PaymentType.LOYALTY
		}
	}

	/**
	 * Plain holder of the values build reads; its defaults (zero cost, no surge, no status, no
	 * payment type, empty capabilities) hide the matching sections.
	 */
	private class CardDetails {
		var cost:Long = 0
		var surgePercentage: Int = 0
		var scheduledPickupDate: Calendar? = null
		var isCurrentBid: Boolean = false
		var othersHaveBid: Boolean = false
		var highlyReliablePassenger: Boolean = false
		var hasIncentive: Boolean = false
		var incentiveAmount: Long = 0
		var jobStatus: JobStatus? = null
		var paymentType: PaymentType? = null
		var stages: MutableList<JobStage> = mutableListOf()
		var capabilities: String = ""
	}

	enum class JobStatus {
		NO_FARE,
		COMPLETED,
		CANCELLED
	}

	data class Challenge(val name: String, val icons: List<Int>)

	/**
	 * String and drawable resource ids that setupPaymentTypeAndCapabilities uses for the payment
	 * row's label and icon.
	 */
	data class PaymentTypeDetails(@StringRes val name: Int, @DrawableRes val image: Int)
	/**
	 * Each constant supplies its own label and icon through getDetails.
	 */
	enum class PaymentType {
		CARD {
			override fun getDetails() =
				PaymentTypeDetails(R.string.job_payment_type_card, R.drawable.job_offer_credit_card)
		},
		ACCOUNT {
			override fun getDetails() =
				PaymentTypeDetails(R.string.job_payment_type_account, R.drawable.job_offer_account)
		},
		CASH {
			override fun getDetails() =
				PaymentTypeDetails(R.string.job_payment_type_cash, R.drawable.job_offer_cash)
		},
		LOYALTY {
			override fun getDetails() =
				PaymentTypeDetails(R.string.job_payment_type_loyalty, R.drawable.job_offer_reward)
		};

		abstract fun getDetails(): PaymentTypeDetails
	}
}
