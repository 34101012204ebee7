/*
 * Builds the Compose screen for the InstaPay link-account fragment. It is a scrolling column with
 * a close button, a title, a description, a row of two cards, a Lottie animation above an
 * underlined clickable text, two full-width action cards and a footer line. The public extension
 * wraps the private Content in CommonComposable.SetUp and passes the fragment receiver down. Each
 * click handler can then call requireActivity() and hand that activity to a view-model method. The
 * bottom padding follows the snackBarHeight LiveData, so the content is pushed up by the height of
 * the snackbar.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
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
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.CommonComposable
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayLinkAccountViewModel

/**
 * Declared as an extension on the fragment so that this@InstaPayLinkAccountComposable supplies the
 * fragment to Content. When no model is passed, the default expression builds a new
 * InstaPayLinkAccountViewModel on each call.
 */
@Composable
fun InstaPayLinkAccountFragment.InstaPayLinkAccountComposable(model: InstaPayLinkAccountViewModel = InstaPayLinkAccountViewModel()) {
    CommonComposable.SetUp {
        Content(this@InstaPayLinkAccountComposable, model)
    }
}

@Composable
private fun Content(fragment: InstaPayLinkAccountFragment, model: InstaPayLinkAccountViewModel = InstaPayLinkAccountViewModel()) {

    // observeAsState starts at 0f before the LiveData emits, so the first frame has only the 8.dp
    // base bottom padding. The float is used directly as dp, so a height of 56f gives 64.dp of
    // bottom padding.
    val snackbarSize = model.snackBarHeight.observeAsState(0f)
    // The composition is null until the raw resource has loaded, and LottieAnimation draws nothing
    // until then.
    val composition by rememberLottieComposition(LottieCompositionSpec.RawRes(R.raw.open_account))
    Column(modifier = Modifier
        .padding(start = 32.dp, top = 8.dp, end = 32.dp, bottom = (8.dp + snackbarSize.value.dp))
        .fillMaxSize()
        .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Each handler calls requireActivity() only when it is tapped, which is after the fragment
        // is attached.
        CommonComposable.CloseButton {
            model.onCloseClicked(fragment.requireActivity())
        }
        Text(
            text = stringResource(id = R.string.insta_pay_link_account),
            modifier = Modifier.padding(vertical = 16.dp),
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 36.sp),
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            text = stringResource(id = R.string.insta_pay_link_desc),
            modifier = Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodyMedium.copy(color = colorResource(id = R.color.blue_grey))
        )
        MidSection(fragment)
        // This inner column centers the animation and the link text horizontally, while the rest
        // of the screen stays start-aligned.
        Column(modifier = Modifier
            .weight(1f)
            .fillMaxWidth()
            .padding(vertical = 16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally) {

            LottieAnimation(composition, modifier = Modifier.size(100.dp))
            // ClickableText passes the tapped character offset to onClick, and this handler
            // ignores it, so a tap anywhere on the text makes the same call.
            ClickableText(
                text = AnnotatedString(stringResource(id = R.string.insta_pay_link_open_account)),
                style = MaterialTheme.typography.bodyMedium.copy(color = colorResource(id = R.color.voice_enabled_string_accent), fontWeight = FontWeight.Bold, textDecoration = TextDecoration.Underline, textAlign = TextAlign.Center),
                onClick = {
                    model.onOpenRevoltAccountClicked(fragment.requireActivity())
                },
            )
        }
        ActionButton(fragment)
        SkipActionButton(fragment, model)
        Text(
            text = stringResource(id = R.string.insta_pay_free_fee_bottom),
            modifier = Modifier
                .padding(top = 32.dp, bottom = 32.dp)
                .fillMaxWidth(),
            style = MaterialTheme.typography.bodyMedium.copy(
                color = colorResource(R.color.blue_grey)
            )
        )
    }
}

/**
 * This button calls the fragment's own viewModel property rather than the model given to Content.
 */
@Composable
private fun ActionButton(fragment: InstaPayLinkAccountFragment,) {
    val cardColors = CardDefaults.cardColors(
        containerColor = colorResource(id = R.color.darkText),
    )

    Card(
        onClick = { fragment.viewModel.onLinkRevoltClicked(fragment.requireActivity()) },
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(vertical = 8.dp),
        colors = cardColors,
    ) {
    }
}


@Composable
private fun SkipActionButton(
    fragment: InstaPayLinkAccountFragment,
    model: InstaPayLinkAccountViewModel,
) {
    // The container is transparent, so only the onPrimary outline marks this card's bounds.
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.onPrimary)
    val cardColors = CardDefaults.cardColors(
        containerColor = colorResource(id = R.color.transparent),
    )

    OutlinedCard(
        onClick = { model.onNoRevoltClicked(fragment.requireActivity()) },
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(top = 8.dp, bottom = 16.dp),
        colors = cardColors,
        border = border
    ) {
    }

}

@Composable
private fun MidSection(fragment: InstaPayLinkAccountFragment, modifier: Modifier = Modifier) {
    // A Row measures each unweighted child against the width still left. TopCard takes half the
    // row through fillMaxWidth(0.5f), and BottomCard's fillMaxWidth then fills the remaining half.
    Row(modifier = modifier
        .fillMaxSize(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top) {
        TopCard(fragment)
        BottomCard(fragment)
    }
}

/**
 * This card shares the 12.dp corner shape and wrapped height of TopCard and differs only in its
 * background color resource.
 */
@Composable
private fun BottomCard(fragment: InstaPayLinkAccountFragment, modifier: Modifier = Modifier) {
    Card (
        modifier = modifier
            .wrapContentHeight()
            .fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colorResource(id = R.color.app_background_two_color))
    ) {


    }
}

/**
 * fillMaxWidth(0.5f) is relative to the full row width, because this card is measured first in
 * MidSection.
 */
@Composable
private fun TopCard(fragment: InstaPayLinkAccountFragment, modifier: Modifier = Modifier) {
    Card (
        modifier = modifier
            .wrapContentHeight()
            .fillMaxWidth(0.5f),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = colorResource(id = R.color.insta_pay_linked_account_card_bg))
    ) {


    }
}
