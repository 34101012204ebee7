/*
 * Holds the driver's single current job as process-wide state and answers every question the app
 * asks about it: its stages, item values, fare flags, payment type, meter use and passenger
 * location. setJob and modifyJob store a job, then prepareJob normalises its stage list so it
 * always starts with a pickup and ends with a destination, and logJob records it.
 * currentStageIndex tracks progress through that list; updateCurrentStage, progressStage and
 * modifyJob keep it in range. Every change that matters to the UI ends in notifyAllObservers,
 * which hands off to StatusController. Several answers, such as isFinalStage and
 * isDestinationNeeded, also depend on StatusController.status.
 */
package com.ralvirex.driverapp.controllers

import android.content.Context
import androidx.core.os.bundleOf
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.gps.utils.GeoUtility
import com.ralvirex.driverapp.data.AutoApproveDescriptor
import com.ralvirex.driverapp.data.Destination
import com.ralvirex.driverapp.meter.MeterCompanionBroadcastSenderService
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.Connection
import com.ralvirex.driverapp.util.DataStore
import com.ralvirex.driverapp.util.JobDataItem
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverservice.RalvirexJob
import com.ralvirex.driverservice.RalvirexStatus
import com.bugsee.library.Bugsee
import com.google.android.gms.maps.model.LatLng
import com.mikepenz.iconics.typeface.library.fontawesome.FontAwesome
import kotlin.jvm.JvmStatic
import kotlin.math.max
import kotlin.math.min

object JobController {

    /**
     * Read once when the object is first initialised, so the text stays in the locale that was
     * active then. prepareJob uses it for blank pickup addresses and for the pickup stage it
     * inserts.
     */
    private val pickupString: String = MainApplication.getContext().getString(R.string.missing_pickup_address)
    /**
     * Fills blank destination addresses and the destination stage that prepareJob appends.
     */
    private val directedString: String = MainApplication.getContext().getString(R.string.as_directed_address)

    /**
     * setJob does not reset this; only clearJob sets it back to null.
     */
    private var autoApproveQuestions: List<AutoApproveDescriptor>? = null

    /**
     * Whenever this is non-null after setJob or modifyJob, prepareJob has made Stages non-null
     * with at least two entries: a pickup first and a destination last.
     */
    private var job: RalvirexJob? = null

    @JvmStatic
    var currentStageIndex: Int = 0

    @JvmStatic
    var meterUsed = false
    @JvmStatic
    var externalMeterUsed = false

    @JvmStatic
    var paymentSelected: PaymentSelected = PaymentSelected.Cash

    /**
     * A latitude and longitude of 0 and 0 together mean no passenger location is known; prepareJob
     * resets both to that state.
     */
    private var passengerLatitude: Int = 0
    private var passengerLongitude: Int = 0
    @JvmStatic
    var passengerLocation: LatLng? = null
        private set

    /**
     * isFraxionBooking matches this anywhere inside the first stage's external booking reference,
     * not only at its start.
     */
    const val FRAXION_JOB_PREFIX = "FRXN:"

    @JvmStatic
    val isFinalStage: Boolean
        get() = isFinalStage(currentStageIndex)

    @JvmStatic
    val isSignatureRequired: Boolean
        get() = job?.SignatureRequired ?: false

    @JvmStatic
    fun getJob(): RalvirexJob? {
        return job
    }

    @JvmStatic
    fun setAutoApproveQuestions(questions: List<AutoApproveDescriptor>?) {
        this.autoApproveQuestions = questions
    }

    @JvmStatic
    fun getAutoApproveQuestions() : List<AutoApproveDescriptor> {
        return autoApproveQuestions ?: emptyList()
    }

    @JvmStatic
    fun setJob(job: RalvirexJob?) {
        this.job = job
        // prepareJob runs before logJob so the log sees the normalised stage list, including any
        // inserted pickup or destination stage.
        prepareJob()
        logJob()
        meterUsed = false
        externalMeterUsed = false
        paymentSelected = PaymentSelected.Cash
        Configuration.showZones = Configuration.ShowState.Job
        // State is reset before the observers are notified, so they never see the new job together
        // with the previous job's meter, payment or stage state.
        currentStageIndex = 0
        Connection.clearOdometerState()
        DataStore.invalidateJobPreviewCache()
        DataStore.invalidateHistoryCaches()
        DataStore.getPaymentSubject().clearReciept()
        LoyaltyCardController.reset()
        MeterController.clearGratuity()
        FobController.finishedCurrentBooking()
        notifyAllObservers()
    }

    @JvmStatic
    fun getFirstStage(): RalvirexJob.Stage? {
        // The any() check only lets an empty list return null early; firstOrNull would give the
        // same result.
        val stages = job?.Stages
        if (stages != null && stages.any()) {
            return stages.firstOrNull()
        }
        return null
    }

    @JvmStatic
    fun getCurrentStage(): RalvirexJob.Stage? {
        val stages = job?.Stages
        if (stages != null && stages.any()) {
            // Returns null rather than throwing when the index lies past the end of the list.
            return stages.getOrNull(currentStageIndex)
        }
        return null
    }

