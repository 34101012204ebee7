/*
 * Forwards a QR code payment request, with its amount and expiry, to each attached
 * QrCodePaymentListener without storing anything. The list is copied before each broadcast so
 * listeners can remove themselves while handling it.
 */
package com.ralvirex.driverapp.controllers

object QrCodePaymentController {

    private val observers: MutableList<QrCodePaymentListener> = mutableListOf()

    @JvmStatic
    fun attach(observer: QrCodePaymentListener) {
        observers.add(observer)
    }

    @JvmStatic
    fun remove(aObserver: QrCodePaymentListener) {
        observers.remove(aObserver)
    }

    @JvmStatic
    fun takePayment(amount: String?, expiry: Int) {
        observers.toList().forEach { it.takePayment(amount, expiry) }
    }

    interface QrCodePaymentListener {
        fun takePayment(amount: String?, expiry: Int)
    }
}
