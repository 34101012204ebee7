package com.ralvirex.driverapp.fragment.jobOffer

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.adapter.JobDetailsStagesAdapter
import com.ralvirex.driverapp.adapter.OfferDetailsAdapter
import com.ralvirex.driverapp.adapter.incentive.ChallengeJobIconsAdapter
import com.ralvirex.driverapp.businesslogic.jobhistory.models.GhostJob
import com.ralvirex.driverapp.fragment.BaseFragment
import com.ralvirex.driverapp.interfaces.ContextProvider
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.util.loadImage
import com.ralvirex.driverapp.view.JobOfferSwipeLayout
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import com.ralvirex.driverapp.viewmodel.jobOffer.JobOfferViewModel
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback

/**
 * Fragment that shows one job offer. Most fields come in pairs: a compact view and a "Detail" view
 * on the expanded card. Observers write the same value to both so the two cards stay in step.
 */
class JobOfferFragment : BaseFragment(), ContextProvider, OnMapReadyCallback, RetryProvider{

	private lateinit var viewModel: JobOfferViewModel

	//Views
	private lateinit var challengeTitle: TextView
	private lateinit var challengeTitleDetail: TextView

	private lateinit var loading: ProgressBar
	private lateinit var swipeView: JobOfferSwipeLayout
	private lateinit var timerProgress: View
	private lateinit var timerProgressEmpty: View
	private lateinit var timerProgressDetail: View
	private lateinit var timerBar: View
	private lateinit var timerBarDetail: ViewGroup
	private lateinit var titleText: TextView
	private lateinit var titleTextDetails: TextView
	private lateinit var priceHolder: View
	private lateinit var priceHolderDetail: View
	private lateinit var price: TextView
	private lateinit var priceDetail: TextView
	private lateinit var etaText: TextView
	private lateinit var etaTextDetail: TextView
	private lateinit var etaAndPaymentHolder: View
	private lateinit var etaAndPaymentHolderDetail: View
	private lateinit var etaHolder: View
	private lateinit var etaHolderDetail: View
	private lateinit var totalLabel: TextView
	private lateinit var totalLabelDetail: TextView
	private lateinit var timeIcon: View
	private lateinit var timeIconDetail: View
	private lateinit var surgeHolder: View
	private lateinit var surgeHolderDetail: View
	private lateinit var surgeAmount: TextView
	private lateinit var surgeAmountDetail: TextView
	private lateinit var passengerIcon: View
	private lateinit var highlyRatedPassenger: View
	private lateinit var passengerText: TextView
	private lateinit var luggageIcon: View
	private lateinit var luggageText: TextView
	private lateinit var paymentTypeText: TextView
	private lateinit var paymentTypeTextDetail: TextView
	private lateinit var pickUpMarkerEtaHolder: View
	private lateinit var destinationMarkerEtaHolder: View
	private lateinit var dispatchSourceText: TextView
	private lateinit var dispatchSourceHolder: View
	private lateinit var rejectTextHolder: View
	private lateinit var rejectArrows: View
	private lateinit var rejectTextHolderDetails: View
	private lateinit var rejectArrowsDetails: View
	private lateinit var cardDivider: View
	private lateinit var cardDividerDetail: View
	private lateinit var superJobHolder: View
	private lateinit var superJobHolderImage: ImageView
	private lateinit var incentiveHolder: View
	private lateinit var partIncentiveHolder: View
	private lateinit var incentivePay: TextView
	private lateinit var incentivePayDetail: TextView

