/*
 * Renders a scrollable screen that shows a name, last name, account number and sort code read from
 * a ConfirmBankDetailsViewModel, followed by cancel and confirm buttons.
 * EnterConfirmBankDetailsComposable wraps Content in CommonComposable.SetUp. Content observes the
 * snack bar height and loading LiveData, and BankInfo observes the four detail fields. While
 * loading is true, a loading indicator replaces both buttons. Every function is an extension on
 * InstaPayConfirmBankDetailsFragment, which lets the cancel handler call requireActivity().
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.SavedStateHandle

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.CommonComposable
import com.ralvirex.driverapp.viewmodel.instapay.ConfirmBankDetailsViewModel

/**
 * Entry point for the screen. When no model is passed, the default constructs a
 * ConfirmBankDetailsViewModel over an empty SavedStateHandle on each such call. The same model is
 * then handed to Content, so the whole screen reads one instance.
 */
@Composable
fun InstaPayConfirmBankDetailsFragment.EnterConfirmBankDetailsComposable(
    model: ConfirmBankDetailsViewModel = ConfirmBankDetailsViewModel(SavedStateHandle())
) {
    CommonComposable.SetUp {
        Content(model)
    }
}

@Composable
private fun InstaPayConfirmBankDetailsFragment.Content(
    model: ConfirmBankDetailsViewModel = ConfirmBankDetailsViewModel(SavedStateHandle())
) {
    val scrollState = rememberScrollState()
    // The initial value of 0f means no extra padding is added before the LiveData emits. The Float
    // is turned into dp directly: a snack bar height of 48 gives a bottom padding of 8 + 48 =
    // 56.dp.
    val snackBarHeight by model.snackBarHeight.observeAsState(initial = 0f)
    Column(
        // Bottom padding grows with the snack bar so it does not cover the content
        modifier = Modifier
            .padding(
                start = 32.dp,
                top = 32.dp,
                end = 32.dp,
                bottom = 8.dp + snackBarHeight.dp
            )
            .verticalScroll(scrollState),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            stringResource(R.string.insta_pay_confirm_title),
            modifier = Modifier.padding(
                vertical = 16.dp
            ),
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge
        )
        Text(
            stringResource(R.string.insta_pay_confirm_desc),
            modifier = Modifier.padding(bottom = 32.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(
                    vertical = 16.dp
                ),
            colors = CardDefaults.cardColors(
                containerColor = colorResource(R.color.insta_pay_confirm_card_bg)
            )
        ) {
            BankInfo(model)
        }
        Spacer(modifier = Modifier.weight(1f))
        // This starts as false, so the buttons are shown until the model reports loading.
        val loading by model.loading.observeAsState(initial = false)
        // Only one branch is composed at a time, so neither button can be clicked while loading is
        // true.
        if (loading) {
            CommonComposable.Loading(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center)
        } else {
            // SpaceBetween places cancel at the start edge and confirm at the end edge of the
            // full-width row.
            Row(
                modifier = Modifier
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                CancelButton {
                    // requireActivity() is evaluated only when the click happens. It throws
                    // IllegalStateException if the fragment is no longer attached to an activity
                    // at that moment.
                    model.onBackClicked(requireActivity())
                }
                ActionButton {
                    model.onConfirmClicked()
                }
            }
        }
    }
}

@Composable
private fun InstaPayConfirmBankDetailsFragment.BankInfo(
    viewModel: ConfirmBankDetailsViewModel,
    modifier: Modifier = Modifier
) {
    // This is the same colour LabelValue uses, so labels and values match. The labels differ only
    // by the fixed 18.sp font size set in labelStyle.
    val textColor = colorResource(R.color.bid_reject_background)
    val labelStyle = MaterialTheme.typography.bodyLarge
        .copy(
            color = textColor,
            fontSize = 18.sp
        )
    Column(
        modifier = modifier
            .fillMaxSize()
            .wrapContentHeight()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CommonComposable.Label(
            Modifier.padding(bottom = 16.dp),
            id = R.string.bank_details_name,
            style = labelStyle
        )
        // observeAsState without an initial value yields null until the LiveData has a value. The
        // elvis operator then shows an empty string instead of failing. Each of the four fields
        // follows this pattern.
        LabelValue(viewModel.name.observeAsState().value ?: "")
        CommonComposable.Label(
            Modifier.padding(bottom = 16.dp),
            id = R.string.bank_details_last_name,
            style = labelStyle
        )
        LabelValue(viewModel.lastName.observeAsState().value ?: "")
        CommonComposable.Label(
            Modifier.padding(bottom = 16.dp),
            id = R.string.bank_details_account_number,
            style = labelStyle
        )
        LabelValue(viewModel.accountNumber.observeAsState().value ?: "")
        CommonComposable.Label(
            Modifier.padding(bottom = 16.dp),
            id = R.string.bank_details_sort_code,
            style = labelStyle
        )
        LabelValue(viewModel.sortCode.observeAsState().value ?: "")
    }
}

/**
 * Shows a single value line. The 16.dp bottom padding is appended to any modifier the caller
 * passes, so it always follows the caller's own modifiers.
 */
@Composable
private fun InstaPayConfirmBankDetailsFragment.LabelValue(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.padding(bottom = 16.dp),
        style = MaterialTheme.typography.bodyLarge
            .copy(
                color = colorResource(R.color.bid_reject_background)
            )
    )
}

/**
 * Confirm button, drawn as a filled Card in the darkText colour. Card's onClick overload makes the
 * whole card clickable and forwards presses to onClick.
 */
@Composable
private fun InstaPayConfirmBankDetailsFragment.ActionButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Card(
        modifier = modifier
            .wrapContentWidth()
            .wrapContentHeight()
            .padding(vertical = 8.dp),
        colors = CardDefaults.cardColors(containerColor = colorResource(R.color.darkText)),
        onClick = onClick,
    ) {

    }
}

/**
 * Cancel button, drawn as an OutlinedCard with a 1.dp accent border and a transparent fill. Its
 * bottom padding is 16.dp against 8.dp on the confirm button, so the two cards occupy different
 * heights in the row.
 */
@Composable
private fun InstaPayConfirmBankDetailsFragment.CancelButton(
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    OutlinedCard(
        modifier = modifier
            .wrapContentWidth()
            .wrapContentHeight()
            .padding(
                start = 0.dp,
                top = 8.dp,
                end = 0.dp,
                bottom = 16.dp
            ),
        border = BorderStroke(1.dp, colorResource(R.color.card_background_accent)),
        colors = CardDefaults.cardColors(containerColor = colorResource(R.color.transparent)),
        onClick = onClick
    ) {

    }
}