    @JvmStatic
    fun getFinalStage(): RalvirexJob.Stage? {
        val stages = job?.Stages
        if (stages != null && stages.any()) {
            return stages.lastOrNull()
        }
        return null
    }

    @JvmStatic
    fun modifyJob(job: RalvirexJob?) {
        // With no job held yet, a modification is treated as a fresh assignment and goes through
        // the full reset in setJob.
        if (this.job == null) {
            setJob(job)
            return
        }
        this.job = job
        prepareJob()
        logJob()
        // prepareJob leaves at least two stages, so this clamp runs whenever a job is held. For
        // example, index 3 with a new list of 3 stages becomes 2.
        lastStageIndex()?.let {
            currentStageIndex = min(currentStageIndex, it)
        }
        // While an offer is being shown, the meter companion is not sent tariff or fare data.
        if (!JobOfferController.isOffering()) {
            sendMeterCompanionData()
        }
        notifyAllObservers()
    }

    fun sendMeterCompanionData(){
        // -1 means no forced tariff
        val tariffCode: Byte = job?.forcedTariff ?: -1
        // The comparison is made on Byte, so a forced tariff of -1 from the job is treated the
        // same as having none.
        if(tariffCode != (-1).toByte()){
            MeterCompanionBroadcastSenderService.onStaticSendFixedTariff(tariffCode)
        }
        // A fare is sent only when the FIXED fare flag is set and the job has a Fare.
        if(isFixedPrice()) {
            job?.Fare?.let {
                MeterCompanionBroadcastSenderService.onStaticSendFixedFare(it)
            }
        }
    }

    @JvmStatic
    fun clearJob() {
        // Does nothing when no job is held. It does not notify observers or reset
        // currentStageIndex; setJob resets the index when the next job arrives.
        this.job ?: return
        autoApproveQuestions = null
        job = null
        paymentSelected = PaymentSelected.Cash
        PayByLinkController.clear()
    }

    @JvmStatic
    fun setPassengerLocation(latitude: Int, longitude: Int): Boolean {
        // A pair of zeros is treated as "no location" and ignored.
        if (latitude == 0 && longitude == 0)
            return false
        var wasEmpty = false
        if (passengerLatitude == 0 && passengerLongitude == 0)
            wasEmpty = true
        // Observers are notified only when the coordinates actually change. The return value
        // reports whether the location was previously unknown, so the first real fix returns true
        // and later fixes return false.
        if (passengerLatitude != latitude || passengerLongitude != longitude) {
            passengerLatitude = latitude
            passengerLongitude = longitude
            passengerLocation = UtilMethods.toLatLng(latitude, longitude)
            notifyAllObservers()
            return wasEmpty
        }
        return wasEmpty
    }

    @JvmStatic
    val isDestinationNeeded: Boolean
        get() {
            Bugsee.log("status: " + (null != StatusController.status).toString())
            Bugsee.log("stage: " + (null != getCurrentStage()).toString())
            val status = StatusController.status ?: return false
            val stage = getCurrentStage() ?: return false
            // A stage counts as having an address if either coordinate is non-zero.
            val gotAddress = stage.Latitude != 0 || stage.Longitude != 0
            val noAddressAndNeedDestination = !gotAddress && status.NeedDestination
            // A missing address makes a destination mandatory only when the internal meter is in
            // use.
            val needDestinationForInternalMeter = if (!gotAddress && status.SelectDestinationMandatory) MeterController.isUsingInternalMeter() else false
            Bugsee.log("noAddressAndNeedDestination " + noAddressAndNeedDestination.toString())
            Bugsee.log("gotAddress " + gotAddress.toString())
            Bugsee.log("needDestinationForInternalMeter " + needDestinationForInternalMeter.toString())
            Bugsee.log("stage " + stage.toString() + " stage.Latitude " + stage.Latitude.toString()
                    + " stage.Longitude " + stage.Longitude.toString())
            return noAddressAndNeedDestination || needDestinationForInternalMeter
        }

    @JvmStatic
    fun getJourneyStageLabel(stage: RalvirexJob.Stage?, context: Context): String {
        // The name is built from PASSENGER_NAME followed by ACCOUNT_INFORMATION. Both are joined
        // with a space only when both are non-blank; otherwise the one that is not blank is used.
        val firstName = getStageItemValue(stage, StageTag.PASSENGER_NAME) ?: ""
        val lastName = getStageItemValue(stage, StageTag.ACCOUNT_INFORMATION) ?: ""
        val name = if (firstName.trim().isNotEmpty() && lastName.trim().isNotEmpty())
            "$firstName $lastName"
        else if (firstName.trim().isEmpty())
            lastName
        else
            firstName
        var type =
            when (stage?.Type) {
                RalvirexJob.StageType.PICKUP ->
                    context.getString(R.string.pickup_caps)
                RalvirexJob.StageType.VIA ->
                    context.getString(R.string.via_caps)
                RalvirexJob.StageType.DESTINATION ->
                    context.getString(R.string.destination_caps)
                else ->
                    ""
            }
        // Produces, for example, "PICKUP: name", just the type when there is no name, or just the
        // name for an unknown stage type.
        return if (name.isEmpty())
            type
        else
            if (type.isNotEmpty())
                "$type: $name"
            else
                name
    }