	private lateinit var partIncentivePay: TextView
	private lateinit var partIncentivePayDetail: TextView
	private lateinit var partIncentiveCount: TextView
	private lateinit var partIncentiveCountDetail: TextView
	private lateinit var dividerIncentive: View
	private lateinit var dividerIncentiveDetail: View
	private lateinit var incentiveHolderDetail: View
	private lateinit var partIncentiveHolderDetail: View
	private lateinit var challengeHolder: View
	private lateinit var challengeHolderDetail: View
	private lateinit var challengeInnerHolder: View
	private lateinit var challengeInnerHolderDetail: View
	private lateinit var challengeIconList: RecyclerView
	private lateinit var challengeIconListDetail: RecyclerView
	private lateinit var penaltyTime: TextView
	private lateinit var penaltyTimeDetail: TextView
	private lateinit var challengeProgress: TextView
	private lateinit var challengeProgressDetail: TextView
	private lateinit var challengeTotal: TextView
	private lateinit var challengeTotalDetail: TextView
	private lateinit var micHolder1: View
	private lateinit var micHolder2: View
	private lateinit var voiceAcceptingInfoHolder: View
	private lateinit var voiceRejectingInfoHolder: View
	//Card - Displayed in expanded slide
	private lateinit var expandedDetails: View
	private lateinit var flightHolder: View

	//Landscape Expanded view views
	private lateinit var expandedDetailsHolder: View
	private lateinit var stagesHolder: View
	private lateinit var stagesList: LinearLayout
	private lateinit var landscapeJobStages: LinearLayout
	private lateinit var jobDetailsList: LinearLayout
	


	//Map
	private var mapView: GoogleMap? = null
	private lateinit var mapButton: CardView

	//Markers views
	private lateinit var pickupMarkerAddress: View
	private lateinit var pickupMarkerAddressText: TextView
	private lateinit var pickUpMarkerEta: TextView
	private lateinit var pickUpMarkerDistance: TextView
	private lateinit var pickUpEtaLoading: View
	private lateinit var destinationMarkerAddress: View
	private lateinit var destinationMarkerAddressText: TextView
	private lateinit var destinationDistance: TextView
	private lateinit var destinationEta: TextView
	private lateinit var destinationEtaLoading: View
	private lateinit var distanceText: TextView
	private lateinit var distanceTextDetail: TextView
	private lateinit var hasViaHolder: View
	private lateinit var addressPlateName: View
	private lateinit var addressPlateNameText: TextView

	//Voice commands
	private lateinit var voiceAcceptingText: TextView
	private lateinit var voiceAcceptingDots: View
	private lateinit var voiceAcceptingHolder: View
	private lateinit var voiceAcceptingTimerBar: View
	private lateinit var voiceAcceptingTimerBarHolder: View
	private lateinit var voiceRejectingText: TextView
	private lateinit var voiceRejectingDots: View
	private lateinit var voiceRejectingHolder: View
	private lateinit var voiceRejectingTimerBar: View
	private lateinit var voiceRejectingTimerBarHolder: View

	//Used for voice command icon animation
	private var runnableMicAnim: Runnable? = null

	/**
	 * Bound to the main looper, so the mic animation runnable always runs on the UI thread.
	 */
	private var handlerAnimation: Handler = Handler(Looper.getMainLooper())

	/**
	 * Each list gets its own adapter instance, including the two of the same type, so building one
	 * layout never touches the other.
	 */
	private val stageAdapter = JobDetailsStagesAdapter()
	private val offerDetailsAdapterLandscape = JobDetailsStagesAdapter()
	private val offerDetailsAdapter = OfferDetailsAdapter()

