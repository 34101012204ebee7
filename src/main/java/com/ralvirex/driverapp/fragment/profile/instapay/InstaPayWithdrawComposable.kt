/*
 * Draws the InstaPay withdrawal flow for InstaPayWithdrawFragment in Jetpack Compose, driven
 * entirely by LiveData on InstaPayWithdrawViewModel. WithdrawComposable wraps everything in the
 * shared CommonComposable setup and hands the fragment and model to Content. Content observes the
 * loading flag, snackbar height and screen state, then cross-fades between the main withdrawal
 * form, the completion screen and the info screen. Each screen reads model LiveData through
 * observeAsState and sends every user action (typing, withdraw, back, info, got it, done, open
 * account) back to a model method. Those methods change the LiveData that picks what is drawn
 * next. EnterText and ActionButton are the shared amount field and withdraw button used by the
 * main form.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.Card
import androidx.compose.runtime.*
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.rememberLottieComposition
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.businesslogic.instapay.models.CanWithdrawResponse
import com.ralvirex.driverapp.fragment.CommonComposable
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayWithdrawViewModel

/**
 * Entry point, written as an extension on the fragment so the fragment can be passed down as the
 * receiver. When the caller passes no model, the default argument builds a new
 * InstaPayWithdrawViewModel on that call.
 */
@Composable
fun InstaPayWithdrawFragment.WithdrawComposable(
    viewModel: InstaPayWithdrawViewModel = InstaPayWithdrawViewModel()
) {
    // Inside SetUp's lambda, `this` still refers to the fragment receiver. Screens use it for the
    // activity, context and string lookups.
    CommonComposable.SetUp {
        Content(this, viewModel)
    }
}

/**
 * Root of the flow; the screens below never pick a screen themselves. The bottom padding follows
 * the snackbar so it does not cover the content. For example, a snackBarHeight of 48f gives (48 +
 * 8).dp = 56.dp of padding.
 */
@Composable
private fun Content(fragment: InstaPayWithdrawFragment, model: InstaPayWithdrawViewModel) {
    val snackBarHeight by model.snackBarHeight.observeAsState(0f)
    Column(Modifier.padding(bottom = (snackBarHeight + 8).dp)) {
        val amountEntered by model.amountEntered.observeAsState()
        val amountEnteredWithFee by model.amountWithFeeEntered.observeAsState()
        // True is used while the LiveData has no value yet, so the spinner shows before the first
        // details arrive.
        val loading by model.loadingDetails.observeAsState(true)
        // MAIN is the fallback until screenState emits, so the form is the first screen drawn.
        val screen by model.screenState.observeAsState(InstaPayWithdrawViewModel.SCREEN.MAIN)
        // The spinner is not an overlay: it is a sibling placed above the animated screen in the
        // same Column, and only while loading is true.
        if (loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CommonComposable.Loading(width = 150, height = 150, contentAlignment = Alignment.Center)
        }
        // Each change of screen fades the old screen out and the new one in at once. During the
        // fade, both screens are composed.
        AnimatedContent(
            targetState = screen,
            transitionSpec = { fadeIn() togetherWith fadeOut() },
            label = "screen change"
        ) {
            // `it` is the target SCREEN value for this content slot. Any value without a branch
            // here draws nothing.
            when (it) {
                // The same fragment fills both fragment parameters. The amount values are observed
                // in Content and passed down, not observed inside the form.
                InstaPayWithdrawViewModel.SCREEN.MAIN -> ContentScreen(fragment, model, fragment, amountEntered, amountEnteredWithFee)
                InstaPayWithdrawViewModel.SCREEN.COMPLETE -> CompletedScreen(fragment, model, fragment)
                // InfoScreen needs a ColumnScope receiver. It gets that from the enclosing Column,
                // because the AnimatedContent lambda does not provide one.
                InstaPayWithdrawViewModel.SCREEN.INFO -> InfoScreen(model)
                else -> {}
            }
        }
    }
}

