/*
 * Builds the Compose screen that an InstaPayIntroFragment shows: a themed full-screen surface
 * holding a scrolling column with a title, a description, three icon-and-text rows and a bottom
 * action section. Padding and visibility come from LiveData on InstaPayIntroViewModel, observed as
 * state, so the screen recomposes whenever snackBarHeight, topPadding, loading or error emit. The
 * fragment is passed down to every composable so that click handlers can give its activity to the
 * view model's onConfigureClicked and onMaybeLaterClicked. Entry is the extension
 * InstaPayIntroComposable, which needs a fragment receiver.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.composables.theming.AppTheme
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayIntroViewModel

/**
 * Declared as an extension on the fragment so the fragment is available as `this` further down.
 * When the caller omits the model, the default argument constructs a new InstaPayIntroViewModel on
 * each invocation.
 */
@Composable
fun InstaPayIntroFragment.InstaPayIntroComposable(model: InstaPayIntroViewModel = InstaPayIntroViewModel()) {
    AppTheme {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = colorResource(R.color.app_background_two_color)
        ) {
            // Makes bodyMedium the fallback style for any Text below that does not set its own
            // style.
            CompositionLocalProvider(
                LocalTextStyle provides MaterialTheme.typography.bodyMedium
            ) {
                // Neither the Surface nor the CompositionLocalProvider lambda has a receiver, so
                // `this` here is the extension receiver, the InstaPayIntroFragment.
                Content(fragment = this, model = model)
            }
        }
    }
}

@Composable
private fun Content(fragment: InstaPayIntroFragment, model: InstaPayIntroViewModel = InstaPayIntroViewModel()) {
    // The initial values 0f and 0.dp apply until the LiveData emits, so the first frame gets only
    // the fixed 8dp top and bottom padding.
    val snackBarHeight by model.snackBarHeight.observeAsState(0f)
    val topPadding by model.topPadding.observeAsState(0.dp)

    // The padding comes before verticalScroll, so the insets stay outside the scrolling area.
    // snackBarHeight is a Float turned into dp: for example, 56f gives a bottom padding of 64dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(
                start = 32.dp,
                end = 32.dp,
                top = topPadding + 8.dp,
                bottom = snackBarHeight.dp + 8.dp,
            )
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            modifier = Modifier.padding(vertical = 16.dp),
            text = stringResource(R.string.insta_pay_intro_tile),
            style = MaterialTheme.typography.titleLarge.copy(fontSize = 36.sp),
            fontWeight = FontWeight.ExtraBold,
        )
        Text(
            modifier = Modifier.padding(bottom = 32.dp),
            text = stringResource(R.string.insta_pay_intro_desc),
            style = MaterialTheme.typography.bodyMedium.copy(color = colorResource(R.color.blue_grey))
        )
        // The three rows differ only in their resource ids, and they always appear in this order:
        // rocket, money, then time icon.
        IntroRow(
            fragment = fragment,
            title = R.string.insta_pay_intro_top_tile,
            desc = R.string.insta_pay_intro_top_desc,
            image = R.drawable.rocket_icon,
        )
        IntroRow(
            fragment = fragment,
            title = R.string.insta_pay_intro_middle_tile,
            desc = R.string.insta_pay_intro_middle_desc,
            image = R.drawable.money_icon,
        )
        IntroRow(
            fragment = fragment,
            title = R.string.insta_pay_intro_bottom_tile,
            desc = R.string.insta_pay_intro_bottom_desc,
            image = R.drawable.time_icon,
        )

        Spacer(modifier = Modifier.weight(1f))

        BottomSection(fragment = fragment, model = model)
    }
}

