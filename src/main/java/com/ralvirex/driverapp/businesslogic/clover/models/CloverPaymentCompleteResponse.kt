/*
 * Models the JSON body of a payment-complete response as kotlinx.serialization data classes nested
 * in one root class, which holds an optional Payment that in turn links to its card transaction,
 * employee and order. Every property has a default, so kotlinx.serialization treats each key as
 * optional and decodes a missing key to null, 0 or false. Fields marked @JvmField are exposed to
 * Java as public fields rather than through getters and setters.
 */
package com.ralvirex.driverapp.businesslogic.clover.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CloverPaymentCompleteResponse(
    @JvmField
    @SerialName("payment")
    var payment: Payment? = null
) {
    /**
     * Card details for the payment; vaultedCard carries its own first6, last4 and token, which may
     * differ from the fields here.
     */
    @Serializable
    data class CardTransaction(
        @SerialName("authCode")
        var authCode: String? = null,
        @SerialName("cardType")
        var cardType: CardType? = null,
        @SerialName("entryType")
        var entryType: String? = null,
        @SerialName("extra")
        var extra: Extra? = null,
        @SerialName("first6")
        var first6: String? = null,
        @JvmField
        @SerialName("last4")
        var last4: String? = null,
        @SerialName("referenceId")
        var referenceId: String? = null,
        @SerialName("state")
        var state: String? = null,
        @SerialName("token")
        var token: String? = null,
        @SerialName("transactionNo")
        var transactionNo: String? = null,
        @SerialName("type")
        var type: String? = null,
        @SerialName("vaultedCard")
        var vaultedCard: VaultedCard? = null
    )

    /**
     * Kotlinx.serialization encodes this enum by constant name, so the JSON string must match a
     * name such as VISA exactly; value plays no part in decoding.
     */
    @Serializable
    enum class CardType(val value: Byte) {
        /**
         * Value is not unique: SOLO, LASER, CARTE_BLANCHE, OTHER and RUPAY all hold 15, so looking
         * up a constant by value cannot tell them apart.
         */
        AMEX(1),
        MC(2),
        VISA(4),
        DISCOVER(6),
        DINERS_CLUB(7),
        JCB(8),
        CHINA_UNION_PAY(9),
        GIFT_CARD(10),
        GIROCARD(11),
        MAESTRO(13),
        SOLO(15),
        LASER(15),
        CARTE_BLANCHE(15),
        UNKNOWN(0),
        EBT(14),
        INTERAC(12),
        OTHER(15),
        RUPAY(15)
    }

    /**
     * Holds only the id key; any other keys in the employee object are not mapped.
     */
    @Serializable
    data class Employee(
        @SerialName("id")
        var id: String? = null
    )

    @Serializable
    data class Extra(
        @SerialName("authorizingNetworkName")
        var authorizingNetworkName: String? = null,
        @SerialName("cvmResult")
        var cvmResult: String? = null,
        @SerialName("applicationIdentifier")
        var applicationIdentifier: String? = null
    )

    /**
     * Holds only the id key; any other keys in the order object are not mapped.
     */
    @Serializable
    data class Order(
        @SerialName("id")
        var id: String? = null
    )

    /**
     * A missing amount, taxAmount, tipAmount or createdTime decodes to 0, which looks the same as
     * an explicit zero.
     */
    @Serializable
    data class Payment(
        @SerialName("amount")
        var amount: Int = 0,
        @JvmField
        @SerialName("cardTransaction")
        var cardTransaction: CardTransaction? = null,
        @SerialName("createdTime")
        var createdTime: Long = 0,
        @SerialName("employee")
        var employee: Employee? = null,
        @JvmField
        @SerialName("externalPaymentId")
        var externalPaymentId: String? = null,
        @SerialName("id")
        var id: String? = null,
        @SerialName("offline")
        var offline: Boolean = false,
        @SerialName("order")
        var order: Order? = null,
        @JvmField
        @SerialName("result")
        var result: String? = null,
        @SerialName("taxAmount")
        var taxAmount: Int = 0,
        @SerialName("tipAmount")
        var tipAmount: Int = 0
    )

    /**
     * Stored-card data nested inside CardTransaction; every field is optional.
     */
    @Serializable
    data class VaultedCard(
        @SerialName("expirationDate")
        var expirationDate: String? = null,
        @SerialName("first6")
        var first6: String? = null,
        @SerialName("last4")
        var last4: String? = null,
        @SerialName("token")
        var token: String? = null
    )
}
