package com.ralvirex.driverapp.businesslogic.externalcardhandler.models

/**
 * Class for sharing results of an external card transaction
 *
 * @property fare - transaction fare
 * @property gratuity - transaction gratuity
 * @property completed - whether the transaction was completed
 * @property privateCard - whether this was a private card reader transaction
 */
class ExternalCardTransaction {
    /**
     * Amounts start at 0 and both flags at false until the transaction result fills them in.
     */
    var fare: Long = 0
    var gratuity: Long = 0
    var completed = false
    var privateCard = false
}