@Composable
private fun BottomSection(
    fragment: InstaPayIntroFragment,
    model: InstaPayIntroViewModel,
    modifier: Modifier = Modifier
) {
    // loading starts as true, so the spinner appears before the view model's first emission. error
    // starts as false.
    val loading by model.loading.observeAsState(true)
    val error by model.error.observeAsState(false)

    // The spinner depends only on loading and ignores error. With loading and error both true, the
    // spinner and the actions show together. With loading false, only the actions show.
    AnimatedVisibility(visible = loading) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }

    // Actions are hidden while loading, unless loading ended in an error
    AnimatedVisibility(
        visible = if (loading) error else true,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Column(modifier = modifier) {
            // requireActivity runs when the card is clicked, not during composition, so it uses
            // whatever activity hosts the fragment at that moment.
            ActionButton(fragment = fragment, onClick = {
                model.onConfigureClicked(fragment.requireActivity())
            })
            // The offset that ClickableText passes to onClick is ignored, so a tap anywhere on the
            // text counts as one "maybe later" action.
            ClickableText(
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .fillMaxWidth(),
                text = AnnotatedString(stringResource(R.string.insta_pay_intro_action_maybe)),
                style = MaterialTheme.typography.bodyMedium.copy(
                    textDecoration = TextDecoration.Underline,
                    textAlign = TextAlign.Center
                ),
                onClick = {
                    model.onMaybeLaterClicked(fragment.requireActivity())
                }
            )
            // The 48dp and 40dp bottom paddings on this text and the next one add trailing space
            // below the action area.
            Text(
                modifier = Modifier
                    .padding(bottom = 48.dp)
                    .fillMaxWidth(),
                text = stringResource(R.string.insta_pay_intro_action_bottom_text),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            Text(
                modifier = Modifier
                    .padding(bottom = 40.dp)
                    .fillMaxWidth(),
                text = stringResource(R.string.insta_pay_free_fee_bottom),
                style = MaterialTheme.typography.bodyMedium.copy(color = colorResource(R.color.blue_grey))
            )
        }
    }
}

/**
 * A filled Card with its own onClick serves as the primary button. It shows a centred white label
 * on the darkText colour and passes the click unchanged to the given onClick.
 */
@Composable
private fun ActionButton(fragment: InstaPayIntroFragment, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(vertical = 16.dp),
        colors = CardDefaults.cardColors(
            containerColor = colorResource(R.color.darkText)
        ),
        content = {
            Box(
                modifier = Modifier
                    .wrapContentHeight()
                    .fillMaxWidth()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    modifier = Modifier.wrapContentHeight(),
                    text = stringResource(R.string.insta_pay_intro_action_primary),
                    style = MaterialTheme.typography.bodyMedium.copy(color = Color.White),
                    textAlign = TextAlign.Center
                )
            }
        }
    )
}

/**
 * Draws one feature line: the icon card on the left and a 20dp-padded column holding the bold
 * title above the blue-grey description. The string and drawable ids are resolved during
 * composition.
 */
@Composable
private fun IntroRow(
    fragment: InstaPayIntroFragment,
    @StringRes title: Int,
    @StringRes desc: Int,
    @DrawableRes image: Int,
    modifier: Modifier = Modifier
) {

    // The icon and the text column are centred horizontally and aligned on their vertical centres,
    // so a description that wraps to several lines keeps the icon in the middle of the block.
    Row(
        modifier
            .fillMaxSize(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        RowImage(
            fragment = fragment, image = image
        )

        Column(
            modifier = Modifier.padding(20.dp)
        ) {
            Text(
                modifier = Modifier.padding(bottom = 8.dp),
                text = stringResource(id = title),
                style = MaterialTheme.typography.bodyLarge,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = stringResource(
                    id = desc
                ),
                style = MaterialTheme.typography.bodyMedium.copy(color = colorResource(R.color.blue_grey))
            )
        }
    }
}

/**
 * Draws a fixed 52dp elevated square. The inner Box has the same size and centres the image, and
 * its 8dp padding leaves 36dp on each side for the drawable (52 − 2×8).
 */
@Composable
private fun RowImage(
    fragment: InstaPayIntroFragment, @DrawableRes image: Int, modifier: Modifier = Modifier
) {
    ElevatedCard(
        modifier = modifier.size(52.dp),
        colors = CardDefaults.cardColors(containerColor = colorResource(R.color.card_background)),
        elevation = CardDefaults.cardElevation(defaultElevation = 10.dp)
    ) {
        Box(modifier = Modifier.size(52.dp), contentAlignment = Alignment.Center) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and read the row's title and description text instead.
            Image(
                modifier = Modifier.padding(8.dp),
                painter = painterResource(id = image),
                contentDescription = null,
                alignment = Alignment.Center
            )
        }
    }
}
