/*
 * Keeps the driver and vehicle licence lists in step with the server and reports documents that
 * need action. A start-denied event for an expired document, collected in init, fetches vehicle
 * details, then vehicle licences by id, and driver licences alongside them. Each WebAPIConnection
 * response reaches doAfter, which matches it to a stored request id and routes it to a handler;
 * the handler builds Licence arrays, applies editable soft properties and stores the result in
 * Configuration. Two finished flags join the parallel calls, so the expired list is computed only
 * after both flags are set. Results, errors and loading state go out through LiveData fields, and
 * the edit callbacks re-fetch one side and post a system notification.
 */
package com.ralvirex.driverapp.controllers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.ralvirex.driverapp.MainActivity
import com.ralvirex.driverapp.MainApplication
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.data.Licence
import com.ralvirex.driverapp.data.PendingDetailUpdate
import com.ralvirex.driverapp.data.SoftProperty
import com.ralvirex.driverapp.data.responce.GetLicensesResponse
import com.ralvirex.driverapp.services.WebAPIConnection
import com.ralvirex.driverapp.services.licenses.GetDriverLicenses
import com.ralvirex.driverapp.services.licenses.GetVehicleLicensesById
import com.ralvirex.driverapp.util.Configuration
import com.ralvirex.driverapp.util.DateExpiryHelper
import com.ralvirex.driverapp.util.SingleObserverConsumableLiveData
import com.ralvirex.driverapp.util.UtilMethods
import com.ralvirex.driverapp.viewmodel.interfaces.RetryProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * A single process-wide instance, so its request ids, flags and LiveData are shared by every
 * caller. It receives responses as a WebAPIConnection.CommandListener.
 */
object LicencesController : WebAPIConnection.CommandListener {

  /**
   * Ids of the outstanding requests. doAfter compares each response to these, and a handler sets
   * its id to null (or to the retry's id) once the response arrives, so a stale reply no longer
   * matches.
   */
  private var driverLicencesRequestId: UUID? = null
  private var vehicleLicencesRequestId: UUID? = null
  private var vehicleDetailsRequestId: UUID? = null
  /**
   * Supplies replacement request ids on retryable failures. While it is null, no retry is issued
   * and the request id becomes null.
   */
  private var retryProvider: RetryProvider? = null

  /**
   * True while a licence call is in flight. Error paths set it to the negation of the other side's
   * finished flag, so it stays on until both sides end.
   */
  val loading = MutableLiveData<Boolean>()

  /**
   * Licences that still need action, with vehicle ones first, posted by handleExpiredDocuments.
   */
  val expiredLicences = MutableLiveData<List<Licence>>()
  val expiredLicencesError = MutableLiveData<Boolean>()

  val vehicleLicences = MutableLiveData<Array<Licence>?>()
  val vehicleLicencesError = MutableLiveData<Boolean>()
  /**
   * Success fields carry Unit as a one-shot signal. clear and the list getters reset them and the
   * error flags to null, so observers see no stale outcome.
   */
  val vehicleLicencesSuccess = MutableLiveData<Unit?>()

  val driverLicences = MutableLiveData<Array<Licence>?>()
  val driverLicencesError = MutableLiveData<Boolean>()
  val driverLicencesSuccess = MutableLiveData<Unit?>()

  /**
   * Join flags for the two parallel fetches. Each is set when its side succeeds or fails without a
   * retry, and both are reset in onStartDenied and after handleExpiredDocuments consumes them.
   */
  private var driverNetworkCallFinished = false
  private var vehicleNetworkCallFinished = false

  /**
   * Stays -1 until onStartDenied or getVehicleLicencesList sets it. The licences request chained
   * after the vehicle details response reads this value.
   */
  var vehicleId: Long = -1L

  /**
   * Posted once for each expired-document denial, straight after the two fetches are issued and
   * before their results arrive.
   */
  val showExpiredScreen = SingleObserverConsumableLiveData<Unit?>()

  /**
   * Server denial reasons by numeric code; onStartDenied acts only on ExpiredDocument.
   */
  enum class Reason(val value: Long) {
    ExpiredDocument(1),
  }

  private const val LICENSES_CHANNEL_ID = "LICENSES_CHANNEL_ID"
  /**
   * Each id serves as the notification id, the PendingIntent request code and the TO_FRAGMENT
   * extra, so the vehicle and driver notifications each replace only their own earlier copy.
   */
  const val NOTIFICATION_VEHICLE_ID = 108
  const val NOTIFICATION_DRIVER_ID = 109