    @JvmStatic
    fun getStageLabel(stage: RalvirexJob.Stage?, context: Context, caps: Boolean): String {
        // Unlike getJourneyStageLabel, this uses only PASSENGER_NAME and lets the caller choose
        // between upper-case and normal type labels.
        val name = getStageItemValue(stage, StageTag.PASSENGER_NAME) ?: ""
        var type =
            when (stage?.Type) {
                RalvirexJob.StageType.PICKUP ->
                    context.getString(if (caps) R.string.pickup_caps else R.string.pickup)
                RalvirexJob.StageType.VIA ->
                    context.getString(if (caps) R.string.via_caps else R.string.via)
                RalvirexJob.StageType.DESTINATION ->
                    context.getString(if (caps) R.string.destination_caps else R.string.destination)
                else ->
                    ""
            }
        return if (name.isEmpty())
            type
        else
            if (type.isNotEmpty())
                "$type: $name"
            else
                name
    }

    @JvmStatic
    fun isPassengerHighlyRated(): Boolean = getJobItem(StageTag.PASSENGER_RELIABILITY_RATING) != null

    @JvmStatic
    fun updateCurrentStage() {
        val status = StatusController.status ?: return
        val stages = job?.Stages
        if (stages == null || stages.isEmpty()) return
        val completed = status.CompletedJobStages
        // nextClearBit(0) gives the first stage not yet marked completed. For example, bits {0,1}
        // set gives 2. Without completed bits, the current index is kept.
        val stageIndex = completed?.nextClearBit(0) ?: currentStageIndex
        // Clamped so that a fully completed job, for example bits {0,1,2} with 3 stages, points at
        // the last stage rather than past it.
        var nextIndex = stageIndex.coerceIn(0, stages.lastIndex);
        // Once the status is BUSY_POB, the pickup stage at index 0 is skipped, unless it is also
        // the final stage.
        if (RalvirexStatus.StatusType.BUSY_POB == status.Status) {
            if(nextIndex == 0 && !isFinalStage(nextIndex)) {
                nextIndex++
            }
        }
        if (currentStageIndex != nextIndex) {
            currentStageIndex = nextIndex
            notifyAllObservers()
        }
    }

    @JvmStatic
    fun progressStage() {
        // Stops at the final stage, so the index never runs past it through this call.
        if (isFinalStage)
            return
        currentStageIndex++
        notifyAllObservers()
    }

    @JvmStatic
    fun updateFare(fare: Int?, gratuity: Int?, fareFixed: Boolean) {
        val job = job ?: return
        if(fare != null) {
            job.Fare = fare
            // Sets or clears only the FIXED bit. For example, flags 0x07 with fareFixed false
            // become 0x06; other bits are untouched.
            job.FareFlags = if (fareFixed) {
                job.FareFlags or FareFlags.FIXED.value
            } else {
                job.FareFlags and FareFlags.FIXED.value.inv()
            }
            // The gratuity is applied only together with a fare. A call with a null fare changes
            // nothing, not even the gratuity.
            if (gratuity != null) {
                job.Gratuity = gratuity
            }
            // FareController is rebuilt from the updated job so its fare and gratuity items match
            // the new values.
            FareController.reset(job)
        }
    }

    @JvmStatic
    fun isFareRecalculated(): Boolean {
        return job?.FareRecalculation ?: false
    }

    @JvmStatic
    @JvmOverloads
    fun getPassengerPhoneNumber(stage: RalvirexJob.Stage? = getCurrentStage()): String? {
        // Splits on whitespace and returns the first token made only of digits. For example, "abc
        // 123 456" gives "123", and "+44 ..." skips the "+44" token. The result is null if no
        // token qualifies.
        return getStageItemValue(stage, StageTag.PASSENGER_PHONE)
            ?.split(Regex("\\s+"))?.firstOrNull { Regex("^[0-9]+?\$").matches(it) }
    }

    @JvmStatic
    @JvmOverloads
    fun hasFullPassengerPhoneNumber(stage: RalvirexJob.Stage? = getCurrentStage()): Boolean {
        // Requires the chosen token to be at least three digits long, so "12" returns false.
        return getPassengerPhoneNumber(stage)?.let { Regex("\\d{3,}").matches(it) } ?: false
    }

    @JvmStatic
    @JvmOverloads
    fun getJobItemList(filterEmpty: Boolean = false): List<JobDataItem> {
        // Stages are flattened in order, so items from the pickup come before those of later
        // stages.
        return job?.Stages?.flatMap {
            getStageItemList(it, filterEmpty)
        } ?: emptyList()
    }

