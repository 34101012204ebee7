/*
 * Builds the scrolling screen shown once InstaPay is enabled: congratulation text, a title, a
 * subtitle, an image, bottom text, a tappable card and a fee note, stacked and centred in one
 * Column. EnterBankDetailsComposable wraps Content in CommonComposable.SetUp and passes it the
 * view model. Content reads the view model's snackBarHeight LiveData and adds it to the column's
 * bottom padding. A tap on the card sends the hosting activity to the view model's
 * onConfirmClicked. Both composables are extensions on InstaPayEnabledFragment, which gives them
 * access to requireActivity().
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.CommonComposable
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayEnabledViewModel

@Composable
internal fun InstaPayEnabledFragment.EnterBankDetailsComposable(
    model: InstaPayEnabledViewModel = InstaPayEnabledViewModel()
) {
    // The model is passed through explicitly, so a caller-supplied view model reaches Content
    // rather than Content building its own default.
    CommonComposable.SetUp { Content(model) }
}

@Composable
private fun InstaPayEnabledFragment.Content(model: InstaPayEnabledViewModel = InstaPayEnabledViewModel()) {
    // observeAsState yields 0f until the LiveData emits, so the bottom padding starts at 8dp. The
    // float is used directly as dp: a height of 56f gives 8 + 56 = 64dp of bottom padding.
    val snackBarHeight by model.snackBarHeight.observeAsState(0f)
    Column(
        modifier =
            Modifier
                .padding(
                    start = 32.dp,
                    top = 32.dp,
                    end = 32.dp,
                    bottom = 8.dp + snackBarHeight.dp
                ).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(id = R.string.insta_pay_enabled_congratulations),
            modifier = Modifier.padding(top = 32.dp),
            style =
                MaterialTheme.typography.bodyMedium.copy(
                    color = colorResource(id = R.color.voice_enabled_string_accent),
                ),
        )
        Text(
            text = stringResource(id = R.string.insta_pay_enabled_title),
            modifier = Modifier.padding(vertical = 16.dp),
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            style =
                MaterialTheme.typography.titleLarge.copy(
                    fontSize = 34.sp,
                ),
        )
        Text(
            text = stringResource(id = R.string.insta_pay_enabled_sub_title),
            modifier = Modifier.padding(bottom = 32.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // weight(1f) is available because this call sits in the Column's scope; it is combined
        // with full width and height so the image fills the space it is given.
        Image(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .fillMaxHeight(),
            painter = painterResource(id = R.drawable.instapay_enabled),
            contentDescription = null,
        )
        Text(
            text = stringResource(id = R.string.insta_pay_enabled_bottom_text),
            modifier = Modifier.padding(bottom = 32.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
        // ActionButton takes only the click lambda, so the fragment and view model stay in Content
        // and the button composable knows nothing of them.
        ActionButton {
            // requireActivity() runs when the card is tapped, not during composition, and it
            // throws if the fragment is no longer attached at that moment.
            model.onConfirmClicked(requireActivity())
        }
        Text(
            modifier =
                Modifier
                    .padding(top = 32.dp, bottom = 40.dp)
                    .fillMaxWidth(),
            text = stringResource(id = R.string.insta_pay_free_fee_bottom),
            style =
                MaterialTheme.typography.bodyMedium.copy(
                    color = colorResource(id = R.color.blue_grey),
                ),
        )
    }
}

/**
 * Draws a full-width clickable card with a dark container and a single centred label. Its only
 * input is the click callback.
 */
@Composable
private fun ActionButton(onClick: () -> Unit) {
    // Passing onClick to Card makes the whole card surface the tap target, so no separate
    // clickable modifier is needed.
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(vertical = 8.dp),
        onClick = onClick,
        colors =
            CardDefaults.cardColors(
                containerColor = colorResource(id = R.color.darkText),
            ),
    ) {
        // Unlike the other texts on this screen, this label is a fixed literal rather than a
        // string resource, so it is not localised.
        Text(
            modifier = Modifier.padding(vertical = 6.dp).fillMaxWidth(),
            text = "Free of charge",
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style =
                MaterialTheme.typography.labelLarge.copy(
                    color = colorResource(id = R.color.text_contrast_dark),
                ),
        )
    }
}