  /**
   * Runs on first access to the object. It registers the object as a listener and, on an IO-scope
   * coroutine, passes each (vehicleId, reason) pair from the business-logic controller's
   * startDeniedFlow to onStartDenied.
   */
  init {
    WebAPIConnection.attach(this@LicencesController)
    CoroutinesUtility.IOScope().launch {
      com.ralvirex.driverapp.businesslogic.licenses.controllers.LicencesController.startDeniedFlow
        .collectLatest { (vehicleId, reason) ->
          onStartDenied(vehicleId, reason)
        }
    }
  }

  /**
   * Uses setValue, so it must run on the main thread. The list LiveData keep their last arrays.
   */
  fun clear() {
    vehicleLicencesSuccess.value = null
    vehicleLicencesError.value = null
    driverLicencesSuccess.value = null
    driverLicencesError.value = null
  }

  /**
   * Replaces any previous provider.
   */
  fun setRetryProvider(retryProvider: RetryProvider) {
    this.retryProvider = retryProvider
  }

  /**
   * Clears the provider only when the given instance is still the current one, so a component
   * removing itself can't drop a provider that another component set later.
   */
  fun removeRetryProvider(retryProvider: RetryProvider) {
    if (this.retryProvider == retryProvider) {
      this.retryProvider = null
    }
  }

  /**
   * Entry point for a start denial. loading and vehicleId are set for any reason code, but the
   * fetches and the expired-screen signal happen only for code 1. Vehicle licences are not
   * requested here: the vehicle details response chains that request.
   */
  fun onStartDenied(vehicleId: Long, reason: Long) {
    loading.postValue(true)
    this.vehicleId = vehicleId
    if (reason == Reason.ExpiredDocument.value) {
      // Reset the join flags so that handleExpiredDocuments waits for this round's two results.
      vehicleNetworkCallFinished = false
      driverNetworkCallFinished = false
      vehicleDetailsRequestId =
        WebAPIConnection.getVehicleDetails(true, vehicleId, null)
      // Overwrites any outstanding driver request id, so a reply to the earlier request is no
      // longer matched.
      driverLicencesRequestId = GetDriverLicenses.perform(null)
      showExpiredScreen.postValue(Unit)
    }
  }

  /**
   * Returns the new request id. It returns null, without making a request, when Configuration has
   * no vehicle details or no id. Uses setValue, so callers must be on the main thread.
   */
  fun getVehicleLicencesList(): UUID? {
    vehicleLicencesSuccess.value = null
    vehicleLicencesError.value = null

    return if (Configuration.vehicleDetails?.id == null) {
      null
    } else {
      val id = Configuration.vehicleDetails?.id ?: return null
      vehicleId = id.toLong()
      vehicleLicencesRequestId = GetVehicleLicensesById.perform(vehicleId)
      vehicleLicencesRequestId
    }
  }

  /**
   * Reuses an outstanding driver request instead of issuing a second one. The id is cleared when
   * its response is handled, so the first call after that issues a fresh request.
   */
  fun getDriverLicencesList(): UUID? {
    driverLicencesSuccess.value = null
    driverLicencesError.value = null

    if (driverLicencesRequestId == null) {
      driverLicencesRequestId = GetDriverLicenses.perform(null)
    }
    return driverLicencesRequestId
  }

  /**
   * Checks a response against the vehicle licences, driver licences and vehicle details ids, in
   * that order, and returns false when it belongs to none of them.
   */
  override fun doAfter(responseObject: WebAPIConnection.ResponseObject): Boolean {
    return if (UtilMethods.isMessage(vehicleLicencesRequestId, responseObject)) {
      handleVehicleLicenseResponse(responseObject)
      true
    } else if (UtilMethods.isMessage(driverLicencesRequestId, responseObject)) {
      handleDriverLicensesResponse(responseObject)
      true
    } else if (UtilMethods.isMessage(vehicleDetailsRequestId, responseObject)) {
      handleVehicleDetailsResponse(responseObject)
      true
    } else {
      false
    }
  }