    fun getStageItemList(stage: RalvirexJob.Stage? = getCurrentStage(), filterEmpty: Boolean = false): List<JobDataItem> {
        if (stage == null) return emptyList()
        // Tags of MAX_DISPLAY_TAG and above are dropped. Items are keyed by their label resource,
        // so items that share a label, including every unlabelled tag mapped to R.string.empty,
        // collapse to the last one. With filterEmpty set, only an unlabelled item with an empty
        // value is then removed.
        return stage.Data?.filter { it.Tag < MAX_DISPLAY_TAG }
            ?.associateBy({ dataItems[it.Tag] ?: R.string.empty }, { it })
            ?.filterNot { filterEmpty && it.key == R.string.empty && it.value.Value.isNullOrEmpty() }
            ?.map {
                JobDataItem(it.value.Tag, it.key, it.value.Value, stage.Type, it.value.ShowBeforeAccept)
            } ?: emptyList()
    }

    @JvmStatic
    fun getStageItem(stage: RalvirexJob.Stage? = getCurrentStage(), tag: StageTag): JobDataItem? {
        if (stage == null) return null
        // Takes the first data entry with the tag. Its label falls back to R.string.empty when the
        // tag has no entry in dataItems.
        return stage.Data?.find { it.Tag == tag.tag }?.let { data ->
            return JobDataItem(data.Tag, dataItems[data.Tag] ?: R.string.empty, data.Value, stage.Type, data.ShowBeforeAccept)
        }
    }

    @JvmStatic
    fun getJobItem(tag: StageTag): JobDataItem? {
        // Searches stages in order and returns the first match, so a value on the pickup wins over
        // the same tag on a later stage.
        job?.Stages?.forEach { stage ->
            this.getStageItem(stage, tag)?.let {
                return it
            }
        }
        return null
    }

    @JvmStatic
    fun getJobItemValue(tag: StageTag): String? {
        return getJobItem(tag)?.value
    }

    @JvmStatic
    fun getFirstStageItemValue(tag: StageTag): String? {
        return getStageItem(getFirstStage(), tag)?.value
    }

    @JvmStatic
    fun getStageItemValue(stage: RalvirexJob.Stage?, tag: StageTag): String? {
        return getStageItem(stage, tag)?.value
    }

    @JvmStatic
    fun getStageItemTimeValue(stage: RalvirexJob.Stage?, tag: StageTag): String? {
        // Only the raw value is passed to UtilMethods.reformatTime; a missing item gives null
        // without calling it.
        return getStageItemValue(stage, tag)?.let(UtilMethods::reformatTime)
    }

    @JvmStatic
    fun getJobItemIntValue(tag: StageTag): Int? {
        // Non-numeric values, such as "2 adults", give null instead of throwing.
        return getJobItemValue(tag)?.toIntOrNull()
    }

    fun getStageItemIntValue(stage: RalvirexJob.Stage?, tag: StageTag): Int? {
        return getStageItemValue(stage, tag)?.toIntOrNull()
    }

    @JvmStatic
    @JvmOverloads
    fun getStageMessage(stage: RalvirexJob.Stage? = getCurrentStage(), context: Context): String {
        val driverNote = getStageItemValue(stage, StageTag.DRIVER_NOTE)
                ?.let { context.getString(R.string.msg_driver_note, it) }
        val bookedFor = getStageItemValue(stage, StageTag.BOOKED_FOR_COMPANY)
                ?.let { context.getString(R.string.msg_booked_for, it) }
        // Joins the driver note and booked-for lines with a newline, leaving out any that are
        // missing. The result is an empty string when both are absent.
        return arrayOf(driverNote, bookedFor).filterNotNull().joinToString(separator = "\n")
    }

    @JvmStatic
    fun update(destination: Destination) {
        // Writes to the current stage, whatever its type, not necessarily the destination stage.
        val stage = getCurrentStage() ?: return
        stage.Address = destination.street
        // Degrees are converted to milliarcseconds, the unit the stage coordinates are compared in
        // elsewhere.
        stage.Latitude = GeoUtility.degreesToMilliArcSeconds(destination.latitude)
        stage.Longitude = GeoUtility.degreesToMilliArcSeconds(destination.longitude)
        notifyAllObservers()
    }

    @JvmStatic
    fun getPassengerCount(): Int {
        val job = this.job ?: return 0
        // A missing or non-numeric passenger count on the first stage counts as 0.
        val passengers = getStageItemIntValue(getFirstStage(), StageTag.NUMBER_OF_PASSENGERS) ?: 0
        val pickups = job.Stages?.count { it.Type == RalvirexJob.StageType.PICKUP } ?: 0
        // Takes the larger of the declared count and the number of pickup stages. For example, "2"
        // with 3 pickups gives 3.
        return max(passengers, pickups)
    }

    @JvmStatic
    fun getPrice(): Int {
        val job = this.job ?: return 0
        // A fare marked as COST without PRICE is not shown as a price, so 0 is returned. For
        // example, flags 0x04 give 0, while 0x06 give Fare.
        if (FareFlags.COST.isOn(job.FareFlags) && !FareFlags.PRICE.isOn(job.FareFlags))
            return 0
        return job.Fare
    }

