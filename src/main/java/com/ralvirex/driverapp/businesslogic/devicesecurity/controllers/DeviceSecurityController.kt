/*
 * Loads a signed binary device-security record from storage, parses its versioned little-endian
 * layout into a DeviceSecurity model, and exposes that model through read-only properties and a
 * few setters. The object's init starts an IO coroutine that fills innerDeviceSecurity, and every
 * public property goes through currentSecurity, which blocks until that first load has finished.
 * writeToFile stores new bytes and then re-parses them from storage. saveConfig copies the current
 * model into a DeviceSecurityHolder and passes it on. Parsing is layered: readFromFile hands the
 * same buffer to readSystemSettings, readSpeed and readEndpointSettings, so each helper consumes
 * bytes in a fixed order and must leave the position exactly where the next field starts.
 */
package com.ralvirex.driverapp.businesslogic.devicesecurity.controllers

import com.ralvirex.driverapp.businesslogic.base.controllers.AnalyticsController
import com.ralvirex.driverapp.businesslogic.base.controllers.XamarinController
import com.ralvirex.driverapp.businesslogic.base.models.CountryCode
import com.ralvirex.driverapp.businesslogic.base.services.CrcService
import com.ralvirex.driverapp.businesslogic.device.CoreDevice
import com.ralvirex.driverapp.businesslogic.devicesecurity.models.DeviceSecurity
import com.ralvirex.driverapp.businesslogic.devicesecurity.models.SystemSettings
import com.ralvirex.driverapp.businesslogic.devicesecurity.services.SecurityService
import com.ralvirex.driverapp.businesslogic.file.controllers.FileHandler
import com.ralvirex.driverapp.businesslogic.file.utils.getBoolean
import com.ralvirex.driverapp.businesslogic.file.utils.readString
import com.ralvirex.driverapp.businesslogic.file.utils.safeGet
import com.ralvirex.driverapp.businesslogic.gps.models.LocationMode
import com.ralvirex.driverapp.businesslogic.gps.utils.CoroutinesUtility
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoint
import com.ralvirex.driverapp.businesslogic.network.models.MdtEndPoints
import com.ralvirex.driverapp.businesslogic.parameters.MeterParameters
import com.ralvirex.driverapp.businesslogic.parameters.SwipeParameters
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration
import com.ralvirex.driverservice.DeviceSecurityHolder
import com.ralvirex.driverservice.EndPointSettings
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

object DeviceSecurityController {
    /**
     * Assigned only from readFromFile results, in the init coroutine or in writeToFile. Reading it
     * before the first assignment would throw, which is why every access goes through
     * currentSecurity.
     */
    private lateinit var innerDeviceSecurity: DeviceSecurity
    /**
     * Non-null only while the initial load is running. The job sets it back to null after
     * innerDeviceSecurity has been assigned.
     */
    private var readFileJob: Deferred<Unit>? = null

    val deviceSecurity: DeviceSecurity
        get() = currentSecurity

    private val currentSecurity: DeviceSecurity
        get() {
            // The outer null check avoids runBlocking on every access once loading is done. The
            // inner safe call covers the job clearing itself between the check and the await.
            readFileJob?.let {
                runBlocking {
                    readFileJob?.await()
                }
            }
            return innerDeviceSecurity
        }

    private const val SETTINGS_FLAG2_BLUETOOTH_PIA: Byte = 0b00100000

    private const val SETTINGS_FLAG2_CARD_READER_OR_SEAT_SENSOR: Byte = 0b00000100

    private const val SETTINGS_FLAG4_BOOKING_OFFER_TIMEOUT: Byte = 0b01000000.toByte()

    private const val BLUETOOTH_PIA_MODE_MASK: Byte = 0b00001110

    private const val BLUETOOTH_PIA_FLAG_REJECT_JOB: Byte = 0b00000001

