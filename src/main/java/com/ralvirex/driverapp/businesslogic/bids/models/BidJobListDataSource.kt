/*
 * Carries a message reference, timeout, screen title, nullable list heading and the job entries to
 * show.
 */
package com.ralvirex.driverapp.businesslogic.bids.models

class BidJobListDataSource {
    var messageReference: Byte = 0
    var messageTimeout: Int = 0
    var screenTitle: String = ""
    var listHeading: String? = ""
    var items: List<BidJobListData> = listOf()
}