    @JvmStatic
    fun isFixedPrice(): Boolean {
        return job?.let { FareFlags.FIXED.isOn(it.FareFlags) } ?: false
    }

    @JvmStatic
    fun hasDiscount(): Boolean {
        return job?.let { it.Discount > 0 } ?: false
    }

    @JvmStatic
    fun getDiscount(): Int {
        return job?.Discount ?: 0
    }

    @JvmStatic
    fun isDiscountPercentage(): Boolean {
        return job?.let { FareFlags.DISCOUNT_PERCENTAGE.isOn(it.FareFlags) } ?: false
    }

    @JvmStatic
    fun isDriverPaidDiscount(): Boolean {
        return job?.let { FareFlags.DISCOUNT_PAY_DRIVER.isOn(it.FareFlags) } ?: false
    }

    @JvmStatic
    fun getJobStages(): List<RalvirexJob.Stage>? {
        return job?.Stages
    }

    @JvmStatic
    fun lastStageIndex(): Int? {
        val stages = job?.Stages ?: return null
        // indexOfLast { true } is size - 1, so an empty list gives -1, which is returned as null.
        return stages.indexOfLast { true }.let {
            if (it == -1)
                null
            else
                it
        }
    }

    @JvmStatic
    fun getStageIndex(stage: RalvirexJob.Stage): Int? {
        val stages = job?.Stages ?: return null
        return stages.indexOfFirst { it == stage }.let {
            if (it == -1)
                -1
            else
                it
        }
    }

    @JvmStatic
    fun hideDestination(): Boolean {
        return job?.let { Misc.HIDE_DESTINATION.isOn(it.MiscFlags) } ?: false
    }

    @JvmStatic
    fun requestFare(): Boolean {
        return job?.let { Misc.REQUEST_FARE.isOn(it.MiscFlags) } ?: false
    }

    @JvmStatic
    fun isAppBooking(): Boolean {
        return job?.let { Misc.APP_BOOKING.isOn(it.MiscFlags) } ?: false
    }

    @JvmStatic
    fun isFraxionBooking(): Boolean {
        val externalBookingReference = getStageItemValue(getFirstStage(), StageTag.EXTERNAL_BOOKING_REFERENCE)
        return externalBookingReference?.contains(FRAXION_JOB_PREFIX) ?: false
    }

    @JvmStatic
    fun isIgoBooking(): Boolean {
        return job?.let { Misc.IGO_BOOKING.isOn(it.MiscFlags) } ?: false
    }

    @JvmStatic
    fun isExpectedBookingCodeJob(): Boolean {
        // True only when both the reject-non-code setting and the job's BOOKING_JOB_CODE flag are
        // on.
        return job != null && Connection.getRejectNonCodeBookings() && job?.let{ Misc.BOOKING_JOB_CODE.isOn(it.MiscFlags) } == true
    }

    @JvmStatic
    fun isBookingCodeJob(): Boolean {
        return job?.let { Misc.BOOKING_JOB_CODE.isOn(it.MiscFlags) } ?: false
    }

    @JvmStatic
    fun isFollowOnBooking(): Boolean {
        return job?.let { Misc.FOLLOW_ON_BOOKING.isOn(it.MiscFlags) } ?: false
    }

    @JvmStatic
    fun isChangeDestinationAllowed(stage: RalvirexJob.Stage) : Boolean {
        // Pickup stages can never change destination, and neither can any stage while the driver
        // setting hides the option.
        if(!ApiConfiguration.getDriverSettings().showChangeDestination() || stage.Type == RalvirexJob.StageType.PICKUP) {
            return false
        }
        // With no job held, the change is allowed once the setting check has passed.
        return job == null || !Misc.NO_CHANGE_DESTINATION.isOn(job!!.MiscFlags)
    }

    @JvmStatic
    fun hasLoyalty(): Boolean {
        // Both checks use the current stage's passenger flags, not those of every stage.
        return havePassengerFlag(flag = Passenger.LOYALTY_MUST_BE_SWIPED)
            || havePassengerFlag(flag = Passenger.LOYALTY_PREPAY)
    }

    @JvmStatic
    @JvmOverloads
    fun havePassengerFlag(stage: RalvirexJob.Stage? = getCurrentStage(), flag: Passenger): Boolean {
        // A null stage, for example when no job is held, has no flags.
        return stage != null && flag.isOn(stage.PassengerFlags)
    }

    @JvmStatic
    fun haveSupportsSimpleChat(): Boolean {
        return job?.let { Misc.SIMPLE_CHAT.isOn(it.MiscFlags) } ?: false
    }

    @JvmStatic
    fun getPaymentType(): PaymentType {
        // The lookup order decides the precedence. An account marker beats a card marker, which
        // beats a cash marker, and a job with none of them is None.
        val paymentItem = getJobItem(StageTag.IS_CUSTOMER_ACCOUNT_JOB)
            ?: getJobItem(StageTag.IS_CARD_JOB)
            ?: getJobItem(StageTag.IS_CASH_JOB) ?: return PaymentType.None

        return when {
            //invisible to driver and offering
            paymentItem.isShowBeforeAccept.not() && JobOfferController.isOffering()
            -> PaymentType.None
            // Loyalty prepay is read from the first stage, not the current one.
            havePassengerFlag(getFirstStage(), Passenger.LOYALTY_PREPAY) -> PaymentType.Reward
            else -> PaymentType.get(paymentItem)
        }
    }

