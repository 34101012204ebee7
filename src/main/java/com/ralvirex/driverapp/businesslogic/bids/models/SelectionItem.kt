/*
 * Pairs nullable text with a short reference, defaulting to null and zero.
 */
package com.ralvirex.driverapp.businesslogic.bids.models

data class SelectionItem(var text: String? = null, var reference: Short = 0)