/**
 * Main form, top to bottom: back button and titles, balance card, amount field, account text, an
 * open-account prompt for non-Revolut users, a fee banner, the withdraw button or a spinner, and a
 * closing note.
 */
@Composable
private fun ContentScreen(
    fragment: InstaPayWithdrawFragment,
    model: InstaPayWithdrawViewModel,
    instaPayWithdrawFragment: InstaPayWithdrawFragment,
    amountEntered: TextFieldValue?,
    amountEnteredWithFee: TextFieldValue?,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    val fees by model.fees.observeAsState()
    // These three may be null before their LiveData emits. Below, null is treated like false
    // through `?: false`, `!= true` and `== true`.
    val withdrawEnabled by model.withdrawEnabled.observeAsState()
    val isRevolut by model.isRevolutAccount.observeAsState()
    val loadingWithdraw by model.loadingWithdraw.observeAsState()
    Column(
        modifier = modifier
            .padding(horizontal = 32.dp)
            .verticalScroll(scrollState)
            .fillMaxSize()
    ) {
        Column {
            // requireActivity throws IllegalStateException if the fragment is detached when the
            // back click fires.
            CommonComposable.BackButton { model.onBackClicked(instaPayWithdrawFragment.requireActivity()) }
            Text(
                stringResource(R.string.insta_pay_withdraw_title),
                modifier = Modifier.padding(vertical = 16.dp),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.ExtraBold
            )
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The tinted info icon is the tap target for onShowInfoClicked. It has no content
                // description.
                Image(
                    painter = painterResource(id = R.drawable.info),
                    contentDescription = null,
                    modifier = Modifier
                        .padding(end = 8.dp)
                        .clickable { model.onShowInfoClicked() },
                    colorFilter = ColorFilter.tint(colorResource(id = R.color.new_navy))
                )
                Text(
                    stringResource(R.string.insta_pay_withdraw_sub_title),
                    style = MaterialTheme.typography.bodyMedium.copy(colorResource(id = R.color.blue_grey))
                )
            }
        }
        Column(
            modifier = Modifier
                .padding(16.dp)
                .wrapContentHeight()
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The State is kept as a separate value and then read by delegation. While it is null,
            // the card shows an empty string.
            val availableToWithdraw = model.availableToWithdraw.observeAsState()
            val rememberAvailableToWithdraw by availableToWithdraw
            val elevation = CardDefaults.cardElevation(6.dp)
            val colors =
                CardDefaults.cardColors(containerColor = colorResource(id = R.color.card_background))
            ElevatedCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight(),
                colors = colors,
                elevation = elevation
            ) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .wrapContentHeight(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        stringResource(R.string.insta_pay_withdraw_card_title),
                        Modifier.padding(vertical = 16.dp),
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 16.sp),
                        fontWeight = FontWeight.Bold
                    )
                    // Shows the balance text as the model formats it. This file does no number
                    // formatting.
                    Text(
                        rememberAvailableToWithdraw.orEmpty(),
                        Modifier.padding(vertical = 16.dp),
                        style = MaterialTheme.typography.bodyLarge.copy(fontSize = 24.sp),
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Text(
                stringResource(R.string.insta_pay_withdraw_card_text_top),
                Modifier.padding(top = 32.dp, bottom = 16.dp),
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = colorResource(id = R.color.new_navy),
                    fontSize = 18.sp
                ),
                fontWeight = FontWeight.Bold
            )
            val keyboardController = LocalSoftwareKeyboardController.current
            // The field is controlled: it shows only what amountEntered holds. Typed text appears
            // only after the model updates that LiveData from onAmountChanged. The hint embeds the
            // available balance, or "" while it is unknown.
            EnterText(
                fragment,
                amountEntered,
                stringResource(R.string.insta_pay_withdraw_card_text_hint, rememberAvailableToWithdraw ?: ""),
                true,
                {
                    // Pressing Done first clears focus inside EnterText, then hides the keyboard
                    // here, then starts the withdrawal. This is the same call the button makes.
                    keyboardController?.hide()
                    model.onWithdraw()
                }
            ) {
                // Only the raw text goes to the model. Selection and cursor position in the
                // TextFieldValue are dropped here.
                model.onAmountChanged(it.text)
            }
            val stateAccountNumberString = model.accountNumber.observeAsState()
            // rememberSaveable runs its lambda only on first composition. The account number is
            // read from the State instance captured then, and null shows as an empty string.
            val rememberAccountNumber by rememberSaveable { stateAccountNumberString }
            Text(
                stringResource(R.string.insta_pay_withdraw_card_text_middle, rememberAccountNumber.orEmpty()),
                Modifier.padding(bottom = 16.dp),
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = colorResource(id = R.color.blue_grey),
                    fontSize = 14.sp
                )
            )
            Text(
                stringResource(R.string.insta_pay_withdraw_card_text_bottom),
                Modifier.padding(bottom = 16.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = colorResource(id = R.color.blue_grey),
                    fontSize = 14.sp
                )
            )
            // The open-account prompt shows when isRevolut is false or still null, and hides only
            // when it is true.
            if (isRevolut != true) {
                Column(
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val style = MaterialTheme.typography.bodyMedium.copy(
                        colorResource(R.color.voice_enabled_string_accent),
                        fontWeight = FontWeight.Bold,
                        textDecoration = TextDecoration.Underline,
                        textAlign = TextAlign.Center
                    )
                    // ClickableText is deprecated, so the warning is suppressed. A tap anywhere in
                    // the text calls onOpenRevoltAccountClicked with the fragment's context, which
                    // throws if the fragment is detached.
                    @Suppress("DEPRECATION")
                    ClickableText(
                        AnnotatedString(stringResource(R.string.insta_pay_link_open_account)),
                        style = style
                    ) {
                        model.onOpenRevoltAccountClicked(instaPayWithdrawFragment.requireContext())
                    }
                    Text(
                        stringResource(R.string.insta_pay_withdraw_text_top_open),
                        Modifier
                            .padding(vertical = 8.dp)
                            .fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = colorResource(id = R.color.new_navy),
                            fontSize = 14.sp
                        )
                    )
                    Row(
                        modifier = Modifier.wrapContentWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Image(
                            painter = painterResource(id = R.drawable.frozen_warning),
                            contentDescription = null,
                            modifier = Modifier.padding(end = 8.dp),
                            colorFilter = ColorFilter.tint(colorResource(R.color.new_navy))
                        )
                        Text(
                            stringResource(R.string.insta_pay_withdraw_text_bottom_open),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyLarge.copy(
                                color = colorResource(id = R.color.blue_grey),
                                fontSize = 14.sp
                            )
                        )
                    }
                }
            }
        }
        // Weight lets the spacer take leftover height, pushing the fee banner and button toward
        // the bottom when the content is short.
        Spacer(modifier = Modifier.weight(1f))
        // The fee banner appears only once fees has a value. fees is a delegated property and
        // cannot be smart-cast, which is why `fees?.` is repeated inside.
        if (fees != null) {
            Row(
                modifier = Modifier
                    .padding(bottom = 22.dp)
                    .clip(RoundedCornerShape(15.dp))
                    .background(colorResource(id = R.color.withdraw_info)),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Two nested circles: an outer 4dp ring in the divider colour, then a filled inner
                // disc. The withdrawal image is centred on top of both.
                Box(
                    modifier = Modifier
                        .padding(16.dp)
                        .size(46.dp)
                        .border(4.dp, colorResource(id = R.color.bid_details_bid_divider), CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .size(42.dp)
                            .border(4.dp, colorResource(id = R.color.withdraw_info_image_bg), CircleShape)
                            .background(
                                colorResource(id = R.color.withdraw_info_image_bg),
                                CircleShape
                            )
                    )
                    Image(
                        painter = painterResource(id = R.drawable.withdrawal),
                        contentDescription = null,
                        modifier = Modifier.padding(vertical = 0.dp)
                    )
                }
                Column {
                    // The second value tells whether the fee-free day text is shown
                    val (subText, isFree) = if (isRevolut == true) {
                        // This `when` must cover every Days constant plus null, because it is used
                        // as an expression. Adding a constant to Days breaks compilation until a
                        // branch is added here. fragment.getString needs the fragment attached.
                        val dayName = when (fees?.day) {
                            CanWithdrawResponse.Days.Monday -> fragment.getString(R.string.monday)
                            CanWithdrawResponse.Days.Tuesday -> fragment.getString(R.string.tuesday)
                            CanWithdrawResponse.Days.Wednesday -> fragment.getString(R.string.wednesday)
                            CanWithdrawResponse.Days.Thursday -> fragment.getString(R.string.thursday)
                            CanWithdrawResponse.Days.Friday -> fragment.getString(R.string.friday)
                            CanWithdrawResponse.Days.Saturday -> fragment.getString(R.string.saturday)
                            CanWithdrawResponse.Days.Sunday -> fragment.getString(R.string.sunday)
                            null -> null
                        }
                        // Worked cases for a Revolut user. Monday with isFeeFree true gives the
                        // free-day text and isFree true. Monday with isFeeFree false gives the
                        // fee-day text and false. A null day gives the no-fee-day text and false.
                        // A missing fee is shown as "".
                        if (dayName != null) {
                            if (fees?.isFeeFree == true)
                                stringResource(R.string.insta_pay_free_info, dayName, fees?.fee ?: "") to true
                            else
                                stringResource(R.string.insta_pay_fee_info, dayName, fees?.fee ?: "") to false
                        } else {
                            stringResource(R.string.insta_pay_fee_info_no_fee_day, fees?.fee ?: "") to false
                        }
                    } else {
                        // For non-Revolut users the subtitle is the enabled text and isFree is
                        // false, so the heading below always shows the fee.
                        stringResource(R.string.insta_pay_enabled_sub_title) to false
                    }
                    // The heading swaps with the flag. When isFree is false it shows the fee
                    // amount. When isFree is true it reuses the enabled subtitle, and the free-day
                    // sentence moves to the second line.
                    val feeText = if (!isFree) stringResource(R.string.insta_pay_fee, fees?.fee ?: "") else stringResource(R.string.insta_pay_enabled_sub_title)
                    Text(
                        feeText,
                        modifier = Modifier.padding(end = 16.dp, top = 8.dp, bottom = 0.dp),
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = colorResource(id = R.color.new_navy),
                            fontSize = 14.sp
                        )
                    )
                    Text(
                        subText,
                        modifier = Modifier.padding(end = 16.dp, bottom = 16.dp),
                        style = MaterialTheme.typography.bodyLarge.copy(
                            color = colorResource(id = R.color.new_navy),
                            fontSize = 14.sp
                        )
                    )
                }
            }
        }
        // While a withdrawal is in progress, the button is replaced by a spinner, so there is
        // nothing to tap a second time until loadingWithdraw turns false or null.
        if (loadingWithdraw == true) {
            CommonComposable.Loading(contentAlignment = Alignment.Center)
        } else {
            val keyboardController = LocalSoftwareKeyboardController.current
            // The button is enabled only when withdrawEnabled is exactly true. Its label shows the
            // amount including the fee, not the typed amount, and is empty when that value is
            // null.
            ActionButton(fragment, withdrawEnabled ?: false, amountEnteredWithFee?.text.orEmpty()) {
                keyboardController?.hide()
                model.onWithdraw()
            }
        }
        // The closing fee note needs both conditions: the user is not known to be Revolut, and fee
        // details have arrived.
        if (isRevolut != true && fees != null) {
            Text(
                stringResource(R.string.insta_pay_free_fee_bottom),
                modifier = Modifier
                    .padding(vertical = 40.dp)
                    .fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = colorResource(id = R.color.blue_grey)
                )
            )
        }
    }
}

