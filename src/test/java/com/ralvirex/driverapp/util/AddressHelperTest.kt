package com.ralvirex.driverapp.util

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Addresses sent in capitals are shown with a capital first letter per word, keeping
 * house numbers and postcodes as given.
 */
class AddressHelperTest {

    @Test
    fun fixesTheCaseOfEachWord() {
        assertEquals("High Street, Leeds", AddressHelper.fixCaseForAddress("HIGH STREET, LEEDS"))
        assertEquals("10a St Mary's Road LS1 4DY", AddressHelper.fixCaseForAddress("10a ST MARY'S ROAD LS1 4DY"))
        assertEquals("Stratford-Upon-Avon", AddressHelper.fixCaseForAddress("STRATFORD-UPON-AVON"))
    }
}