    @JvmStatic
    fun getFullFare(): Int {
        return when {
            // Precedence is: payment required by status, then the internal meter, then the
            // external meter, then the fare plus extras from FareController. The !! relies on
            // status being set whenever paymentRequired() is true.
            StatusController.paymentRequired() -> StatusController.status!!.PaymentRequired
            isUsingInternalMeter() -> MeterController.getTotal()
            isUsingExternalMeter() -> MeterController.externalMeterTotal
            else -> FareController.fareItem.intValue + FareController.extrasItem.intValue
        }
    }

    @JvmStatic
    fun getFullGratuity(): Int {
        return when {
            // When the status demands a payment, its amount already stands alone, so no gratuity
            // is added.
            StatusController.paymentRequired() -> 0
            isUsingInternalMeter()-> MeterController.gratuity
            isUsingExternalMeter()-> MeterController.gratuity
            else -> FareController.gratuityItem.intValue
        }
    }

    @JvmStatic
    fun isUsingMeter(): Boolean {
        return isUsingInternalMeter() || isUsingExternalMeter()
    }

    @JvmStatic
    fun isUsingInternalMeter(): Boolean {
        // A recalculated fare disables internal-meter use. Otherwise, a meter that was used and is
        // no longer active still counts through meterUsed.
        return MeterController.isUsingInternalMeter() && !isFareRecalculated() && (MeterController.isInternalMeterActive() || meterUsed)
    }

    @JvmStatic
    fun isUsingExternalMeter(): Boolean {
        return MeterController.isExternalMeterActive()
    }

    /**
     * Runs on every setJob and modifyJob. It clears the passenger location and resets fare and
     * meter state even when the job is null, because those steps come before the null check.
     */
    private fun prepareJob() {
        passengerLatitude = 0
        passengerLongitude = 0
        passengerLocation = null
        var job: RalvirexJob = this.job ?: return

        FareController.reset(job)
        MeterController.reset()

        if (job.Stages != null) {
            job.Stages?.run {
                // Null entries are removed before the address fill, which reads it.Address on each
                // remaining stage.
                removeAll { it == null }
                filter { it.Address.isNullOrEmpty() }.forEach {
                    // Only pickup and destination stages get placeholder text; other blank stages
                    // become an empty string.
                    it.Address = when(it.Type) {
                        RalvirexJob.StageType.PICKUP -> pickupString
                        RalvirexJob.StageType.DESTINATION -> directedString
                        else -> ""
                    }

                }
            }
        } else {
            job.Stages = arrayListOf()
        }

        // Guarantees a leading pickup. For example, [VIA] becomes [PICKUP, VIA], then the next
        // step makes it [PICKUP, VIA, DESTINATION].
        if (job.Stages.firstOrNull()?.Type != RalvirexJob.StageType.PICKUP) {
            job.Stages.add(0, RalvirexJob.Stage().apply {
                Type = RalvirexJob.StageType.PICKUP
                Address = pickupString
            })
        }

        if (job.Stages.lastOrNull()?.Type != RalvirexJob.StageType.DESTINATION) {
            job.Stages.add(RalvirexJob.Stage().apply {
                Type = RalvirexJob.StageType.DESTINATION
                Address = directedString
            })
        }
    }

    /**
     * stage is the index being tested, not a stage object.
     */
    private fun isFinalStage(stage: Int?): Boolean {
        if (stage == null || job == null || job?.Stages == null) return false
        val stages = job?.Stages!!.size

        val completedStages = StatusController.status?.CompletedJobStages
        return  if (completedStages != null) {
            // Final means every stage after this one is already completed. For example, with 4
            // stages, index 1 and bits {2,3} set, nextClearBit(2) is 4, which is at least 4, so
            // true.
            val nextStage = completedStages.nextClearBit(stage+1)
            nextStage >= stages
        } else{
            // Without completion bits, only the last index is final.
            stage >= stages - 1
        }
    }

