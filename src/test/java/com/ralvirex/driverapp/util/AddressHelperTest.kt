package com.ralvirex.driverapp.util

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Jobs 22/25: addresses sent in capitals are shown in word case, keeping postcodes and house
 * numbers in capitals.
 */
class AddressHelperTest {

    @Test
    fun fixesTheCaseOfEachWord() {
        assertEquals("High Street", AddressHelper.fixCaseForAddress("HIGH STREET"))
        assertEquals("10A St Mary's, LS1 4AB", AddressHelper.fixCaseForAddress("10a ST MARY'S, ls1 4ab"))
        assertEquals("Stratford-Upon-Avon  (O'Neil)", AddressHelper.fixCaseForAddress("stratford-upon-avon  (O'NEIL)"))
        assertEquals("", AddressHelper.fixCaseForAddress(null))
    }
}