  /**
   * Step one of the vehicle chain. On success it issues the licences request for the stored
   * vehicleId, whose reply goes to handleVehicleLicenseResponse. The finished flag stays unset
   * until that second request ends.
   */
  private fun handleVehicleDetailsResponse(responseObject: WebAPIConnection.ResponseObject) {
    vehicleLicencesRequestId = null

    if (responseObject.isSuccess) {
      vehicleLicencesError.postValue(false)
      vehicleLicencesRequestId = GetVehicleLicensesById.perform(vehicleId)
    } else {
      if (responseObject.isRetry) {
        // A retry swaps in the provider's new request id so that doAfter matches the retried
        // reply, and loading stays on.
        vehicleDetailsRequestId = retryProvider?.retry(responseObject)
        loading.postValue(true)
      } else {
        // A final failure counts this side as finished. loading stays true only while the driver
        // call is still pending: if the driver side has finished, it becomes false.
        vehicleLicencesError.postValue(true)
        vehicleNetworkCallFinished = true
        loading.postValue(!driverNetworkCallFinished)
      }
    }
  }

  private fun handleDriverLicensesResponse(responseObject: WebAPIConnection.ResponseObject) {
    // Clears loading first. The retry and error branches then post their own value, and postValue
    // delivers the latest one.
    loading.postValue(false)
    driverLicencesRequestId = null
    if (responseObject.isSuccess) {
      driverNetworkCallFinished = true
      driverLicencesError.postValue(false)
      // The cast throws ClassCastException if a successful response carries any other type.
      handleDriverLicenses(responseObject.response as GetLicensesResponse)
    } else {
      if (responseObject.isRetry) {
        driverLicencesRequestId = retryProvider?.retry(responseObject)
        loading.postValue(true)
      } else {
        driverLicencesError.postValue(true)
        driverNetworkCallFinished = true
        loading.postValue(!vehicleNetworkCallFinished)
      }
    }
  }

  /**
   * Same shape as the driver handler, except that loading is not cleared on entry.
   */
  private fun handleVehicleLicenseResponse(responseObject: WebAPIConnection.ResponseObject) {
    vehicleLicencesRequestId = null
    if (responseObject.isSuccess) {
      vehicleNetworkCallFinished = true
      vehicleLicencesError.postValue(false)
      handleVehicleLicenses(responseObject.response as GetLicensesResponse)
    } else {
      if (responseObject.isRetry) {
        vehicleLicencesRequestId = retryProvider?.retry(responseObject)
        loading.postValue(true)
      } else {
        vehicleLicencesError.postValue(true)
        vehicleNetworkCallFinished = true
        loading.postValue(!driverNetworkCallFinished)
      }
    }
  }

  /**
   * Builds one Licence per position by pairing licenseTypes with licenseNames. zip stops at the
   * shorter list, so extra entries on either side are dropped. Soft properties are applied before
   * the driver flag is set; then the array and the editable properties are stored in
   * Configuration.
   */
  private fun handleDriverLicenses(responseObject: GetLicensesResponse) {

    val licences = (responseObject.licenseTypes.zip(responseObject.licenseNames)
      .map { Licence(it.first, it.second.translatedName, it.second.docTypeId) }).toTypedArray()

    handleLicenses(responseObject, licences, responseObject.licenseExpiryWarningDays)

    for (item in licences) {
      item.setIsDriverDocument(true)
    }

    Configuration.driverDetails.setLicences(licences)
    Configuration.driverDetails.softProperties =
      responseObject.editableProperties.toTypedArray()

    // Posts what Configuration returns rather than the local array.
    driverLicences.postValue(Configuration.driverDetails.getLicences())
    driverLicencesSuccess.postValue(Unit)

    this.handleExpiredDocuments()
  }

  /**
   * Mirrors handleDriverLicenses for the vehicle, but marks each licence as non-driver before
   * applying soft properties. When Configuration has no vehicle details, nothing is stored and
   * null is posted.
   */
  private fun handleVehicleLicenses(responseObject: GetLicensesResponse) {

    val licences = (responseObject.licenseTypes.zip(responseObject.licenseNames)
      .map { Licence(it.first, it.second.translatedName, it.second.docTypeId) }).toTypedArray()

    for (item in licences) {
      item.setIsDriverDocument(false)
    }

    handleLicenses(responseObject, licences, responseObject.licenseExpiryWarningDays)

    Configuration.vehicleDetails?.licences = licences
    Configuration.vehicleDetails?.softProperties =
      responseObject.editableProperties.toTypedArray()
    vehicleLicences.postValue(Configuration.vehicleDetails?.licences)
    vehicleLicencesSuccess.postValue(Unit)

    this.handleExpiredDocuments()
  }

