/*
 * Feeds the view model the text changes and the OK click that its screen would send, then reads
 * back the sort code, the two errors and the submission result. A plain Activity is passed to
 * onOkClicked, and the main looper is idled so that posted work has finished before the checks.
 */
package com.ralvirex.driverapp.viewmodel.instapay

import android.app.Activity
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.SavedStateHandle
import com.ralvirex.driverapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * Bank details for InstaPay. The sort code is grouped as typed, and a short sort code or
 * account number gives the app's error instead of a submission.
 */
@RunWith(RobolectricTestRunner::class)
class EnterBankDetailsViewModelTest {

    @Test
    fun shortSortCodeAndAccountNumberGiveTheirErrors() {
        val model = EnterBankDetailsViewModel(SavedStateHandle())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        // Only the digits 0, 4, 0, 0 and 7 are kept, grouped in pairs with dashes, giving
        // "04-00-7".
        model.onSortCodeChange(TextFieldValue("04a007"))
        assertEquals("04-00-7", model.sortCode.value?.text)
        // Seven digits are more than the six a sort code holds, so the change is refused and the
        // earlier value stays, rather than being cut to "04-00-75".
        model.onSortCodeChange(TextFieldValue("0400751"))
        assertEquals("04-00-7", model.sortCode.value?.text)

        model.onAccountNumberChange("1234567")
        model.onOkClicked(activity)
        ShadowLooper.idleMainLooper()

        assertEquals(R.string.bank_details_sort_code_error, model.sortCodeError.value?.message)
        assertEquals(R.string.bank_details_account_number_error, model.accountNumberError.value?.message)
        assertNull(model.finishedSubmittingDetails.value)
    }
}