    init {
        AnalyticsController.log("DeviceSecurityController", "test: a")
        // async rather than launch is used so that currentSecurity can await completion.
        // readFromFile catches Exception itself and returns a default model, so the job normally
        // completes with some value assigned.
        readFileJob = CoroutinesUtility.IOScope().async {
            innerDeviceSecurity = readFromFile()
            readFileJob = null
        }
    }

    /**
     * Each read of deviceSecurity waits for the initial load. Unsigned values are narrowed to
     * signed types but keep their bit pattern: for example, a systemId of 40000 is stored as
     * -25536, and a lock level above Int.MAX_VALUE becomes negative.
     */
    fun saveConfig() {
        val holder = DeviceSecurityHolder()
        holder.iSystemId = deviceSecurity.systemId.toShort()
        holder.iCurrentProgramId = deviceSecurity.currentProgramId
        holder.iRequiredProgramId = deviceSecurity.requiredProgramId
        holder.iCurrentProgramVersion = deviceSecurity.currentProgramVersion
        holder.iRequiredProgramVersion = deviceSecurity.requiredProgramVersion
        holder.iActivationComplete = deviceSecurity.activationComplete
        holder.iCountry = deviceSecurity.country.value
        holder.iCloudAppMdtId = deviceSecurity.cloudAppMdtId.toShort()
        holder.iCommsSecurityLevel = deviceSecurity.commsSecurityLevel
        holder.iDeviceLockLevel = deviceSecurity.deviceLockLevel.toInt()
        holder.iDeviceStamp = deviceSecurity.deviceStamp.toInt()
        holder.iWebApiHost = deviceSecurity.webApiHost
        holder.iWebApiPort = deviceSecurity.webApiPort
        holder.iWebApiHttps = deviceSecurity.webApiHttps
        holder.iTcpSystemComms = deviceSecurity.tcpSystemComms
        holder.iLogging = deviceSecurity.logging
        holder.iEndPointSettings = toJavaEndpoint(deviceSecurity.endPointSettings)
        // This applies the same side effect that readFromFile performs after parsing, so the
        // configuration matches whichever model was last pushed.
        BusinessLogicConfiguration.commsSecurityLevel = deviceSecurity.commsSecurityLevel

        XamarinController.updateDeviceSecurity(holder)
    }
    
    /**
     * Flattens each endpoint list into an array of "host:port" strings, keeping list order. For
     * example, host "hostA" with port 5000 becomes "hostA:5000".
     */
    private fun toJavaEndpoint(toConvert: com.ralvirex.driverapp.businesslogic.network.models.EndPointSettings) : EndPointSettings {
        val settings = EndPointSettings()
        settings.dataChannelEndPointsDictionary = toConvert.dataChannelEndPoints
            .map { toJavaMdtEndpointString(it) }
            .toTypedArray()

        settings.webApiEndPointsDictionary = toConvert.webApiEndPoints
            .map { toJavaMdtEndpointString(it) }
            .toTypedArray()
        return settings
    }

    private fun toJavaMdtEndpointString(toConvert: MdtEndPoint) : String {
        return "${toConvert.host}:${toConvert.port}"
    }

    /**
     * Rather than parsing ba directly, this re-reads the file, so the model reflects what was
     * actually stored and passes the same signature check. If the write failed, whatever the file
     * still holds is parsed instead. The return value is only the write result.
     */
    suspend fun writeToFile(ba: ByteArray): Boolean {
        val z = FileHandler.writeBinaryFile("QQQ", ba)
        AnalyticsController.log("DeviceSecurity", "wroteFile: $z")
        innerDeviceSecurity = readFromFile()
        return z
    }

