/*
 * Builds the kotlinx.serialization enum serializer for CloverPaymentCompleteResponse.CardType
 * through the library's internal factory, which the file-level suppression makes reachable.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ralvirex.driverapp.businesslogic.clover.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.internal.createAnnotatedEnumSerializer

// Creates the serializer for CloverPaymentCompleteResponse.CardType using the listed serial names.
internal object CloverPaymentCompleteResponseCardTypeSerializer : () -> KSerializer<Any>
{
    /**
     * The 18 names and 18 null annotation slots are paired by index with CardType.values(), so
     * both arrays must keep the enum's order and length; the cast is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): KSerializer<Any> = createAnnotatedEnumSerializer("com.ralvirex.driverapp.businesslogic.clover.models.CloverPaymentCompleteResponse.CardType", CloverPaymentCompleteResponse.CardType.values(), arrayOf("AMEX","MC","VISA","DISCOVER","DINERS_CLUB","JCB","CHINA_UNION_PAY","GIFT_CARD","GIROCARD","MAESTRO","SOLO","LASER","CARTE_BLANCHE","UNKNOWN","EBT","INTERAC","OTHER","RUPAY"), arrayOf<Array<Annotation>?>(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null), null) as KSerializer<Any>
}
