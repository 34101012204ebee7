/*
 * Runs driver logon, activation-code activation, password change and status queries against
 * AuthenticationService, then writes the returned program, MDT id and web API settings into the
 * shared device security config and reports the outcome through XamarinController. Each path
 * launches on the IO dispatcher and treats a null reply as a temporary failure and a reply failing
 * validate() as a hard failure; anything else goes through handleUpdateResponse and then
 * updateFinished. The activating flag, resumeJob and mutex are shared by these coroutines: logon
 * and activation set activating, and checkStatus clears it under the mutex. After a successful
 * logon, the status is queried again through onConnectivityAvailable.
 */
package com.ralvirex.driverapp.businesslogic.auth.controllers

import com.ralvirex.driverapp.businesslogic.auth.models.CloudActivationStatus
import com.ralvirex.driverapp.businesslogic.auth.models.DriverLogOnError
import com.ralvirex.driverapp.businesslogic.auth.models.DriverLogOnResult
import com.ralvirex.driverapp.businesslogic.auth.models.UpdateResult
import com.ralvirex.driverapp.businesslogic.auth.services.AuthenticationService
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.EndPointRequester
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.models.CountryCode
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.devicesecurity.models.DeviceSecurity
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoints
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration
import com.ralvirex.driverservice.ActivationResult
import com.ralvirex.driverservice.RalvirexInitState
import com.ralvirex.driverservice.DriverLogonResult
import com.ralvirex.driverservice.IRalvirexServiceObserver
import com.ralvirex.driverservice.MdtUpdateStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AuthenticationController {

    /**
     * The pending delayed status retry started by updateFinished; it is cancelled when
     * connectivity returns or before a replacement retry is assigned.
     */
    private var resumeJob: Job? = null
    // Set while a logon or activation is in progress; suppresses scheduled status retries
    private var activating: Boolean = false
    /**
     * Copied from each logon result, even a failed one, and cleared only after a successful
     * password change.
     */
    var mustChangePassword = false

    @JvmStatic
    fun sendLogin(username: String, password: String, activate: Boolean, replaceMdt: Boolean) {
        // Fire-and-forget: the caller gets no result and learns the outcome only through
        // XamarinController callbacks.
        CoroutineScope(Dispatchers.IO).launch {
            // The hash is stored before the service call, so it is kept even if the logon then
            // fails.
            BusinessLogicConfiguration.passwordHash = BusinessLogicConfiguration.hashPassword(password)

            // While this is true, updateFinished schedules no retry on temporary failure and
            // applies downloaded updates on any non-failed result.
            activating = true
            val driverResult = AuthenticationService.performLogon(
                username,
                password,
                activate,
                replaceMdt
            )

            if (driverResult == null) {
                // Temporary failure
                updateFinished(UpdateResult.Failed, true)
                return@launch
            }

            if (!driverResult.validate()) {
                // Invalid result
                updateFinished(UpdateResult.Failed, false)
                return@launch
            }

            // The status comes from getDriverStatus rather than the raw reply, so a Success with
            // no usable program is reported as NoGroup.
            val driverLogonResult = DriverLogonResult().apply {
                this.status = getDriverStatus(driverResult).value
                this.accountId = driverResult.accountID
                this.flags = driverResult.flags
            }

            setCommonFields(driverLogonResult, driverResult)

            handleLogonResult(driverResult, driverLogonResult)
        }
    }

    @JvmStatic
    fun startActivation(code: String, replaceExisting: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            // Same role as in sendLogin: blocks delayed retries and makes updateFinished apply the
            // downloaded program details.
            activating = true
            val driverLogOnResult = AuthenticationService.performActivation(code, replaceExisting)

            if (driverLogOnResult == null) {
                // Temporary failure
                updateFinished(UpdateResult.Failed, true)
                return@launch
            }

            if (!driverLogOnResult.validate()) {
                // Invalid result
                updateFinished(UpdateResult.Failed, false)
                return@launch
            }

            // The raw activation status goes into the result; handleActivationResult applies the
            // NoGroup rule separately.
            val activationResult = ActivationResult().apply { status = driverLogOnResult.driverActivationStatus.value }

            setCommonFields(activationResult, driverLogOnResult)

            handleActivationResult(driverLogOnResult, activationResult)
        }
    }

    /**
     * Created with the default settings, so nothing is replayed and a result emitted while no
     * collector is subscribed is lost.
     */
    val passwordChangeResultFlow = MutableSharedFlow<IRalvirexServiceObserver.PasswordChangeResult>()

    @JvmStatic
    fun sendPasswordChange(username: String, oldPassword: String, newPassword: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // This is only the proposed hash; handlePasswordChange promotes it to passwordHash on
            // success and clears it.
            BusinessLogicConfiguration.purposedPasswordHash = BusinessLogicConfiguration.hashPassword(newPassword)

            val version = AuthenticationService.resetPassword(username, oldPassword, newPassword)

            // if result is null notify of failure
            if (version == null)
                // "Failed" matches no case in handlePasswordChange, so it falls through to FAILED.
                handlePasswordChange("Failed")
            else
                handlePasswordChange(version.value)
        }
    }

    /**
     * Also called from handleUpdateResponse after a logon, where it clears activating through
     * checkStatus.
     */
    suspend fun onConnectivityAvailable() {

        // Cancel any scheduled resume
        resumeJob?.cancel()

        checkStatus()
    }

    suspend fun getEndpoints() : MdtEndPoints? {
        return AuthenticationService.requestEndPoint()
    }

    private suspend fun checkStatus() {

        // The mutex keeps a retry job and a connectivity-triggered query from overlapping.
        // Clearing activating here means later temporary failures will schedule a retry.
        val status = mutex.withLock {
            // No further delayed updates, or retrying
            activating = false
            // When this runs inside the retry job itself, the job is not cancelled; any other
            // pending retry is dropped because this query replaces it.
            if (resumeJob != currentCoroutineContext()[Job]) resumeJob?.cancel()
            AnalyticsController.log("Auth", "querying status")
            AuthenticationService.queryUpdateStatus()
        }

        if (status == null) {
            // Temporary failure
            updateFinished(UpdateResult.Failed, true)
            return
        }

        if (!status.validate()) {
            // Invalid result
            updateFinished(UpdateResult.Failed, false)
            return
        }

        // Only the common fields are copied into a fresh status, and shouldCheckPending stays
        // false, so this path never triggers another query.
        handleUpdateResponse(MdtUpdateStatus().apply { setCommonFields(this, status) })
    }

    /**
     * Returns true when the required program id differs from the current one. Example: current
     * program 5, required 7 gives reprogram = true. The program version lookup then yields 0 for
     * program 7, so downgrade is also true. The program details are persisted only if
     * requiredProgramValid is set.
     */
    fun applyDownloadedUpdates() : Boolean {
        val deviceSecurity = DeviceSecurityController.deviceSecurity

        val downloadedMdtId = deviceSecurity.cloudAppMdtId
        val downloadedProgramId: Long = deviceSecurity.requiredProgramId
        val reprogram = downloadedProgramId != deviceSecurity.currentProgramId

        // Only update if the downloaded MDT id is set and differs from the current one
        if (downloadedMdtId != 0.toUShort() && downloadedMdtId.toInt() != ApiConfiguration.mdtId) {
            ApiConfiguration.mdtId = downloadedMdtId.toInt()
            XamarinController.saveMdtIdOnLogin(downloadedMdtId.toInt())
        }

        // And update the program details
        val downloadedProgramVersion: Int = deviceSecurity.requiredProgramVersion
        val currentVersionOfDownloadedProgram =
            getCurrentVersionOfProgram(deviceSecurity, downloadedProgramId)
        val shouldUpdateProgramDetails = deviceSecurity.requiredProgramValid
        // True whenever the versions differ in either direction. Example: current program 7 v3,
        // required 7 v2 gives downgrade = true and reprogram = false, so the config is saved but
        // the method returns false.
        val downgrade = downloadedProgramVersion != currentVersionOfDownloadedProgram

        if (shouldUpdateProgramDetails) {
            if (reprogram || downgrade) {
                deviceSecurity.currentProgramId = downloadedProgramId
                deviceSecurity.currentProgramVersion = downloadedProgramVersion
                deviceSecurity.isActivated = true
                DeviceSecurityController.saveConfig()
                XamarinController.remoteHostChanged()
            }
        }
        return reprogram
    }

    /**
     * Holds the last mapped activation error; it starts as the generic download failure.
     */
    private var activationError: RalvirexInitState = RalvirexInitState.ACTIVATION_DOWNLOAD_FAILED
    private val mutex = Mutex()

    /**
     * Returns 0 when programId is not the current program, so any positive version of another
     * program compares as newer.
     */
    private fun getCurrentVersionOfProgram(
        deviceSecurity: DeviceSecurity,
        programId: Long
    ) = when (deviceSecurity.currentProgramId) {
        programId -> deviceSecurity.currentProgramVersion
        else -> 0
    }

    /**
     * Example: 3, 1, 12 gives "3_1_12".
     */
    fun getVersion(softwareMajorVersion: Int, softwareMinorVersion: Int, softwareRevision: Int) =
        "${softwareMajorVersion}_$softwareMinorVersion" + "_$softwareRevision"

    /**
     * A reply of Success is downgraded to NoGroup when there is no program id, or when the program
     * version is 0 and the low 16 bits of sysId are zero. Example: Success, programId 42, version
     * 0, sysId 0 gives NoGroup. Any non-Success status is returned unchanged.
     */
    private fun getDriverStatus(res: DriverLogOnResult): DriverLogOnError {
        return when {
            res.driverLogOnStatus != DriverLogOnError.Success -> {
                res.driverLogOnStatus
            }
            res.programId == 0L -> {
                DriverLogOnError.NoGroup
            }
            res.programVersion == 0 && res.sysId.and(0xFFFFU) == 0u.toUShort() -> {
                DriverLogOnError.NoGroup
            }
            else -> {
                res.driverLogOnStatus
            }
        }
    }

    /**
     * mdtId and sysId are narrowed to a signed Short, and handleUpdateResponse widens them back
     * with toUShort. Example: 40000 is stored as -25536 and read back as 40000.
     */
    private fun setCommonFields(target: MdtUpdateStatus, driverResult: DriverLogOnResult) {
        with(target) {
            programId = driverResult.programId
            programVersion = driverResult.programVersion
            softwareVersion = driverResult.softwareVersion
            minimumSoftwareVersion = driverResult.minimumSoftwareVersion
            storeSoftwareVersion = driverResult.storeSoftwareVersion
            mdtId = driverResult.mdtId.toShort()
            sysId = driverResult.sysId.toShort()
            webApiHost = driverResult.webApiHost
            webApiPort = driverResult.webApiPort
            useHttps = driverResult.useHttps
            country = driverResult.country
            csl = driverResult.csl
            logging = driverResult.logging
        }
    }

    /**
     * accountID and mustChangePassword are recorded before the status check, so a rejected logon
     * still updates them. Only a successful logon passes shouldCheckPending = true.
     */
    private suspend fun handleLogonResult(
        driverResult: DriverLogOnResult,
        result: DriverLogonResult
    ) {
        val driverLogOnStatus = getDriverStatus(driverResult)
        ApiConfiguration.accountID = driverResult.accountID
        mustChangePassword = driverResult.mustChangePassword

        if (driverLogOnStatus != DriverLogOnError.Success) {
            handleLogOnError(driverLogOnStatus)
            updateFinished(UpdateResult.Failed, false)
            return
        }

        handleUpdateResponse(result, true)
    }

    private suspend fun handleActivationResult(
        result: DriverLogOnResult,
        activationResult: ActivationResult
    ) {
        val activationStatus = result.driverActivationStatus
        // Applies the same NoGroup rule as getDriverStatus, expressed in activation status values.
        val status = when {
            activationStatus != CloudActivationStatus.Success -> activationStatus
            result.programId == 0L -> CloudActivationStatus.NoGroup
            result.programVersion == 0 && result.sysId.and(0xFFFFu) == 0u.toUShort() -> CloudActivationStatus.NoGroup
            else -> activationStatus
        }

        if (status != CloudActivationStatus.Success) {
            setActivationError(status)
            updateFinished(UpdateResult.Failed, false)
            return
        }

        handleUpdateResponse(activationResult)
    }

    /**
     * InvalidCredentials and UnknownCustomer share one init state, and any unlisted status becomes
     * ACTIVATION_DOWNLOAD_FAILED.
     */
    private fun handleLogOnError(logOnErrorStatus: DriverLogOnError) {
        val status = when (logOnErrorStatus) {
            DriverLogOnError.InvalidCredentials,
            DriverLogOnError.UnknownCustomer -> RalvirexInitState.LOG_ON_INVALID_CREDENTIALS
            DriverLogOnError.Inactive -> RalvirexInitState.LOG_ON_INACTIVE_ACCOUNT
            DriverLogOnError.WrongTerminal -> RalvirexInitState.LOG_ON_WRONG_TERMINAL
            DriverLogOnError.LimitReached -> RalvirexInitState.ACTIVATION_LIMIT_EXCEEDED
            DriverLogOnError.WrongCustomer -> RalvirexInitState.ACTIVATION_WRONG_CUSTOMER
            DriverLogOnError.NoGroup -> RalvirexInitState.ACTIVATION_NO_PROGRAM
            else -> RalvirexInitState.ACTIVATION_DOWNLOAD_FAILED
        }

        XamarinController.setActivationError(status)
    }

    private fun setActivationError(activationStatus: CloudActivationStatus) {
        activationError = when (activationStatus) {
            CloudActivationStatus.CodeInUse -> RalvirexInitState.ACTIVATION_CODE_IN_USE
            CloudActivationStatus.UnknownCustomer,
            CloudActivationStatus.InvalidCode,
            CloudActivationStatus.UnknownCode -> RalvirexInitState.ACTIVATION_INVALID_CODE
            CloudActivationStatus.LimitExceeded -> RalvirexInitState.ACTIVATION_LIMIT_EXCEEDED
            CloudActivationStatus.NoGroup -> RalvirexInitState.ACTIVATION_NO_PROGRAM
            CloudActivationStatus.WrongCustomer -> RalvirexInitState.ACTIVATION_WRONG_CUSTOMER
            else -> RalvirexInitState.ACTIVATION_DOWNLOAD_FAILED
        }

        XamarinController.setActivationError(activationError)
    }

    /**
     * The remote settings are written and saved before the software versions are stored and the
     * update is concluded. The cloud MDT id is overwritten only when the reply has a nonzero MDT
     * id or a nonzero program id.
     */
    private suspend fun handleUpdateResponse(status: MdtUpdateStatus, shouldCheckPending: Boolean = false) {
        val deviceSecurity = DeviceSecurityController.deviceSecurity

        val updateMdtId = status.mdtId.toUShort()
        val programId: Long = status.programId
        if (updateMdtId.and(0xFFFFU) != 0.toUShort() || programId != 0L) {
            deviceSecurity.cloudAppMdtId = updateMdtId
        }

        // Always update the details of the active program
        deviceSecurity.requiredProgramId = programId
        deviceSecurity.requiredProgramVersion =
            status.programVersion

        deviceSecurity.webApiHost = status.webApiHost
        deviceSecurity.webApiPort = status.webApiPort
        deviceSecurity.webApiHttps = status.useHttps
        deviceSecurity.systemId = status.sysId.toUShort()
        deviceSecurity.country = CountryCode.getFromValue(status.country)
        deviceSecurity.commsSecurityLevel = status.csl
        deviceSecurity.logging = status.logging

        val webApis = deviceSecurity.endPointSettings.webApiEndPoints

        // Refresh the endpoints if the web API host is not among the known ones
        if (webApis.none { e -> e.host == deviceSecurity.webApiHost && e.port == deviceSecurity.webApiPort }) {
            // This runs only when the new host and port pair is absent from the saved web API
            // endpoints.
            EndPointRequester.getLatestEndpoints()
        }

        DeviceSecurityController.saveConfig()

        XamarinController.remoteHostChanged()

        XamarinController.saveSoftwareVersions(
            status.softwareVersion,
            status.minimumSoftwareVersion,
            status.storeSoftwareVersion
        )

            // Determine if any reprogramming (i.e. update) is required
            val currentVersionOfDownloadedProgram =
                getCurrentVersionOfProgram(deviceSecurity, programId)
            // Example: current program 7 v3 and reply 7 v4 gives 3 < 4, so RestartRequired. For a
            // reply naming another program, the current version counts as 0, so any version above
            // 0 requires reprogramming.
            val reprogram = currentVersionOfDownloadedProgram < status.programVersion

            // Conclude updates
            when {
                // Stalled on reprogramming
                reprogram -> updateFinished(UpdateResult.RestartRequired, false)
                // No reprogramming requested and apparently viable
                else -> {
                    updateFinished(UpdateResult.NoUpdate, false)
                    // updateFinished has already run with activating still set, so downloaded
                    // updates were applied before this follow-up status query.
                    if (!shouldCheckPending) return
                    // After a logon, query the status again
                    onConnectivityAvailable()
                }
            }
    }

    /**
     * Order matters. The retry is scheduled first, then the MDT mismatch check runs, and only then
     * are the downloaded updates applied and the UI told.
     */
    private suspend fun updateFinished(updateResult: UpdateResult, temporaryFailure: Boolean) {
        AnalyticsController.log("AuthenticationController", "update result -> $updateResult, $temporaryFailure")

            if (temporaryFailure && !activating) {
                resumeJob?.cancel()
                // If no logon or activation is running, retry 10 mins from now
                resumeJob = CoroutineScope(Dispatchers.IO).launch {
                    delay(600_000)
                    checkStatus()
                }
            }

            var finalResult = updateResult

            // If status update is up to date, determine if session has just been reprogrammed
            if (updateResult == UpdateResult.NoUpdate) {

                // This runs before applyDownloadedUpdates syncs ApiConfiguration.mdtId. Example:
                // cloud MDT 12 against current 5 gives RestartRequired.
                val appliedMdt = DeviceSecurityController.deviceSecurity.cloudAppMdtId.toInt() and 0xFFFF

                val reconfigure = appliedMdt != 0 && appliedMdt != ApiConfiguration.mdtId

                if (reconfigure) finalResult = UpdateResult.RestartRequired
            }

            // Applied only for logon or activation replies; plain status queries record the
            // required program without switching to it.
            if (updateResult != UpdateResult.Failed && activating) {
                val reprogram = applyDownloadedUpdates()
                if (reprogram) {
                    // Force conclusion as if caused by reprogramming
                    finalResult = UpdateResult.RestartRequired
                }
            }

            // update UI settings status connection etc
            XamarinController.updateUISettings()

            // Passing activating lets the UI tell a logon or activation result apart from a
            // background status check.
            XamarinController.onUpdateFinished(activating, finalResult)
    }

    /**
     * The reply string is matched exactly against these names, and anything else, including
     * "Failed", maps to FAILED.
     */
    private suspend fun handlePasswordChange(error: String) {

        val result = when (error) {
            "Success" -> IRalvirexServiceObserver.PasswordChangeResult.SUCCESS
            "BadPassword" -> IRalvirexServiceObserver.PasswordChangeResult.BAD_PASSWORD
            "PasswordInUse" -> IRalvirexServiceObserver.PasswordChangeResult.PASSWORD_IN_USE
            "InvalidCredentials" -> IRalvirexServiceObserver.PasswordChangeResult.INVALID_CREDENTIALS
            "WrongTerminal" -> IRalvirexServiceObserver.PasswordChangeResult.WRONG_TERMINAL
            else -> IRalvirexServiceObserver.PasswordChangeResult.FAILED
        }

        // Only success promotes the proposed hash; on any other result the proposed hash stays
        // set.
        if (result == IRalvirexServiceObserver.PasswordChangeResult.SUCCESS) {
            BusinessLogicConfiguration.passwordHash =
                BusinessLogicConfiguration.purposedPasswordHash
            BusinessLogicConfiguration.purposedPasswordHash = null
            this.mustChangePassword = false
        }
        passwordChangeResultFlow.emit(result)
    }

}