    /**
     * Returns a fresh default DeviceSecurity if the file is missing, if the signature check fails,
     * or if any Exception occurs while parsing. The layout is a 33-byte signature followed by the
     * settings bytes, and the signature is checked against a CRC16 of those settings bytes.
     */
    private suspend fun readFromFile(): DeviceSecurity {
        val result = DeviceSecurity()
        try {
            val data = FileHandler.getBinaryFile("QQQ")
            if (data == null) {
                return result
            } else {
                // we have some data
                // the first 33 bytes are the signature, the rest is the actual configuration
                val signature = data.take(33).toByteArray()
                // If the file is shorter than 33 bytes, take returns all of it and drop returns an
                // empty array. The validation step then decides whether parsing continues.
                val setting = data.drop(33).toByteArray()

                // as a precaution, we should check the signature and CRC of the settings
                val crc = CrcService.calculateCrc16(setting)

                // if crc fine, we good
                if (SecurityService.validateConfigSecurityData(signature, crc) != SecurityService.ConfigSecurityError.CseNone) return result

                // All multi-byte numbers from here on are little-endian. The readString and
                // getBoolean extensions read from this same buffer position.
                val buffer = ByteBuffer.wrap(setting).order(ByteOrder.LITTLE_ENDIAN)
                // ds starts from defaults, so any field that a layout does not carry keeps its
                // DeviceSecurity default. Settings of six bytes or fewer are treated as the oldest
                // layout: a bare 4-byte lock level with no version byte. Longer settings start
                // with a version byte, and each later field is read only when version exceeds its
                // threshold; for example, version 3 reads lock level, stamp, program ids and
                // versions, and cloudAppMdtId, but no activation flag.
                val ds = DeviceSecurity()

                // Settings v0 - original simple unsigned 32 bit lock level

                if (buffer.remaining() <= 6)
                {
                    // Old system, only the lock level is stored
                    ds.deviceLockLevel = buffer.int.toUInt()
                    ds.deviceStamp = 0u
                } else {
                    // new system, with all sorts of data
                    // read version byte
                    val version = buffer.get()

                    // Settings v1 - Basic data.. device lock level, stamp and mdt Ids
                    ds.deviceLockLevel = buffer.int.toUInt()
                    // After the version byte, lock level and stamp take 1 + 4 + 4 = 9 bytes.
                    ds.deviceStamp = buffer.int.toUInt()

                    if (version > 1) {
                        // These four fields take 8 + 4 + 8 + 4 = 24 bytes, in this exact order.
                        ds.currentProgramId = buffer.long
                        ds.currentProgramVersion = buffer.int
                        ds.requiredProgramId = buffer.long
                        ds.requiredProgramVersion = buffer.int
                    }

                    // Settings v2 - above plus CloudAppMdt Id
                    if (version > 2) {
                        ds.cloudAppMdtId = buffer.short.toUShort()
                    }

                    // Settings v3 - Above plus activation flag
                    if (version > 3) {
                        ds.isActivated = buffer.getBoolean()
                    } else {
                        // Layouts before version 4 have no stored flag, so activation is derived
                        // from programUpToDate on the partly filled model.
                        ds.isActivated = ds.programUpToDate
                    }

                    // Device fingerprint, used to re-identify this device
                    var ba: ByteArray = ByteArray(0)
                    var mac = ""
                    var id = ""
                    // Versions 5 and up carry two length-read strings. Older layouts keep the
                    // initial values and still pass them to setDeviceFingerprint below.
                    if (version > 4) {
                        mac = buffer.readString()
                        id = buffer.readString()
                    }

                    // Settings v6 - as v5, plus various other settings and WebApi Url
                    if (version > 6) {
                        // Get system settings len - we need this to jump past any weird settings in future update.
                        val sysSettingsLen: Int = buffer.short.toInt() and 0xFFFF // Short forces the value to -ve!!!!!
                        // The end position is computed before parsing so that bytes added by newer
                        // system-settings versions can be skipped. For example, a length of 12
                        // read at position 40 resumes at 52 even if readSystemSettings consumed
                        // only 9 bytes. Masking turns a stored 0xFFFF into 65535 rather than -1.
                        val endSettingspos: Int = (buffer.position() + sysSettingsLen)
                        ds.systemSettings = readSystemSettings(buffer)
                        AnalyticsController.log("DeviceSecurityController", "SystemSettings: ${ds.systemSettings}")

                        // If endSettingspos is past the buffer limit, position() throws
                        // IllegalArgumentException, and the catch below replaces the whole record
                        // with defaults.
                        buffer.position(endSettingspos) //jump to end of system Settings

                        ds.webApiHost = buffer.readString()
                        ds.webApiPort = buffer.int
                        ds.webApiHttps = buffer.getBoolean()
                    }
                    else if (version > 5) // Settings v5 - As v4 plus system settings bools
                    {
                        // Version 6 has no length prefix and no web API fields, so the system
                        // settings are read inline and cannot be skipped.
                        ds.systemSettings = readSystemSettings(buffer)
                    }

                    // Settings v7 - as v6, plus various others
                    if (version > 7) {
                        ds.systemId = buffer.short.toUShort()
                        // The country arrives as a raw two-byte value and is mapped through
                        // CountryCode.getFromValue.
                        ds.country = CountryCode.getFromValue(buffer.short)
                        //bluetooth security level
                        ds.commsSecurityLevel = buffer.get()
                        ds.logging = buffer.get()
                    }

                    // Settings v9 - end points
                    if (version > 8) {
                        // Two count-prefixed lists follow: data channel endpoints first, then web
                        // API endpoints.
                        ds.endPointSettings = readEndpointSettings(buffer)
                    }

                    if (version > 9) {
                        // The length is read as unsigned (0 to 255). A zero length leaves ba as
                        // the empty array created above.
                        val deviceGuidSize = buffer.get().toInt() and 0xFF

                        if (deviceGuidSize > 0) {
                            ba = ByteArray(deviceGuidSize)
                            buffer.get(ba, 0, deviceGuidSize)
                        }
                    }

                    // store fingerprint
                    setDeviceFingerprint(mac, id, ba)
                    // These fingerprint side effects happen for every versioned layout, before the
                    // later tcpSystemComms read. A later exception does not undo them.
                    CoreDevice.hardwareUniqueId = id

                    //bluetooth security level
                    BusinessLogicConfiguration.commsSecurityLevel = ds.commsSecurityLevel

                    if (version > 10){
                        // This flag is the last field, present only from version 11.
                        ds.tcpSystemComms = buffer.getBoolean()
                    }
                }
                return ds
            }
        } catch (e: Exception) {
            // Any read past the end (BufferUnderflowException) or other Exception discards all
            // fields parsed so far.
            AnalyticsController.log("DeviceSecurity", "Failed to inflate from file: " + e.message) /* default in case of anything untoward */
            return DeviceSecurity()
        }

    }