  /**
   * Applies each editable property that has a value. Names containing "Number" go to the number
   * handler; this is checked first, so a name with both substrings counts as a number. Names
   * containing "ExpiryDate" go to the date handler, and the rest to PropertyTypes. A null
   * propertyName throws at the !!. globalExpiryDate is the response's default warning-day count,
   * not a date.
   */
  private fun handleLicenses(
    responseObject: GetLicensesResponse,
    licences: Array<Licence>,
    globalExpiryDate: Short
  ) {
    responseObject.editableProperties.filter {
      it.currentValue != null
    }.forEach { item ->

      val softPropertyName = item.propertyName
      val softPropertyValue = item.currentValue

      if (softPropertyName!!.contains("Number")) {
        this.handleNumberProperty(licences, softPropertyName, item, globalExpiryDate)
      } else if (softPropertyName.contains("ExpiryDate")) {
        this.handleExpiryDateProperty(licences, softPropertyName, item, globalExpiryDate)
      } else {
        this.handleOtherProperties(softPropertyValue!!, softPropertyName)
      }
    }
  }

  /**
   * Finds the first licence whose propertyName, with every "Name" removed and "ExpiryDate"
   * appended, equals the property name; for example, "BadgeName" matches "BadgeExpiryDate".
   * Properties with no match are ignored.
   */
  private fun handleExpiryDateProperty(
    licences: Array<Licence>,
    softPropertyName: String,
    item: SoftProperty,
    globalExpiryDate: Short
  ) {
    val defaultExpiryDate = globalExpiryDate.toInt()
    var newExpiryDate: Calendar? = null

    val matchingExpiryDate =
      licences.firstOrNull { softPropertyName == it.propertyName.replace("Name", "") + "ExpiryDate" }

    if (matchingExpiryDate != null) {
      // The attachment and action flags only ever turn on here: once another property has set them
      // true, they stay true.
      matchingExpiryDate.setNeedExpiryDate(true)
      matchingExpiryDate.isAttachmentRequired =
        matchingExpiryDate.isAttachmentRequired or item.requiresAttachment()
      // Uses the property's own warning days, or the response default when it is 0; for example, 0
      // with a default of 30 gives 30.
      matchingExpiryDate.setLicenceWarningDays(if (item.licenseWarningDays != 0) item.licenseWarningDays else defaultExpiryDate)

      if (!matchingExpiryDate.isActionRequired) {
        matchingExpiryDate.isActionRequired = item.isActionRequired
      }
      // The value must be in dd/MM/yyyy HH:mm:ss and is parsed with the device locale. An empty
      // string or a failed parse leaves newExpiryDate null.
      try {
        if (item.currentValue != "") {
          val calendar = Calendar.getInstance()
          val date = SimpleDateFormat(
            "dd/MM/yyyy HH:mm:ss", Locale.getDefault()
          ).parse(item.currentValue)
          calendar.setTime(date!!)
          newExpiryDate = calendar
        }
      } catch (e: Exception) {
        // Ignore this date
      }

      // Always called, so a missing or unparseable date clears any expiry date the licence already
      // had.
      matchingExpiryDate.setExpiryDate(newExpiryDate)
    }
  }

  /**
   * Matches the first licence whose propertyName plus "Number" equals the property name; for
   * example, "BadgeName" matches "BadgeNameNumber". "Name" is kept here, unlike in the expiry
   * match. The number value is then copied, and the flags are merged as for expiry dates.
   */
  private fun handleNumberProperty(
    licences: Array<Licence>,
    softPropertyName: String,
    item: SoftProperty,
    globalExpiryDate: Short
  ) {
    val defaultExpiryDate = globalExpiryDate.toInt()
    val matchingNumber = licences.firstOrNull {
      softPropertyName == it.propertyName + "Number"
    }

    if (matchingNumber != null) {
      matchingNumber.setValue(item.currentValue)
      matchingNumber.setNeedsNumber(true)

      if (!matchingNumber.isActionRequired) {
        matchingNumber.isActionRequired = item.isActionRequired
      }

      matchingNumber.isAttachmentRequired =
        matchingNumber.isAttachmentRequired or item.requiresAttachment()
      matchingNumber.setLicenceWarningDays(if (item.licenseWarningDays != 0) item.licenseWarningDays else defaultExpiryDate)
    }
  }