    private fun logJob() {
        val job = job ?: return
        val stages = job.Stages ?: return
        if (stages.isEmpty()) return
        val destination = stages.last()
        val isDestinationUnspecified = destination.Latitude == 0
                && destination.Longitude == 0
        // prepareJob places a pickup first and a destination last, so more than two stages implies
        // at least one stage between them.
        val hasVia = stages.size > 2
        val args = bundleOf(
            "Has Destination" to !isDestinationUnspecified,
            "Has Via" to hasVia
        )
        MainApplication.getAnswers().logEvent("Job_Details", args)

        // Attributes from any previous job are cleared first, so per-stage keys from a longer
        // earlier job do not linger.
        Bugsee.clearAllAttributes()
        Bugsee.setAttribute("MDT_ID", ApiConfiguration.mdtId)
        Bugsee.setAttribute("SYSTEM_ID", ApiConfiguration.systemId)
        Bugsee.setAttribute("BookingID", job.BookingID)
        Bugsee.setAttribute("PickupDateTime", job.PickupDateTime)
        Bugsee.setAttribute("SequenceNumber", job.SequenceNumber)
        Bugsee.setAttribute("DispatchType", job.DispatchType)
        Bugsee.setAttribute("Fare", job.Fare)
        Bugsee.setAttribute("Cost", job.Cost)
        Bugsee.setAttribute("Discount", job.Discount)
        Bugsee.setAttribute("DiscountPercentage", job.DiscountPercentage)
        Bugsee.setAttribute("Gratuity", job.Gratuity)
        Bugsee.setAttribute("MiscFlags", job.MiscFlags)
        Bugsee.setAttribute("FareFlags", job.FareFlags)
        Bugsee.setAttribute("RecoverPenaltyTime", job.RecoverPenaltyTime)
        Bugsee.setAttribute("RejectPenaltyTime", job.RejectPenaltyTime)
        Bugsee.setAttribute("SignatureRequired", job.SignatureRequired)
        Bugsee.setAttribute("FareRecalculation", job.FareRecalculation)
        stages.forEachIndexed { index, stage ->
            Bugsee.setAttribute("Stage $index Type", stage.Type)
            Bugsee.setAttribute("Stage $index Address", stage.Address)
            Bugsee.setAttribute("Stage $index Latitude", stage.Latitude)
            Bugsee.setAttribute("Stage $index Longitude", stage.Longitude)
            Bugsee.setAttribute("Stage $index PassengerFlags", stage.PassengerFlags)
            Bugsee.setAttribute("Stage $index ShowAddressBeforeAccept", stage.ShowAddressBeforeAccept)
            stage.Data.forEach {
                // Each data entry is keyed by its numeric tag, so a stage holding the same tag
                // twice keeps only the last value.
                Bugsee.setAttribute("Stage $index data ${it.Tag.toInt()}", it.Value)
            }
        }
    }

    private fun notifyAllObservers() {
        // All job changes are announced through StatusController's observers, not through a
        // separate job observer list.
        StatusController.notifyAllObservers()
    }

    enum class StageTag(val tag: Byte) {
        EXPECTED_PICKUP_TIME(1),
        PICKUP_ADDRESS(2),
        DESTINATION_ADDRESS(3),
        DRIVER_NOTE(4),
        CUSTOMER_ACCOUNT(5),
        VIA_ADDRESS(6),
        AND_VIA_ADDRESS(7),
        IS_CASH_JOB(8),
        IS_CUSTOMER_ACCOUNT_JOB(9),
        PAYMENT_METHOD(10),
        PASSENGER_NAME(11),
        PASSENGER_PHONE(12),
        JOB_REFERENCE(13),
        MULTI_JOB_REFERENCE(14),
        ACCOUNT_INFORMATION(15),
        JOURNEY_JOB_CODE(16),
        SIGNATURE_MODE(17),
        PRICE(18),
        COST(19),
        FARE(20),
        PICKUP_ZONE(21),
        JOB_TYPES(22),
        CUSTOMER_CODE(23),
        BOOKED_FOR_COMPANY(24),
        FLIGHT_NUMBER(25),
        EXTERNAL_BOOKING_REFERENCE(26),
        YOUR_REFERENCE(27),
        NUMBER_OF_PASSENGERS(28),
        DROP_OFF_TIME(29),

        EXTRAS(31),
        LUGGAGE(32),
        HOUSE_NUMBER(33),
        IS_CARD_JOB(34),
        OUR_REFERENCE(35),
        POSTCODE_AND_ZONE(36),
        PASSENGER_RELIABILITY_RATING(81),

        DO_NOTHING(-1)
        ;
        companion object {
            @JvmStatic
            fun fromTag(value: Byte) = values().firstOrNull { it.tag == value } ?: DO_NOTHING
        }
    }

    enum class FareFlags(var value: Int) {
        FIXED(0x01),

        PRICE(0x02),
        COST(0x04),

        DISCOUNT_AMOUNT(0x08),
        DISCOUNT_PERCENTAGE(0x010),
        DISCOUNT_PAY_DRIVER(0x020);

        fun isOn(value: Int): Boolean {
            // Tests whether this flag's bit is set. For example, FIXED (0x01) against 0x05 gives
            // 0x01, which equals 0x01, so true.
            return this.value and value == this.value
        }
    }

    enum class Misc(var value: Int) {
        HIDE_DESTINATION(0x01),
        REQUEST_FARE(0x02),
        APP_BOOKING(0x04),
        BOOKING_JOB_CODE(0x08),
        IGO_BOOKING(0x010),
        FOLLOW_ON_BOOKING(0x020),
        SUPER_JOB(0x040),
        NO_CHANGE_DESTINATION(0x080),
        SIMPLE_CHAT(0x100);

        fun isOn(value: Int): Boolean {
            // Same bit test as FareFlags.isOn, applied to the job's MiscFlags.
            return this.value and value == this.value
        }
    }