    private fun setDeviceFingerprint(
        fingerprint1: String,
        fingerprint2: String,
        deviceGuid: ByteArray
    ) {
        // The same three values go to two receivers, in this order.
        XamarinController.setDeviceFingerprint(fingerprint1, fingerprint2, deviceGuid)
        CoreDevice.setDeviceFingerprint(fingerprint1, fingerprint2, deviceGuid)
    }

    /**
     * Decodes a one- or two-byte value. The low 7 bits of the first byte are the base. If its top
     * bit is set, a second byte supplies a remainder in its low nibble and base bits 7 to 10 in
     * its high nibble. The result is base * 10 + remainder: for example, 0x85 then 0x23 gives base
     * 256 | 5 = 261 and result 2613, while a single 0x32 gives 500.
     */
    private fun readSpeed(bb: ByteBuffer): Short {
        var b = bb.get()
        var result = (b and 0x7F.toByte()).toShort()
        var remainder: Short = 0

        if (b and 0x80.toByte() != 0.toByte()) { // Preceding byte is present, strip out the remainder
            b = bb.get()
            remainder = (b and 0x0F.toByte()).toShort()
            result = (((b.toInt() and 0xF0) shl 3) or result.toInt()).toShort()
        }

        return (result * 10 + remainder).toShort()
    }

    /**
     * True when any bit of mask b is set in a.
     */
    private fun checkFlag(a: Byte, b: Byte): Boolean {
        return (a and b).toInt() != 0
    }

