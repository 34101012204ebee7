/*
 * Sends the driver app's account and update requests to a fixed registration host over HTTPS. Each
 * request is built as a RequestHolder, run by KtorApiClient on the NETWORK dispatcher, and its
 * body decoded into the expected model. A successful ApiResponse yields its data. An error
 * response or any thrown exception yields null, except in startNextDownload, which yields a
 * Boolean. The only state read is device and configuration values, such as the terminal's unique
 * id, taken at call time, so no call order is required. A private helper reads the text entries of
 * a zip stream, and another percent-encodes user-entered values.
 */
package com.ralvirex.driverapp.businesslogic.auth.services

import com.ralvirex.driverapp.businesslogic.auth.models.ChangePasswordResponse
import com.ralvirex.driverapp.businesslogic.auth.models.DriverLogOnResult
import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.models.ApiResponse
import com.ralvirex.driverapp.businesslogic.base.models.RequestHolder
import com.ralvirex.driverapp.businesslogic.base.models.RequestMediaType
import com.ralvirex.driverapp.businesslogic.base.models.RequestReAuthType
import com.ralvirex.driverapp.businesslogic.base.services.KtorApiClient
import com.ralvirex.driverapp.businesslogic.base.services.NETWORK
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration
import com.ralvirex.driverapp.businesslogic.device.CoreDevice
import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoints
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration
import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URLEncoder
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.withContext
import com.ralvirex.driverapp.businesslogic.auth.models.MdtEndPoints as AuthMdtEndPoints

/**
 * Service for login, activation and program updates.
 */
object AuthenticationService{
    /**
     * Matched against the lowercased Content-Disposition header, so it must itself be lowercase to
     * be found.
     */
    private const val FILENAME_TAG = "filename="
    /**
     * Every call in this object pairs this host with REGISTRATION_PORT and the HTTPS scheme to
     * build its WebApiAddress.
     */
    private const val REGISTRATION_URL = "registration.service.example"
    private const val REGISTRATION_PORT = 0
    /**
     * Together with letters and digits, these are the only characters urlEncode passes through
     * unchanged.
     */
    private val unreservedUrlChars = setOf('-', '_', '.', '~')