    enum class Passenger(var value: Int) {
        VALID(0x01),
        SIGNATURE(0x02),
        LOYALTY_MUST_BE_SWIPED(0x04),
        LOYALTY_PREPAY(0x08),
        NO_TELEPHONE(0x010);

        fun isOn(value: Int): Boolean {
            // Same bit test, applied to a stage's PassengerFlags.
            return this.value and value == this.value
        }
    }

    /**
     * Records the payment method chosen for the current job. setJob and clearJob both reset it to
     * Cash.
     */
    enum class PaymentSelected {
        Cash,
        Card,
        PayByLink,
        PayByLynkPay
    }

    enum class PaymentType(val authRequired: Boolean, val takeCard: Boolean, val textId: Int, val icon: FontAwesome.Icon?) {
        Prepay(true, false, R.string.prepay_type, FontAwesome.Icon.faw_credit_card),
        Account(true, false, R.string.account_type, FontAwesome.Icon.faw_briefcase),
        Reward(true, false, R.string.loyalty_type, FontAwesome.Icon.faw_gift),
        Cash(false, true, R.string.cash_type, FontAwesome.Icon.faw_money_bill_alt),
        None(false, true, R.string.empty, null);

        companion object {
            fun get(paymentItem: JobDataItem): PaymentType {
                return when (paymentItem.tag.toByte()) {
                    // A card marker maps to Prepay; there is no separate card type here.
                    StageTag.IS_CARD_JOB.tag -> Prepay
                    StageTag.IS_CASH_JOB.tag -> Cash
                    StageTag.IS_CUSTOMER_ACCOUNT_JOB.tag -> Account
                    else -> None
                }
            }

            fun get(paymentItem: com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType?): PaymentType {
                // A null history type, or one not listed, maps to None.
                return when (paymentItem) {
                    com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType.PREPAY -> Prepay
                    com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType.CASH -> Cash
                    com.ralvirex.driverapp.businesslogic.jobhistory.models.PaymentType.ACCOUNT -> Account
                    else -> None
                }
            }
        }
    }

    /**
     * Tags without an entry, such as the payment markers, POSTCODE_AND_ZONE and
     * PASSENGER_RELIABILITY_RATING, get the R.string.empty label in getStageItem and
     * getStageItemList.
     */
    private val dataItems = mapOf(
        StageTag.EXPECTED_PICKUP_TIME.tag to R.string.expected_pickup_time,
        StageTag.PICKUP_ADDRESS.tag to R.string.pickup_address,
        StageTag.DESTINATION_ADDRESS.tag to R.string.destination_address,
        StageTag.DRIVER_NOTE.tag to R.string.driver_note,
        StageTag.CUSTOMER_ACCOUNT.tag to R.string.customer_account,
        StageTag.VIA_ADDRESS.tag to R.string.via_address,
        StageTag.AND_VIA_ADDRESS.tag to R.string.additional_via_address,

        StageTag.PAYMENT_METHOD.tag to R.string.payment_method,
        StageTag.PASSENGER_NAME.tag to R.string.passenger_name,
        StageTag.PASSENGER_PHONE.tag to R.string.passenger_phone_number,
        StageTag.JOB_REFERENCE.tag to R.string.job_reference,
        StageTag.MULTI_JOB_REFERENCE.tag to R.string.multi_job_reference,
        StageTag.ACCOUNT_INFORMATION.tag to R.string.account_information,
        StageTag.JOURNEY_JOB_CODE.tag to R.string.journey_job_code,
        StageTag.SIGNATURE_MODE.tag to R.string.signature_mode,
        StageTag.PRICE.tag to R.string.price,
        StageTag.COST.tag to R.string.cost,
        StageTag.FARE.tag to R.string.fare,
        StageTag.PICKUP_ZONE.tag to R.string.pickup_zone,
        StageTag.JOB_TYPES.tag to R.string.job_types,
        StageTag.CUSTOMER_CODE.tag to R.string.customer_code,
        StageTag.BOOKED_FOR_COMPANY.tag to R.string.booked_for_company,
        StageTag.FLIGHT_NUMBER.tag to R.string.flight_number,
        StageTag.EXTERNAL_BOOKING_REFERENCE.tag to R.string.external_booking_reference,
        StageTag.YOUR_REFERENCE.tag to R.string.your_reference,

        StageTag.OUR_REFERENCE.tag to R.string.our_reference,
        StageTag.NUMBER_OF_PASSENGERS.tag to R.string.number_of_passengers,
        StageTag.DROP_OFF_TIME.tag to R.string.drop_off_time,
        StageTag.EXTRAS.tag to R.string.extras,
        StageTag.LUGGAGE.tag to R.string.luggage,
        StageTag.HOUSE_NUMBER.tag to R.string.house_number
    )

    /**
     * getStageItemList hides items whose tag is this value or higher, so
     * PASSENGER_RELIABILITY_RATING (81) never appears in the item lists, though getJobItem still
     * finds it.
     */
    private const val MAX_DISPLAY_TAG = 64
}