    fun readSystemSettings(ba: ByteArray): SystemSettings {
        // ByteBuffer.wrap gives big-endian order here, so signatureTcpPort is read big-endian
        // through this overload but little-endian when called from readFromFile.
        val buffer = ByteBuffer.wrap(ba)
        return readSystemSettings(buffer)
    }

    /**
     * Reading advances the caller's buffer. Which optional fields follow flags1 depends on the
     * SystemSettings properties checked right after it is stored, so the order of these checks
     * must match the stream.
     */
    private fun readSystemSettings(byteBuffer: ByteBuffer): SystemSettings {
        val result = SystemSettings()
        result.version = byteBuffer.get().toInt() and 0xFF //unsigned byte

        if (result.version > 0) {
            result.flags1 = byteBuffer.get()
            if (result.signatureCapture) {
                result.signatureTcpPort = byteBuffer.short.toUShort()
            }
            if (result.customAdvancedBookingTimes) {
                result.advancedBookingTime1 = byteBuffer.get().toInt() and 0xFF
                result.advancedBookingTime2 = byteBuffer.get().toInt() and 0xFF
            }
            if (result.haveMeter) {
                result.iMeterType =byteBuffer.get()
            } else {
                // Without a meter, no byte is consumed and the type is fixed to NoMeter.
                result.iMeterType = MeterParameters.MeterType.NoMeter.value
            }
        }

        if (result.version > 1) {
            result.noGpsSpeed = readSpeed(byteBuffer)
        }

        if (result.version > 2) {
            result.printerMode = byteBuffer.get()
            result.flags2 = byteBuffer.get()
            if (checkFlag(result.flags2, SETTINGS_FLAG2_CARD_READER_OR_SEAT_SENSOR)) {
                // This byte is present in the stream only when the flag2 bit is set, so it must be
                // skipped otherwise.
                result.cardReaderSeatSensor = byteBuffer.get()
            }
        }

        if (result.version > 3) {
            if (checkFlag(result.flags2, SETTINGS_FLAG2_BLUETOOTH_PIA)) {
                val modeByte = byteBuffer.get()
                // Keeps bits 1 to 3 of the raw byte and forces bit 0 on, while the reject flag
                // comes from the raw bit 0. For example, 0x04 gives mode 0x05 with reject false,
                // and 0x05 gives mode 0x05 with reject true.
                result.btPiaMode = ((modeByte and BLUETOOTH_PIA_MODE_MASK) or 0x01).toByte()
                result.rejectJobNoPIA = checkFlag(modeByte, BLUETOOTH_PIA_FLAG_REJECT_JOB)
            }
        }

        if (result.version > 5) {
            // Version 6 and later hold a length-prefixed block. Each optional byte is taken only
            // when mp.size still reaches it, so a shorter block leaves later fields at their
            // defaults. Because the length prefix governs how much is taken, extra unknown bytes
            // are consumed without being interpreted.
            val len = byteBuffer.get().toInt() and 0xFF
            var mp: ByteArray = byteBuffer.safeGet(len)
            var nextIndex = 0

            if (mp.size > nextIndex) {
                val flags = mp[nextIndex]
                nextIndex++
                result.location = (flags and 0x0F)
                // The low nibble is the location mode and the high nibble is the update value. For
                // example, 0x32 gives location 2 and locationUpdate 3, which makes cscmEnabled
                // true.
                result.locationUpdate = (flags.toInt() and 0xFF) shr 4
                result.cscmEnabled = result.locationUpdate != 0
            }

            if (mp.size > nextIndex) {
                val systemSettingFlags = mp[nextIndex]
                result.flags3 = systemSettingFlags
                nextIndex++
            }

            if (mp.size > nextIndex) {
                val systemSettingFlags4 = mp[nextIndex]
                result.flags4 = systemSettingFlags4
                nextIndex++
            }

            if (mp.size > nextIndex) {
                // The timeout byte exists only when flag4 bit 6 is set. Otherwise the next byte is
                // the message display time.
                if (checkFlag(result.flags4, SETTINGS_FLAG4_BOOKING_OFFER_TIMEOUT)) {
                    result.bookingOfferTimeout = mp[nextIndex]
                    nextIndex++
                }
            }

            if (mp.size > nextIndex) {
                result.iMessageDisplayTime = mp[nextIndex]
                nextIndex++
            }

        }

        return result
    }