/**
 * Success screen after a withdrawal: heading, explanation, a tick animation and a close card that
 * calls onDoneClicked with the host activity.
 */
@Composable
private fun CompletedScreen(
    fragment: InstaPayWithdrawFragment,
    model: InstaPayWithdrawViewModel,
    instaPayWithdrawFragment: InstaPayWithdrawFragment,
    modifier: Modifier = Modifier
) {
    val scrollState = rememberScrollState()
    // The composition loads from a raw resource. Its value stays null until parsing finishes, and
    // LottieAnimation draws nothing while it is null.
    val composition = rememberLottieComposition(spec = LottieCompositionSpec.RawRes(R.raw.insta_pay_tick))
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The weighted box takes the height not used by the close card, centring the message and
        // animation above it.
        Box(
            modifier = Modifier
                .weight(1f)
                .padding(32.dp)
                .fillMaxHeight()
                .wrapContentWidth(),
            contentAlignment = Alignment.Center
        ) {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    stringResource(R.string.insta_pay_withdraw_complete),
                    modifier = Modifier
                        .padding(vertical = 16.dp)
                        .fillMaxWidth(),
                    style = MaterialTheme.typography.titleLarge.copy(fontSize = 36.sp),
                    fontWeight = FontWeight.ExtraBold,
                    textAlign = TextAlign.Center,
                    lineHeight = 40.sp,
                )
                Text(
                    stringResource(R.string.insta_pay_withdraw_complete_text),
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = colorResource(id = R.color.blue_grey),
                        fontSize = 16.sp
                    ),
                    textAlign = TextAlign.Center
                )
                // Played with LottieAnimation's default settings. No progress or iteration count
                // is given here.
                LottieAnimation(
                    composition = composition.value,
                    modifier = Modifier.size(200.dp)
                )
            }
        }
        // Material3 Card with onClick makes the whole card the tap target. requireActivity throws
        // if the fragment has detached.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(vertical = 8.dp),
            colors = CardDefaults.cardColors(containerColor = colorResource(id = R.color.darkText)),
            onClick = {
                model.onDoneClicked(instaPayWithdrawFragment.requireActivity())
            }
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.close),
                    style = MaterialTheme.typography.bodyLarge.copy(color = colorResource(R.color.job_offer_marker_text)),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Explains the limits: shows withdrawalLimit and maxWithdrawPerDay as text the model already
 * formats. The got-it card hands control back to the model.
 */