  /**
   * Empty values are skipped, and names with no PropertyTypes entry are ignored. Otherwise the
   * entry's lambda marks the field editable and stores the value.
   */
  private fun handleOtherProperties(
    softPropertyValue: String,
    softPropertyName: String
  ) {
    if (softPropertyValue.isEmpty()) {
      return
    }
    val matchingField = PropertyTypes.entries.find { it.propertyName == softPropertyName }
    matchingField?.matchingField?.invoke(softPropertyValue)
  }

  /**
   * Acts only when both sides have finished, and resets both flags, so a later success on one side
   * alone cannot trigger it again. Each side's licences go through
   * DateExpiryHelper.checkLicencesList with no pending updates and are filtered to
   * isActionRequired. The vehicle licences are posted ahead of the driver licences.
   */
  private fun handleExpiredDocuments() {
    if (driverNetworkCallFinished && vehicleNetworkCallFinished) {
      loading.postValue(false)
      driverNetworkCallFinished = false
      vehicleNetworkCallFinished = false
      val vehicleLicences = Configuration.vehicleDetails?.licences
      val expiredVehicleLicences: List<Licence> = DateExpiryHelper.checkLicencesList(
        arrayOf<PendingDetailUpdate>(),
        vehicleLicences,
        true
      ).filter { it.isActionRequired }
      val driverLicences = Configuration.driverDetails.getLicences()
      val expiredDriverLicences: List<Licence> = DateExpiryHelper.checkLicencesList(
        arrayOf<PendingDetailUpdate>(),
        driverLicences,
        true
      ).filter { it.isActionRequired }
      expiredLicences.postValue(expiredVehicleLicences.plus(expiredDriverLicences))
    }
  }

  /**
   * Re-fetches vehicle licences after an edit and posts the vehicle notification, whether or not a
   * request could be made.
   */
  fun vehicleLicensesEdited() {
    loading.postValue(true)
    vehicleLicencesRequestId = getVehicleLicencesList()
    showNotificationForDocumentsEdited(NOTIFICATION_VEHICLE_ID)
  }

  /**
   * Reuses the driver request if one is still outstanding.
   */
  fun driverLicensesEdited() {
    loading.postValue(true)
    driverLicencesRequestId = getDriverLicencesList()
    showNotificationForDocumentsEdited(NOTIFICATION_DRIVER_ID)
  }

  /**
   * Channels exist only from API 26. The method returns early when a channel with this id already
   * exists, so the name, the high importance and the silent sound are set only when the channel is
   * first created.
   */
  fun setUpNotificationChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val context = MainApplication.getContext()
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val existingChannel =
      notificationManager.notificationChannels.find { it.id == LICENSES_CHANNEL_ID }
    if (existingChannel != null) {
      return
    }

    val channelName = context.getString(R.string.licenses_channel_name)
    val channelDescription = context.getString(R.string.channel_description)
    val channelImportance = NotificationManager.IMPORTANCE_HIGH