    @Throws(Exception::class)
    private fun readEndpointSettings(input: ByteBuffer): com.ralvirex.driverapp.businesslogic.network.models.EndPointSettings {
        val endPointSettings = com.ralvirex.driverapp.businesslogic.network.models.EndPointSettings()
        endPointSettings.dataChannelEndPoints = readEndPoints(input)
        endPointSettings.webApiEndPoints = readEndPoints(input)
        return endPointSettings
    }

    @Throws(Exception::class)
    private fun readEndPoints(input: ByteBuffer): List<MdtEndPoint> {
        // The count is a single byte read as signed. Each entry is a readString host followed by a
        // 4-byte port.
        val len = input.get()

        val dataEndPoints = mutableListOf<MdtEndPoint>()
        for (i in 0 until len) {
            val ep = MdtEndPoint()
            ep.host = input.readString()
            ep.port = input.int
            dataEndPoints.add(ep)
        }
        return dataEndPoints
    }

    /**
     * Each of these getters reads through deviceSecurity, so it waits for the initial load.
     */
    val detailedAck: Boolean
        get() = deviceSecurity.systemSettings.detailedAck

    val activationComplete: Boolean
        get() = deviceSecurity.activationComplete

    val endpointsSize: Int
        get() = deviceSecurity.endPointSettings.dataChannelEndPoints.size

    val dataEndpoints: List<MdtEndPoint>
        get() = deviceSecurity.endPointSettings.dataChannelEndPoints

    val webEndpoints: List<MdtEndPoint>
        get() = deviceSecurity.endPointSettings.webApiEndPoints

    val enableGpsTracking: Boolean
        get() = deviceSecurity.systemSettings.enableGpsTracking

    val systemVersion: Int
        get() = deviceSecurity.systemSettings.version

    val phoneCustomerDirect: Boolean
        get() = deviceSecurity.systemSettings.phoneCustomerDirect

    val overrideVehicleParameters: Boolean
        get() = deviceSecurity.systemSettings.overrideVehicleParameters

    val meterType: Byte
        get() = deviceSecurity.systemSettings.iMeterType

    val locationMode: LocationMode
        get() = LocationMode.get(deviceSecurity.systemSettings.location.toByte())

    val deviceStamp: UInt
        get() = deviceSecurity.deviceStamp

    val respectPickedUpTolerance: Boolean
        get() = deviceSecurity.systemSettings.respectPickedUpTolerance

    val cardReaderType: SwipeParameters.CardReaderType
        get() = deviceSecurity.systemSettings.cardReaderType

    val cscmEnabled: Boolean
        get() = deviceSecurity.systemSettings.cscmEnabled

    val locationUpdateEnabled: Boolean
        get() = deviceSecurity.systemSettings.locationUpdateEnabled

    val locationUpdateDuration: Duration
        get() = deviceSecurity.systemSettings.locationUpdateDuration

    /**
     * These setters change only the in-memory model and do not call writeToFile. A later
     * writeToFile re-reads the file and replaces the model with whatever the stored bytes hold.
     */
    fun setEndPointsSettings(aEndPoints: MdtEndPoints) {
        deviceSecurity.endPointSettings.set(aEndPoints)
    }

    fun getWebApiHttps(): Boolean {
        return deviceSecurity.webApiHttps
    }

    fun setWebApiHttps(webApiHttps: Boolean) {
        deviceSecurity.webApiHttps = webApiHttps
    }

    fun getTcpSystemComms(): Boolean {
        return deviceSecurity.tcpSystemComms
    }

    fun setTcpSystemComms(tcpSystemComms: Boolean) {
        deviceSecurity.tcpSystemComms = tcpSystemComms
    }

    val panicButton: Boolean
        get() = deviceSecurity.systemSettings.panicButton

}