	/**
	 * Every observer is tied to viewLifecycleOwner, so it stops when the view is destroyed. Call
	 * this only after viewModel and all the lateinit views are assigned; otherwise the first
	 * emission throws UninitializedPropertyAccessException.
	 */
	private fun setupObservers() {

		this.viewModel.dispatchSource.observe(viewLifecycleOwner) { dispatchSource ->
			val dispatchSourceVisible = dispatchSource != GhostJob.DispatchSource.None && dispatchSource != GhostJob.DispatchSource.SuperJob
			dispatchSourceHolder.visibility = if (dispatchSourceVisible) View.VISIBLE else View.GONE

			val dispatchSourceString = when (dispatchSource) {
				GhostJob.DispatchSource.RequestedVehicle -> this.getString(R.string.job_requested_vehicle)
				GhostJob.DispatchSource.RequestedDriver -> this.getString(R.string.job_requested_driver)
				GhostJob.DispatchSource.InstantDispatch -> this.getString(R.string.job_instant_dispatch)
				GhostJob.DispatchSource.Bid -> this.getString(R.string.job_bid)
				GhostJob.DispatchSource.ActiveBid -> this.getString(R.string.job_active_bid)
				GhostJob.DispatchSource.AutoBid -> this.getString(R.string.job_auto_bid)
				GhostJob.DispatchSource.DestinationMode -> this.getString(R.string.job_destination_mode)
				GhostJob.DispatchSource.NearestVehicle -> this.getString(R.string.job_nearest_vehicle)
				GhostJob.DispatchSource.LongestWaiting -> this.getString(R.string.job_longest_waiting)
				GhostJob.DispatchSource.ShortestWaiting -> this.getString(R.string.job_shortest_waiting)
				GhostJob.DispatchSource.NoFare -> this.getString(R.string.job_no_fare)
				GhostJob.DispatchSource.FollowOnBooking -> this.getString(R.string.job_follow_on_booking)
				GhostJob.DispatchSource.BidWhileBusyManual -> this.getString(R.string.job_bid_while_busy_manual)
				GhostJob.DispatchSource.BidWhileBusyOffer -> this.getString(R.string.job_bid_while_busy_offer)
				GhostJob.DispatchSource.BidForPrebooking -> this.getString(R.string.job_bid_for_prebooking)
				GhostJob.DispatchSource.SoonestVehicle -> this.getString(R.string.job_soonest_vehicle)
				else -> ""
			}

			this.dispatchSourceText.text = dispatchSourceString
		}

		this.viewModel.showExpandedDetails.observe(viewLifecycleOwner) { visible ->

			expandedDetails.visibility = if (visible) View.VISIBLE else View.INVISIBLE

			// Marker positions are recomputed after every toggle of the expanded card.
			this.setupMarkersOnMap()
		}

		this.viewModel.offerTitleText.observe(viewLifecycleOwner) { offerTitleText ->
			titleText.text = offerTitleText
			titleTextDetails.text = offerTitleText
		}

		this.viewModel.mapButtonVisible.observe(viewLifecycleOwner) { visible ->
			this.mapButton.visibility = if (visible) View.VISIBLE else View.GONE
			// checkIfEmpty runs again after each map button, stages, details or flight change.
			this.checkIfEmpty()
		}

		this.viewModel.setTimerVisible.observe(viewLifecycleOwner) { visible ->
			this.timerBar.visibility = if (visible) View.VISIBLE else View.GONE
			this.timerBarDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setTimerMax.observe(viewLifecycleOwner) { max ->
			this.timerProgress.tag = max
			this.timerProgressDetail.tag = max
			this.timerProgressEmpty.tag = max
		}

		this.viewModel.setTimerProgress.observe(viewLifecycleOwner) { progress ->
			this.setTimerProgress(progress)
		}

		this.viewModel.setPenaltyTimeVisible.observe(viewLifecycleOwner) { visible ->
			this.penaltyTime.visibility = if (visible) View.VISIBLE else View.GONE
			this.penaltyTimeDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setPenaltyTimeText.observe(viewLifecycleOwner) { text ->
			this.penaltyTime.text = text
			this.penaltyTimeDetail.text = text
		}

		this.viewModel.setEtaHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.etaHolder.visibility = if (visible.first) View.VISIBLE else View.GONE
			this.etaHolderDetail.visibility = if (visible.first) View.VISIBLE else View.GONE
			this.pickUpMarkerEtaHolder.visibility = if (visible.second) View.VISIBLE else View.GONE
			this.destinationMarkerEtaHolder.visibility = if (visible.third) View.VISIBLE else View.GONE
			// The combined holder is recomputed after the ETA holders change, and again in the
			// payment label observer. Whichever of the two emits last decides it.
			this.etaAndPaymentHolder.visibility = if (this.showEtaAndPaymentHolder()) View.VISIBLE else View.GONE
			this.etaAndPaymentHolderDetail.visibility = if (!this.showEtaAndPaymentHolder()) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		this.viewModel.setEtaLabelVisible.observe(viewLifecycleOwner) { visible ->
			this.etaText.visibility = if (visible) View.VISIBLE else View.GONE
			this.etaTextDetail.visibility = if (visible) View.VISIBLE else View.GONE

			this.totalLabel.visibility = if (visible) View.VISIBLE else View.GONE
			this.totalLabelDetail.visibility = if (visible) View.VISIBLE else View.GONE

			this.timeIcon.visibility = if (visible) View.VISIBLE else View.GONE
			this.timeIconDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setEtaLabelText.observe(viewLifecycleOwner) { text ->
			this.etaText.text = text
			this.etaTextDetail.text = text
		}

		this.viewModel.setPassengerIconVisible.observe(viewLifecycleOwner) { visible ->
			this.passengerIcon.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.setPassengerHighRatedVisible.observe(viewLifecycleOwner) { visible ->
			this.highlyRatedPassenger.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.setPaymentTypeLabelText.observe(viewLifecycleOwner) { text ->
			this.paymentTypeText.text = text
			this.paymentTypeTextDetail.text = text
		}

		this.viewModel.setPaymentTypeLabelVisible.observe(viewLifecycleOwner) { visible ->
			this.paymentTypeText.visibility = if (visible) View.VISIBLE else View.GONE
			this.paymentTypeTextDetail.visibility = if (visible) View.VISIBLE else View.GONE

			// Same recomputation as in the ETA holder observer, so either source can update the
			// combined holder.
			this.etaAndPaymentHolder.visibility = if (this.showEtaAndPaymentHolder()) View.VISIBLE else View.GONE
			this.etaAndPaymentHolderDetail.visibility = if (!this.showEtaAndPaymentHolder()) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		this.viewModel.setPassengerText.observe(viewLifecycleOwner) { text ->
			this.passengerText.text = text
		}

		this.viewModel.setPassengerVisible.observe(viewLifecycleOwner) { visible ->
			this.passengerText.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.setLuggageText.observe(viewLifecycleOwner) { text ->
			this.luggageText.text = text
		}

		this.viewModel.setLuggageVisible.observe(viewLifecycleOwner) { visible ->
			this.luggageIcon.visibility = if (visible) View.VISIBLE else View.GONE
			this.luggageText.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setIncentiveHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.cardDivider.visibility = if (!visible) View.VISIBLE else View.GONE
			this.cardDividerDetail.visibility = if (!visible) View.VISIBLE else View.GONE
			this.incentiveHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.incentiveHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setPartIncentiveHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.partIncentiveHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.partIncentiveHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		this.viewModel.setIncentiveAmountText.observe(viewLifecycleOwner) { text ->
			this.incentivePay.text = text
			this.incentivePayDetail.text = text
			this.partIncentivePay.text = text
			this.partIncentivePayDetail.text = text
		}

		this.viewModel.setIncentiveCountText.observe(viewLifecycleOwner) { text ->
			this.partIncentiveCount.text = text
			this.partIncentiveCountDetail.text = text
		}

		this.viewModel.setIncentivePlusVisible.observe(viewLifecycleOwner) { visible ->
			this.dividerIncentive.visibility = if (visible) View.VISIBLE else View.GONE
			this.dividerIncentiveDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.setSurgePriceHolderVisible.observe(viewLifecycleOwner) { visible ->
			this.surgeHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.surgeHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		this.viewModel.surgeAmountText.observe(viewLifecycleOwner) { text ->
			this.surgeAmount.text = text
			this.surgeAmountDetail.text = text
		}

		this.viewModel.setPriceText.observe(viewLifecycleOwner) { text ->
			this.price.text = text
			this.priceDetail.text = text
		}

		this.viewModel.setPriceVisibility.observe(viewLifecycleOwner) { visible ->
			this.priceHolder.visibility = if (visible) View.VISIBLE else View.GONE
			this.priceHolderDetail.visibility = if (!visible) View.GONE else View.VISIBLE

			this.checkDetailsCards()
		}

		this.viewModel.setAllowReject.observe(viewLifecycleOwner) { visible ->
			this.swipeView.setCanReject(visible)

			rejectArrows.visibility = if (!visible) View.INVISIBLE else View.VISIBLE
			rejectTextHolder.visibility = if (!visible) View.INVISIBLE else View.VISIBLE

			rejectArrowsDetails.visibility = if (!visible) View.INVISIBLE else View.VISIBLE
			rejectTextHolderDetails.visibility = if (visible) View.VISIBLE else View.INVISIBLE
		}

		this.viewModel.showLoading.observe(viewLifecycleOwner) { visible ->
			this.loading.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.hasVias.observe(viewLifecycleOwner) { visible ->
			this.hasViaHolder.visibility = if (visible) View.VISIBLE else View.GONE
		}

		this.viewModel.distanceTotal.observe(viewLifecycleOwner) { distance ->
			this.distanceText.text = distance
			this.distanceTextDetail.text = distance
		}

		this.viewModel.distanceTotalVisible.observe(viewLifecycleOwner) { visible ->
			this.distanceText.visibility = if (visible) View.VISIBLE else View.GONE
			this.distanceTextDetail.visibility = if (!visible) View.GONE else View.VISIBLE
		}

		this.viewModel.mapLocation.observe(viewLifecycleOwner) { latLngs ->
			if (!latLngs.second) return@observe

			this.setupInitialCameraPosition(latLngs.first)
		}

		this.viewModel.routeOnMap.observe(viewLifecycleOwner) { routes ->
			if (!routes.second) return@observe

			this.setupRoute(routes.first)
		}

		// The emitted value is ignored; any emission just re-lays out the markers and camera-move
		// handling.
		this.viewModel.journeyMarkers.observe(viewLifecycleOwner) {
			this.setupMarkersOnMap()
			this.setupOnCameraMove()
		}

		this.viewModel.pickUpAddress.observe(viewLifecycleOwner) { address ->
			this.pickupMarkerAddressText.text = address
			// Setting the address forces the pickup marker visible, even after pickupMarkerVisible
			// or addressPlateVisible hid it. The last emission wins.
			this.pickupMarkerAddress.visibility = View.VISIBLE
			this.setupMarkersOnMap()
		}

		this.viewModel.pickUpDuration.observe(viewLifecycleOwner) { duration ->
			this.pickUpMarkerEta.visibility = View.VISIBLE
			this.pickUpMarkerEta.text = duration
			this.pickUpEtaLoading.visibility = View.GONE

			this.setupMarkersOnMap()
		}

		this.viewModel.pickUpDistance.observe(viewLifecycleOwner) { distance ->
			this.pickUpMarkerDistance.visibility = View.VISIBLE
			this.pickUpMarkerDistance.text = distance
			this.pickUpEtaLoading.visibility = View.GONE

			this.setupMarkersOnMap()
		}

		this.viewModel.dropOffAddress.observe(viewLifecycleOwner) { address ->
			this.destinationMarkerAddressText.text = address
			this.destinationMarkerAddress.visibility = View.VISIBLE

			this.setupMarkersOnMap()
		}

		this.viewModel.pickupMarkerVisible.observe(viewLifecycleOwner) { visible ->
			this.pickupMarkerAddress.visibility = if (visible) View.VISIBLE else View.GONE
			this.setupMarkersOnMap()
		}

		this.viewModel.dropOffMarkerVisible.observe(viewLifecycleOwner) { visible ->
			this.destinationMarkerAddress.visibility = if (visible) View.VISIBLE else View.GONE
			this.setupMarkersOnMap()
		}

		this.viewModel.addressPlateVisible.observe(viewLifecycleOwner) { visible ->
			this.addressPlateName.visibility = if (visible) View.VISIBLE else View.GONE
			// The plate replaces both address markers. Hiding the plate again does not bring them
			// back.
			if(visible){
				this.pickupMarkerAddress.visibility = View.GONE
				this.destinationMarkerAddress.visibility = View.GONE
			}
		}

		this.viewModel.addressPlateText.observe(viewLifecycleOwner) { text ->
			this.addressPlateNameText.text = text
		}

		this.viewModel.dropOffDuration.observe(viewLifecycleOwner) { duration ->
			this.destinationEta.visibility = View.VISIBLE
			this.destinationEta.text = duration
			this.destinationEtaLoading.visibility = View.GONE
		}

		this.viewModel.dropOffDistance.observe(viewLifecycleOwner) { distance ->
			this.destinationDistance.visibility = View.VISIBLE
			this.destinationDistance.text = distance
			this.destinationEtaLoading.visibility = View.GONE

			this.setupMarkersOnMap()
		}

		this.viewModel.taxiLoc.observe(viewLifecycleOwner) { vehicleLatLng ->
			if (!vehicleLatLng.isAddedToMap) {
				vehicleLatLng.addMarker(this.mapView)
				this.lifecycle.addObserver(vehicleLatLng)
			}
		}

		this.viewModel.jobStages.observe(viewLifecycleOwner) { stages ->
			this.stagesHolder.visibility = if (stages.isNotEmpty()) View.VISIBLE else View.GONE
			// The portrait stages list is always rebuilt. The landscape copy is rebuilt only when
			// the device is in landscape.
			this.stageAdapter.buildLayout(this.stagesList, stages)

			if (UtilMethods.isLandscape()) {
				this.offerDetailsAdapterLandscape.buildLayout(this.landscapeJobStages, stages)
			}

			this.setupStaggeredFlexLayout()
			this.checkIfEmpty()
		}

		this.viewModel.jobDetails.observe(viewLifecycleOwner) { details ->
			this.expandedDetailsHolder.visibility = if (details.isNotEmpty()) View.VISIBLE else View.GONE
			this.offerDetailsAdapter.buildLayout(this.jobDetailsList, details)

			this.setupStaggeredFlexLayout()
			this.checkIfEmpty()
		}

		// Hides both address markers and shows only a pulsating effect at the driver's position.
		this.viewModel.showDriverLocationOnly.observe(viewLifecycleOwner) { userLatlng ->
			this.pickupMarkerAddress.visibility = View.GONE
			this.destinationMarkerAddress.visibility = View.GONE
			this.addPulsatingEffect(userLatlng)
		}

		this.viewModel.flightDataLiveData.observe(viewLifecycleOwner) { (flightContent, number) ->
			if (flightContent != null && number != null) {
				this.flightHolder.visibility = View.VISIBLE
				this.drawFlightStats(flightContent, number)
			} else {
				this.flightHolder.visibility = View.GONE
			}

			this.setupStaggeredFlexLayout()
			this.checkIfEmpty()
		}
		this.viewModel.voiceCommandsAllowed.observe(viewLifecycleOwner) {
			//Voice Commands
			if(runnableMicAnim != null){
				handlerAnimation.removeCallbacks(runnableMicAnim!!)
				if(it) handlerAnimation.post(runnableMicAnim!!)
			}
			this.micHolder1.visibility = if (it) View.VISIBLE else View.GONE
			this.micHolder2.visibility = if (it) View.VISIBLE else View.GONE
		}

		this.viewModel.jobAcceptingViaVoice.observe(viewLifecycleOwner) {
			this.voiceAcceptingHolder.visibility = if (it) View.VISIBLE else View.GONE
			this.voiceAcceptingText.text = this.getString(R.id.acceptingText)
		}

		this.viewModel.jobRejectingViaVoice.observe(viewLifecycleOwner) {
			this.voiceRejectingHolder.visibility = if(it) View.VISIBLE else View.GONE
			this.voiceRejectingText.text = this.getString(R.id.rejectingText)
		}

		this.viewModel.jobAcceptedViaVoiceCommand.observe(viewLifecycleOwner) {
			this.voiceAcceptingText.text = this.getString(R.string.accepted)
			this.voiceAcceptingDots.visibility = View.GONE
			this.voiceAcceptingTimerBar.visibility = View.GONE

			this.voiceAcceptingInfoHolder.visibility = View.GONE
		}
		this.viewModel.jobRejectedViaVoiceCommand.observe(viewLifecycleOwner) {
			this.voiceRejectingText.text = this.getString(R.string.rejected)
			this.voiceRejectingDots.visibility = View.GONE
			this.voiceRejectingTimerBar.visibility = View.GONE

			this.voiceRejectingInfoHolder.visibility = View.GONE
		}

		this.viewModel.jobVoiceTimerTick.observe(viewLifecycleOwner) {
			// A tick goes to the reject bar while the reject holder is visible; otherwise it goes
			// to the accept bar.
			if(this.voiceRejectingHolder.visibility == View.VISIBLE){
				this.setVoiceCommandTimerProgress(this.voiceRejectingTimerBar, this.voiceRejectingTimerBarHolder, it.first, it.second)
			}
			else {
				this.setVoiceCommandTimerProgress(this.voiceAcceptingTimerBar, this.voiceAcceptingTimerBarHolder, it.first, it.second)
			}
		}

		// A null challenge is skipped and the holders are left unchanged. Nothing here ever hides
		// them.
		this.viewModel.challenge.observe(viewLifecycleOwner) { data ->
			data ?: return@observe

			this.challengeHolder.visibility = View.VISIBLE
			this.challengeHolderDetail.visibility = View.VISIBLE

			this.challengeIconList.layoutManager = LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false)
			// Icons are shown in reverse order. Each list gets its own adapter instance.
			this.challengeIconList.adapter = ChallengeJobIconsAdapter().apply { setItems(data.iconIds.reversed()) }
			this.challengeIconList.addItemDecoration(ChallengeJobIconsAdapter.ItemDecorator(80))

			this.challengeIconListDetail.layoutManager = LinearLayoutManager(this.requireContext(), LinearLayoutManager.HORIZONTAL, false)
			this.challengeIconListDetail.adapter = ChallengeJobIconsAdapter().apply { setItems(data.iconIds.reversed()) }
			this.challengeIconListDetail.addItemDecoration(ChallengeJobIconsAdapter.ItemDecorator(80))

			// More than one icon means several challenges. The shared title is shown and the
			// progress counters are hidden.
			if (data.iconIds.size > 1) {
				this.challengeTitle.text = this.getString(R.string.mutli_challenge)
				this.challengeProgress.visibility = View.GONE
				this.challengeTotal.visibility = View.GONE

				this.challengeTitleDetail.text = this.getString(R.string.mutli_challenge)
				this.challengeProgressDetail.visibility = View.GONE
				this.challengeTotalDetail.visibility = View.GONE
			} else {
				this.challengeTitle.text = data.challengeName
				this.challengeTitleDetail.text = data.challengeName
				if(data.currentProgress != null){
					// For example, progress 3 with a goal of 5 shows "3" and "/5".
					this.challengeProgress.text = "${data.currentProgress}"
					this.challengeTotal.text = "/${data.bookingsGoal}"

					this.challengeProgressDetail.text = "${data.currentProgress}"
					this.challengeTotalDetail.text = "/${data.bookingsGoal}"
				}
				else {
					this.challengeProgress.visibility = View.GONE
					this.challengeTotal.visibility = View.GONE

					this.challengeProgressDetail.visibility = View.GONE
					this.challengeTotalDetail.visibility = View.GONE
				}

			}

			// True when this job would complete the challenge, for example progress 4 and goal 5.
			// The holder background is then dropped and the text turns white on both cards.
			if(data.currentProgress != null && (data.currentProgress!! + 1) == data.bookingsGoal!!.toInt()){
				this.challengeInnerHolder.background = null
				this.challengeInnerHolderDetail.background = null

				val white = ContextCompat.getColor(this.requireContext(), R.color.white)

				this.challengeTitle.setTextColor(white)
				this.challengeProgress.setTextColor(white)
				this.challengeTotal.setTextColor(white)

				this.challengeTitleDetail.setTextColor(white)
				this.challengeProgressDetail.setTextColor(white)
				this.challengeTotalDetail.setTextColor(white)
			}
		}

		// isSuperJob() returns the LiveData itself. first is the super job flag, second the image
		// passed to loadImage.
		this.viewModel.isSuperJob().observe(viewLifecycleOwner) {
			this.superJobHolder.visibility = if(it.first) View.VISIBLE else View.GONE
			this.swipeView.isSuperJob(it.first)
			this.superJobHolderImage.loadImage(it.second)
		}
	}
}