@Composable
private fun ColumnScope.InfoScreen(model: InstaPayWithdrawViewModel, modifier: Modifier = Modifier) {
    val scrollState = rememberScrollState()
    val maxWithdrawPerDay = model.maxWithdrawPerDay.observeAsState()
    // Same rememberSaveable pattern as the account number: the lambda runs on first composition
    // only, and the captured State instance supplies the text. Null shows as an empty string.
    val rememberMaxWithdrawPerDay by rememberSaveable { maxWithdrawPerDay }
    val withdrawalLimit = model.withdrawalLimit.observeAsState()
    val rememberWithdrawalLimit by rememberSaveable { withdrawalLimit }
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(32.dp)
            .verticalScroll(scrollState),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            stringResource(R.string.insta_pay_withdraw_info_title),
            Modifier.padding(vertical = 16.dp),
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            stringResource(R.string.insta_pay_withdraw_info_sub_title),
            Modifier.padding(bottom = 16.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge.copy(color = colorResource(id = R.color.blue_grey), fontSize = 16.sp),
        )
        Image(painterResource(id = R.drawable.money), contentDescription = null, Modifier.padding(vertical = 16.dp))
        Text(
            stringResource(R.string.insta_pay_withdraw_text_top),
            Modifier.padding(vertical = 16.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            rememberWithdrawalLimit.orEmpty(),
            Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 30.sp),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold
        )
        Image(painterResource(id = R.drawable.bank), contentDescription = null, Modifier.padding(vertical = 16.dp))
        Text(
            stringResource(R.string.insta_pay_withdraw_text_bottom),
            Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 18.sp),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            rememberMaxWithdrawPerDay.orEmpty(),
            Modifier.padding(bottom = 16.dp),
            style = MaterialTheme.typography.bodyLarge.copy(fontSize = 30.sp),
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold
        )
        // Pushes the got-it card below the limit texts. This weight belongs to the inner Column's
        // scope, not to InfoScreen's receiver.
        Spacer(modifier = Modifier.weight(1f))
        // onGotItClicked takes no context, unlike the done and back handlers, which need the
        // activity.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(vertical = 8.dp),
            colors = CardDefaults.cardColors(containerColor = colorResource(id = R.color.darkText)),
            onClick = {
                model.onGotItClicked()
            }
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .wrapContentHeight()
                    .padding(16.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    stringResource(R.string.insta_pay_withdraw_got_it),
                    style = MaterialTheme.typography.bodyLarge.copy(color = colorResource(R.color.job_offer_marker_text)),
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Shared single-line field inside an elevated card. It only reports changes and never keeps its
 * own text, so the caller must feed the updated value back.
 */
@Composable
private fun EnterText(
    fragment: InstaPayWithdrawFragment,
    value: TextFieldValue?,
    hint: String,
    isNumber: Boolean = false,
    onDone: (() -> Unit)? = null,
    onTextChanged: (TextFieldValue) -> Unit
) {
    val backgroundColor = colorResource(R.color.card_background)
    // Captured during composition so the Done action can clear focus later, outside composition.
    val manager = LocalFocusManager.current
    val elevation = CardDefaults.cardElevation(6.dp)
    val colors = CardDefaults.cardColors(containerColor = backgroundColor)
    ElevatedCard(
        modifier = Modifier
            .padding(bottom = 16.dp)
            .fillMaxWidth()
            .wrapContentHeight(),
        colors = colors,
        elevation = elevation
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight(),
            contentAlignment = Alignment.Center,
        ) {
            // A null value becomes a fresh empty TextFieldValue on each composition. Every change
            // goes straight to onTextChanged.
            TextField(
                value = value ?: TextFieldValue(),
                onValueChange = {
                    onTextChanged(it)
                },
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .wrapContentHeight(),
                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Center),
                placeholder = {
                    Text(
                        hint,
                        modifier = Modifier.fillMaxWidth(),
                        style = LocalTextStyle.current.copy(
                            textAlign = TextAlign.Center
                        ),
                    )
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isNumber) KeyboardType.Number else KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(
                    onDone = {
                        manager.clearFocus()
                        onDone?.invoke()
                    }
                ),
                singleLine = true,
                maxLines = 1,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = backgroundColor,
                    unfocusedContainerColor = backgroundColor,
                    disabledContainerColor = backgroundColor,
                    cursorColor = MaterialTheme.colorScheme.onPrimary,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    errorIndicatorColor = Color.Transparent
                ),
            )
        }
    }
}

/**
 * Withdraw button drawn as a clickable Card. When enabled is false, the Card ignores taps. The
 * label formats amountEntered into the button string.
 */
@Composable
private fun ActionButton(fragment: InstaPayWithdrawFragment, enabled: Boolean, amountEntered: String, onClick: () -> Unit) {
    val colors = CardDefaults.cardColors(containerColor = colorResource(id = R.color.darkText))
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .padding(vertical = 8.dp),
        colors = colors,
        enabled = enabled,
        onClick = onClick
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .padding(16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The same amount string passed in is shown as is. An empty string still fills the
            // placeholder in the resource.
            Text(
                stringResource(R.string.insta_pay_withdraw_button, amountEntered),
                style = MaterialTheme.typography.bodyLarge.copy(color = colorResource(R.color.job_offer_marker_text)),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