    val channel = NotificationChannel(LICENSES_CHANNEL_ID, channelName, channelImportance).apply {
      description = channelDescription
      setSound(null, null) // Disable sound
    }
    notificationManager.createNotificationChannel(channel)
  }

  /**
   * Creates the channel first if it is missing, then posts an auto-cancelling, high-priority
   * notification that opens MainActivity with TO_FRAGMENT set to the given id. FLAG_UPDATE_CURRENT
   * refreshes the extras of an existing PendingIntent with the same request code. FLAG_IMMUTABLE
   * supplies the mutability flag that Android 12 and later require.
   */
  private fun showNotificationForDocumentsEdited(driverOrVehicle: Int) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val notificationManager =
        MainApplication.getContext()
          .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      val existingChannel =
        notificationManager.notificationChannels.find { it.id == LICENSES_CHANNEL_ID }
      if (existingChannel == null) {
        this.setUpNotificationChannel()
      }
    }

    val context = MainApplication.getContext()

    val builder = NotificationCompat.Builder(context, LICENSES_CHANNEL_ID).apply {
      setSmallIcon(R.drawable.ic_future_white_24dp)
      setColor(ContextCompat.getColor(context, R.color.ralvirex_color))
      setAutoCancel(true)

      val intentToMainFragment = Intent(context, MainActivity::class.java).apply {
        putExtra("TO_FRAGMENT", driverOrVehicle)
      }
      val pending = PendingIntent.getActivity(
        context, driverOrVehicle, intentToMainFragment, PendingIntent.FLAG_UPDATE_CURRENT or
            PendingIntent.FLAG_IMMUTABLE
      )
      setContentIntent(pending)

      setContentTitle(context.getString(R.string.licenses_notification_title))
      setContentText(context.getString(R.string.licenses_notification_message))

      setPriority(NotificationCompat.PRIORITY_HIGH)
    }

    val notificationManager = NotificationManagerCompat.from(context)

    notificationManager.notify(driverOrVehicle, builder.build())
  }

  /**
   * Maps a soft-property name to a setter. Each lambda first marks the field editable in the
   * driver settings, then writes the value. Vehicle setters go through the nullable
   * vehicleDetails, so with no vehicle details loaded only the editable flag changes.
   */
  enum class PropertyTypes(
    val propertyName: String,
    val matchingField: (String) -> Unit
  ) {
    VehicleDetailsYearOfManufacture("YearOfManufacture",
      { value: String ->
        ApiConfiguration.getDriverSettings().yearOfManufactureIsEditable = true
        // toShort throws NumberFormatException on non-integer text or on values outside
        // -32768..32767.
        Configuration.vehicleDetails?.yearOfManufacture =
          value.toShort()
      }),
    VehicleDetailsColour("Colour",
      { value: String ->
        ApiConfiguration.getDriverSettings().colourIsEditable = true
        Configuration.vehicleDetails?.colour = value
      }),
    VehicleDetailsRegistration("Registration",
      { value: String ->
        ApiConfiguration.getDriverSettings().regIsEditable = true
        Configuration.vehicleDetails?.registration = value
      }),
    VehicleDetailsModel("Model",
      { value: String ->
        ApiConfiguration.getDriverSettings().modelIsEditable = true
        Configuration.vehicleDetails?.model = value
      }),
    VehicleDetailsMake("Make",
      { value: String ->
        ApiConfiguration.getDriverSettings().makeIsEditable = true
        Configuration.vehicleDetails?.make = value
      }),
    VehicleDetailsSize("Size",
      { value: String ->
        ApiConfiguration.getDriverSettings().sizeIsEditable = true
        // toByte accepts only -128..127 and throws NumberFormatException otherwise.
        Configuration.vehicleDetails?.size = value.toByte()
      }),

    DriverDetailsDOB("DateOfBirth",
      { value: String ->
        ApiConfiguration.getDriverSettings().dateOfBirthIsEditable = true
        Configuration.driverDetails.setDateOfBirth(value)
      }),
    DriverDetailsForename("Forename",
      { value: String ->
        ApiConfiguration.getDriverSettings().forenameIsEditable = true
        Configuration.driverDetails.setForename(value)
      }),
    DriverDetailsSurname("Surname",
      { value: String ->
        ApiConfiguration.getDriverSettings().surnameIsEditable = true
        Configuration.driverDetails.setSurname(value)
      }),
    DriverDetailsEmail("EmailAddresses",
      { value: String ->
        ApiConfiguration.getDriverSettings().emailAddressesIsEditable = true
        Configuration.driverDetails.setEmailAddresses(value)
      }),
    /**
     * Address entries use dotted names, which are matched by exact equality.
     */
    DriverDetailsAddressOne("PostalAddress.AddressLine1",
      { value: String ->
        ApiConfiguration.getDriverSettings().addressLine1IsEditable = true
        Configuration.driverDetails.setAddressLine1(value)
      }),
    DriverDetailsAddressTwo("PostalAddress.AddressLine2",
      { value: String ->
        ApiConfiguration.getDriverSettings().addressLine2IsEditable = true
        Configuration.driverDetails.setAddressLine2(value)
      }),
    DriverDetailsTown("PostalAddress.Town",
      { value: String ->
        ApiConfiguration.getDriverSettings().addressTownIsEditable = true
        Configuration.driverDetails.setAddressTown(value)
      }),
    DriverDetailsRegion("PostalAddress.Region",
      { value: String ->
        ApiConfiguration.getDriverSettings().addressRegionIsEditable = true
        Configuration.driverDetails.setAddressRegion(value)
      }),
    DriverDetailsPostcode("PostalAddress.Postcode",
      { value: String ->
        ApiConfiguration.getDriverSettings().addressPostcodeIsEditable = true
        Configuration.driverDetails.setAddressPostcode(value)
      }),
    DriverDetailsMobile("Mobile",
      { value: String ->
        ApiConfiguration.getDriverSettings().mobileNumberIsEditable = true
        Configuration.driverDetails.setMobileNumber(value)
      }),
  }
}