    /**
     * Builds a map from each non-directory entry name to that entry's text split into lines, read
     * with the platform default charset.
     */
    private fun readAllFilesFromZip(inputStream: InputStream): Map<String, List<String>>? {
        val resultsMap = mutableMapOf<String, MutableList<String>>()
        var entry: ZipEntry?
        var line: String?
        try {
            // `use` closes the zip stream, and with it the caller's inputStream, whether the loop
            // ends normally or throws.
            ZipInputStream(BufferedInputStream(inputStream)).use { stream ->
                entry = stream.nextEntry
                while (entry != null){
                    // Directory entries carry no content, so they get no key in the map.
                    if(!entry!!.isDirectory){
                        val lines =  mutableListOf<String>()
                        // The reader is not closed here, closing it would close the zip stream too.
                        val reader = BufferedReader(InputStreamReader(stream))
                        // ZipInputStream reports end of input at the end of the current entry, so
                        // each new reader sees only this entry's bytes.
                        line = reader.readLine()
                        while (line != null){
                            lines += line!!
                            line = reader.readLine()
                        }
                        // An entry whose name repeats an earlier one replaces that earlier list of
                        // lines.
                        resultsMap[entry!!.name] = lines
                    }
                    entry = stream.nextEntry
                }
            }
        } catch (e: Throwable) {
            // Keeps what was read before the failure. If two entries were stored and the third is
            // corrupt, the two are returned without the third. If the first entry fails, the
            // result is null.
            return if(resultsMap.isEmpty())
                null
            else
                resultsMap
        }

        return resultsMap
    }
    /**
     * Attempts to Log On the user with the given credentials.
     * @param username Username entered
     * @param password Password entered - the length will be sent in the logs.
     * @param activate Whether to activate the user if not already active for this device.
     * @param replaceMdt Whether to unlink any other devices activated for this user.
     * @return [DriverLogOnResult] containing details of the account if activated and password is correct.
     */
    suspend fun performLogon(username: String, password: String, activate: Boolean, replaceMdt: Boolean)
            : DriverLogOnResult? {
        return try {

            // Username and password pass through urlEncode, while the terminal id is inserted as
            // is. The booleans appear as the literal text true or false.
            val params  =
                "aMdtUniqueId=${ApiConfiguration.terminalUniqueId}" +
                        "&aUsername=${urlEncode(username)}" +
                        "&aPassword=${urlEncode(password)}" +
                        "&aActivate=$activate" +
                        "&aReplaceMdt=$replaceMdt"

            val request = RequestHolder<DriverLogOnResult>(
                method = RequestHolder.RestMethod.POST,
                name= "Log On",
                path = "service/DriverLogOnService.asmx/LogOn",
                body = params,
                mediaType = RequestMediaType.URL_ENCODED,
                authType = RequestReAuthType.COMMON,
            )

            // The lambda decodes the HTTP body, and KtorApiClient wraps the outcome as Success or
            // Error.
            val result: ApiResponse<DriverLogOnResult> = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(
                    requestHolder = request,
                    apiAddress = ApiConfiguration.WebApiAddress(REGISTRATION_URL,REGISTRATION_PORT, ApiConfiguration.SCHEME.HTTPS)
                ) {
                        response -> response.body<DriverLogOnResult>()
                }
            }
            AnalyticsController.log("Auth", "$result")

            // Callers receive null both for a server error and for an exception, and cannot tell
            // the two apart.
            when (result) {
                is ApiResponse.Success -> result.data
                is ApiResponse.Error -> null
            }


        } catch (ex: Throwable) {
            // Only the password length is written to the log, next to the username, both flags and
            // the exception message.
            AnalyticsController.log(
                "AuthenticationService",
                " performLogon -> $username ${password.length} $activate $replaceMdt -> ${ex.message}"
            )
            null
        }
    }

    /**
     * Attempts to activate the user with the given activation code.
     * @param code Activation code entered
     * @param replaceExisting Whether to unlink any other devices activated for this user.
     * @return [DriverLogOnResult] containing details of the account if activated.
     */
    suspend fun performActivation(code: String, replaceExisting: Boolean) : DriverLogOnResult? {
        // Follows the performLogon pattern: encode the form, POST through KtorApiClient, log the
        // response, and map Error or any exception to null.
        return try{
            // Only the activation code is escaped with urlEncode.
            val params =
                "aMdtUniqueId=${ApiConfiguration.terminalUniqueId}" +
                "&aActivationCode=${urlEncode(code)}" +
                "&aReplaceExisting=${replaceExisting}"

            val request = RequestHolder<DriverLogOnResult>(
               method = RequestHolder.RestMethod.POST,
               path = "service/MdtUpdateService.asmx/ActivateCloudMobile",
               body = params,
               mediaType = RequestMediaType.URL_ENCODED,
               authType = RequestReAuthType.COMMON,
            )
            val result: ApiResponse<DriverLogOnResult> = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(
                    requestHolder = request,
                    apiAddress = ApiConfiguration.WebApiAddress(REGISTRATION_URL,REGISTRATION_PORT, ApiConfiguration.SCHEME.HTTPS)
                ) { response: HttpResponse ->
                    response.body<DriverLogOnResult>()
                }
            }
            AnalyticsController.log("Auth", "$result")
            when (result) {
                is ApiResponse.Success -> result.data
                is ApiResponse.Error -> null
            }


        } catch (ex: Throwable){
            AnalyticsController.log("AuthenticationService","performActivation -> ${ex.message}")
            null
        }
    }

    /**
     * Decodes the response as the auth-package MdtEndPoints, then converts it into the
     * network-package type that callers use.
     */
    suspend fun requestEndPoint(): MdtEndPoints? {
        return try{
            val params = "aMdtUniqueId=${ApiConfiguration.terminalUniqueId}"

            val request = RequestHolder<AuthMdtEndPoints>(
               method = RequestHolder.RestMethod.POST,
               path = "service/MdtUpdateService.asmx/GetEndPoints",
               body = params,
               mediaType = RequestMediaType.URL_ENCODED,
               authType = RequestReAuthType.COMMON,
            )
            val result: ApiResponse<AuthMdtEndPoints> = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(
                    requestHolder = request,
                    apiAddress = ApiConfiguration.WebApiAddress(REGISTRATION_URL,REGISTRATION_PORT, ApiConfiguration.SCHEME.HTTPS)
                ) { response -> response.body<AuthMdtEndPoints>() }
            }
            AnalyticsController.log("requestEndPoint", "$result")

            when(result){
                is ApiResponse.Success -> {
                    AnalyticsController.log("AuthenticationService","parse -> ${result.data}")
                    // The conversion runs inside the try, so if it throws, the result is logged
                    // and null is returned.
                    result.data.toCommonMdtEndpoint()
                }
                is ApiResponse.Error -> null
            }

        } catch (ex: Throwable) {
            AnalyticsController.log("AuthenticationService","requestEndPoint -> ${ex.message}")
            null
        }

    }

    /**
     * Returns true only when the download response succeeds and its Content-Disposition header
     * contains the filename tag. This method has no try block, so exceptions from the network call
     * reach the caller.
     */
    suspend fun startNextDownload(programId: Long, programVersion: Int): Boolean {
        val apiAddress =
            ApiConfiguration.WebApiAddress(
                REGISTRATION_URL,
                REGISTRATION_PORT,
                ApiConfiguration.SCHEME.HTTPS
            )

        // No method, body or media type is set, so RequestHolder's defaults apply, and the program
        // id and version travel in the query string.
        val request = RequestHolder<InputStream>(
            name = "Update Program Version",
            path = "service/MdtUpdateHandler.ashx",
            query = "program=$programId&version=$programVersion",
            authType = RequestReAuthType.COMMON,
        )

        val result = withContext(NETWORK){
            KtorApiClient.makeNetworkCall(
                requestHolder = request,
                apiAddress = apiAddress
            ){ response -> response.body<InputStream>() }
        }


        if (result is ApiResponse.Success) {
            val programStream = result.data as InputStream
            // A missing header ends the method with false. Lowercasing makes the tag match
            // case-insensitive.
            val fileName = (result.headers["Content-Disposition"] ?: return false).lowercase()

            // For example, "attachment; FileName=prog.zip" becomes "attachment;
            // filename=prog.zip", the index is 12, and the method returns true.
            if(fileName.indexOf(FILENAME_TAG) < 0)
                return false

            return true

        }
        return false
    }

    suspend fun queryUpdateStatus(): DriverLogOnResult? {
        return try {
            // Reports the device's identity, its current program id and version, its software
            // version and its navigation software. None of these values is URL-encoded.
            val params =
                "aMdtUniqueId=${ApiConfiguration.terminalUniqueId}" +
                        "&aMdtId=${ApiConfiguration.mdtId}" +
                        "&aProgramId=${DeviceSecurityController.deviceSecurity.currentProgramId}" +
                        "&aProgramVersion=${DeviceSecurityController.deviceSecurity.currentProgramVersion}" +
                        "&aSoftwareVersion=${BusinessLogicConfiguration.softwareVersion}" +
                        "&aHardwareId=${CoreDevice.hardwareUniqueId}" +
                        "&aNavSw=${BusinessLogicConfiguration.mapParameters.navSoftware.value}"

            val request = RequestHolder<DriverLogOnResult>(
                method = RequestHolder.RestMethod.POST,
                path = "service/MdtUpdateService.asmx/UpdateQuery3",
                body = params,
                mediaType = RequestMediaType.URL_ENCODED,
                authType = RequestReAuthType.COMMON,
            )

            val result: ApiResponse<DriverLogOnResult> = withContext(NETWORK) {
                KtorApiClient.makeNetworkCall(
                    requestHolder = request,
                    apiAddress = ApiConfiguration.WebApiAddress(REGISTRATION_URL,REGISTRATION_PORT, ApiConfiguration.SCHEME.HTTPS)
                ) { response -> response.body<DriverLogOnResult>() }
            }

            // The `return` leaves the function straight from inside the try. On success or error
            // response, nothing is logged here.
            return when (result) {
                is ApiResponse.Success -> result.data
                is ApiResponse.Error -> null
            }
        } catch (ex: Throwable) {
            AnalyticsController.log("AuthenticationService", "queryUpdateStatus: ${ex.message}")
            null
        }
    }

    suspend fun resetPassword(username: String, oldPassword: String, newPassword: String): ChangePasswordResponse?{
        return try {
                // URLEncoder uses form encoding, so a space becomes "+" here, whereas urlEncode
                // produces "%20".
                val encodedUsername = URLEncoder.encode(username,"UTF-8")
                val encodedOldPassword = URLEncoder.encode(oldPassword,"UTF-8")
                val encodedNewPassword = URLEncoder.encode(newPassword,"UTF-8")

                // Unlike the other requests, the terminal id is also encoded here, while mdtId is
                // inserted as is.
                val params =
                    "aMdtUniqueId=${URLEncoder.encode(ApiConfiguration.terminalUniqueId,"UTF-8")}" +
                            "&aMdtId=${ApiConfiguration.mdtId}" +
                            "&aUsername=$encodedUsername" +
                            "&aOldPassword=$encodedOldPassword" +
                            "&aNewPassword=$encodedNewPassword"

                val request = RequestHolder<ChangePasswordResponse>(
                    method = RequestHolder.RestMethod.POST,
                    path = "service/DriverLogOnService.asmx/ChangePassword",
                    body = params,
                    mediaType = RequestMediaType.URL_ENCODED,
                    authType = RequestReAuthType.COMMON,
                )

                // The response is decoded as ChangePasswordResponse. Its content is returned to
                // the caller and not interpreted here.
                val result: ApiResponse<ChangePasswordResponse> = withContext(NETWORK) {
                    KtorApiClient.makeNetworkCall(
                        requestHolder = request,
                        apiAddress = ApiConfiguration.WebApiAddress(REGISTRATION_URL,REGISTRATION_PORT, ApiConfiguration.SCHEME.HTTPS)
                    ) { response -> response.body<ChangePasswordResponse>() }
                }

                // An Error response becomes null without being logged. Only exceptions reach the
                // log in the catch block below.
                return when (result) {
                    is ApiResponse.Success -> result.data
                    is ApiResponse.Error -> null
                }
        }
        catch (ex: Throwable){
            AnalyticsController.log("AuthenticationService", "resetPassword: ${ex.message}")
            null

        }

    }

    /**
     * Percent-encodes every character that is not a letter, digit or unreserved URL character,
     * using the character's UTF-8 bytes.
     */
    @Throws(IOException::class)
    private fun urlEncode(text: String): String =
        Regex("(?s).").findAll(text).map { it.value }.joinToString("") { c ->
            if (!c[0].isLetterOrDigit() && c[0] !in unreservedUrlChars)
                // Each byte is written as two uppercase hex digits after "%". For example, "a+b c"
                // becomes "a%2Bb%20c", and "€" becomes its three UTF-8 bytes "%E2%82%AC".
                c.toByteArray(Charsets.UTF_8).joinToString("") { b -> String.format("%%%02X", b) }
            else
                c
        }
}
