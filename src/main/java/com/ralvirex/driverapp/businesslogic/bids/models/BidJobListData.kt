/*
 * Pairs a job's display text with a short reference and a selection flag.
 */
package com.ralvirex.driverapp.businesslogic.bids.models

data class BidJobListData(var job: String = "", var reference: Short = 0, var isSelected: Boolean = false)
