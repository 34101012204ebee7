/*
 * Card reader settings. The public type comes from a private getter that returns None unless the
 * override is on and systemVersion is above 2.
 */
package com.ralvirex.driverapp.businesslogic.parameters

import com.ralvirex.driverapp.businesslogic.devicesecurity.controllers.DeviceSecurityController

object SwipeParameters {


    val externalCardReaderType: CardReaderType
        get() {
            return cardReaderType
        }
    /**
     * Recomputed on every read, so changes in the controller show through at once.
     */
    private val cardReaderType: CardReaderType
        get() {
            var cardReaderType = CardReaderType.None
            if (DeviceSecurityController.overrideVehicleParameters && DeviceSecurityController.systemVersion > 2)
                cardReaderType = DeviceSecurityController.cardReaderType

            return cardReaderType
        }

    enum class CardReaderType(private val byte_: Byte) {
        None(0),
        YesPay(1),
        IngenicoEcr(2),
        Uniteller(3),
        PayPalHere(4),
        VerifonePim(5),
        VerifoneMarquee(6),
        Cabcharge(7),
        CabCard(8),
        SumUp(9),
        SumUpDriver(10),
        Clover(11),
        CabCardGo(12),
        Test(15);

        val byte: Byte
            get() = byte_

        companion object {
            /**
             * Looks a reader up by its byte code, and any undefined code, such as 13 or 14, maps
             * to None.
             */
            operator fun get(b: Byte): CardReaderType {
                return values().firstOrNull { it.byte == b } ?: None
            }
        }
    }

}
