/*
 * Builds a scrollable bank-details form whose inputs are bound to LiveData held by
 * EnterBankDetailsViewModel. The entry point wraps the layout in CommonComposable.SetUp and passes
 * the fragment along, so callbacks can reach its activity. Each field observes its LiveData and
 * shows that value, while edits go to the model's change callbacks instead of being stored
 * locally. Error messages, the enabled state of the submit button and the loading flag are read
 * from the model in the same way. Submitting works two ways: the forward button, or the Done key
 * on the sort code field. Both call onOkClicked and then clear focus.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.CommonComposable
import com.ralvirex.driverapp.viewmodel.instapay.EnterBankDetailsViewModel

/**
 * Extension on the fragment, so `this` is handed down to Content, which needs it for
 * requireActivity and requireContext inside click handlers.
 */
@Composable
fun EnterBankDetailsFragment.EnterBankDetailsComposable(
    model: EnterBankDetailsViewModel = EnterBankDetailsViewModel(SavedStateHandle())
) {
    CommonComposable.SetUp {
        Content(this, model)
    }
}

@Composable
private fun Content(
    fragment: EnterBankDetailsFragment,
    model: EnterBankDetailsViewModel = EnterBankDetailsViewModel(SavedStateHandle())
) {
    // Remembered, so the scroll position survives recomposition.
    val scrollState = rememberScrollState()
    // Defaults to 0f until the LiveData has a value. It is added to the bottom padding so the form
    // can scroll clear of a snackbar. For example, a height of 48f gives 56.dp of bottom padding.
    val messageHeight by model.snackBarHeight.observeAsState(0f)

    Column(
        Modifier
            .padding(
                start = 32.dp,
                end = 32.dp,
                top = 4.dp,
                bottom = messageHeight.dp + 8.dp
            )
            .verticalScroll(scrollState),
    ) {
        // Starts as false, so until the model says otherwise only a single back button is shown
        // and the progress row is hidden.
        val fromIntro by model.fromIntro.observeAsState(false)

        val focusManager = LocalFocusManager.current

        if (fromIntro) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CommonComposable.BackButton { model.onBackClicked(fragment.requireActivity()) }
                // The model's close handler runs first, and then the status bar colour is reset to
                // transparent on the same activity.
                CommonComposable.CloseButton {
                    model.onCloseClicked(fragment.requireActivity())
                    fragment.requireActivity().window.statusBarColor =
                        ContextCompat.getColor(fragment.requireContext(), R.color.transparent)
                }
            }
        } else {
            CommonComposable.BackButton { model.onBackClicked(fragment.requireActivity()) }
        }

        Text(
            modifier = Modifier.padding(vertical = 16.dp),
            text = stringResource(R.string.bank_details_title),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.ExtraBold
        )
        Text(
            modifier = Modifier.padding(bottom = 16.dp),
            text = stringResource(R.string.bank_details_sub_title),
            style = MaterialTheme.typography.bodyMedium
        )

        // The progress indicator appears only in the intro flow, under the title and subtitle.
        if (fromIntro){
            ProgressRow()
        }

        // Name
        CommonComposable.Label(Modifier.padding(bottom = 16.dp), R.string.bank_details_name)
        // No error LiveData is passed, so this field can never show an error. It uses the text
        // keyboard, and the Done key only clears focus.
        EnterText(fragment, model.name, R.string.bank_details_name_place_holder) { text ->
            model.onNameChanged(text)
        }

        // Last Name
        CommonComposable.Label(Modifier.padding(bottom = 16.dp), R.string.bank_details_last_name)
        EnterText(fragment, model.lastName, R.string.bank_details_last_name_place_holder) { text ->
            model.onLastNameChanged(text)
        }

        // Account Number
        CommonComposable.Label(Modifier.padding(bottom = 16.dp), R.string.bank_details_account_number)
        // The number keyboard is used, and errors come from accountNumberError. No onDone is
        // given, so Done clears focus without submitting.
        EnterText(fragment, model.accountNumber, R.string.bank_details_account_text, model.accountNumberError, true) { text ->
            model.onAccountNumberChange(text)
        }

        // Sort Code
        CommonComposable.Label(Modifier.padding(bottom = 16.dp), R.string.bank_details_sort_code)
        // Binds a TextFieldValue rather than a String, so onSortCodeChange receives the cursor and
        // selection along with the text, and whatever the model stores back decides where the
        // cursor sits. This is the only field whose Done key submits the form, through the same
        // call pair as the forward button.
        EnterTextWithDashes(model.sortCode, R.string.bank_details_sort_code_place_holder, model.sortCodeError, true, {model.onOkClicked(fragment.requireActivity()); focusManager.clearFocus(true)}) { text ->
            model.onSortCodeChange(text)
        }

        // While loading is true, the submit button is replaced by the loading indicator, so the
        // form cannot be sent twice from this screen.
        val loading by model.loading.observeAsState(false)

        if (loading) {
            CommonComposable.Loading(modifier = Modifier.fillMaxSize())
        } else {
            // Passes the LiveData itself, so Ok observes canSubmit and recomposes on its own when
            // it changes.
            Ok(
                model.canSubmit,
                onClick = { model.onOkClicked(fragment.requireActivity()); focusManager.clearFocus(true) }
            )
        }
    }
}

/**
 * A card-styled single-line field for String LiveData. A null value before the first emission is
 * shown as an empty string. onTextChanged receives each edit, and the field displays only what
 * data holds afterwards.
 */
@Composable
private fun EnterText(
    fragment: EnterBankDetailsFragment,
    data: MutableLiveData<String>,
    placeHolder: Int,
    error: MutableLiveData<EnterBankDetailsViewModel.UIError>? = null,
    isDigits: Boolean = false,
    onDone: (() -> Unit)? = null,
    onTextChanged: (String) -> Unit,
) {
    val text by data.observeAsState()

    // observeAsState is called only when an error LiveData was given. Its State object is reused
    // across recompositions.
    val observedError = error?.observeAsState()
    // remember keeps whichever State was picked on the first composition. With no error source, a
    // constant non-error UIError is used, so isError stays false.
    val stateError = remember {
        observedError ?: mutableStateOf(EnterBankDetailsViewModel.UIError(false))
    }

    val backgroundColor = colorResource(id = R.color.card_background)
    val focusManager = LocalFocusManager.current

    ElevatedCard(
        Modifier
            .padding(bottom = 16.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Max),
        colors = CardDefaults.cardColors(containerColor = backgroundColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        // The observed value can be null before the LiveData emits. The `?.isError == true` checks
        // below treat null as no error.
        val errorState by stateError

        Box(Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max), contentAlignment = Alignment.Center) {
            TextField(
                value = text ?: "",
                onValueChange = onTextChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                isError = errorState?.isError == true,
                placeholder = {
                    Text(
                        modifier = Modifier.alpha(0.5f),
                        text = stringResource(id = placeHolder),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                },
                supportingText = if (errorState?.isError == true) {
                    {
                        // message is a string resource id. If it is null while isError is true,
                        // the supporting line is shown but empty.
                        Text(
                            text = errorState?.message?.let { stringResource(it) } ?: "",
                            color = colorResource(id = R.color.error),
                        )
                    }
                } else null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isDigits) KeyboardType.Number else KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    onDone?.invoke()
                    focusManager.clearFocus()
                }),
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
 * Same card field as EnterText, but bound to TextFieldValue LiveData and without a fragment
 * parameter. A null value falls back to an empty TextFieldValue, which has empty text and the
 * cursor at 0.
 */
@Composable
private fun EnterTextWithDashes(
    data: MutableLiveData<TextFieldValue>,
    placeHolder: Int,
    error: MutableLiveData<EnterBankDetailsViewModel.UIError>? = null,
    isDigits: Boolean = false,
    onDone: (() -> Unit)? = null,
    onTextChanged: (TextFieldValue) -> Unit,
) {
    val text by data.observeAsState()

    // Same error wiring as EnterText: the first State chosen is remembered, and with no error
    // source the field is never in error.
    val observedError = error?.observeAsState()
    val stateError = remember {
        observedError ?: mutableStateOf(EnterBankDetailsViewModel.UIError(false))
    }

    val backgroundColor = colorResource(id = R.color.card_background)
    val focusManager = LocalFocusManager.current

    ElevatedCard(
        Modifier
            .padding(bottom = 16.dp)
            .fillMaxWidth()
            .height(IntrinsicSize.Max),
        colors = CardDefaults.cardColors(containerColor = backgroundColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
    ) {
        val errorState by stateError

        Box(Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max), contentAlignment = Alignment.Center) {
            // Indicator lines are transparent in every state, including error, so an error shows
            // through the supporting text rather than an underline.
            TextField(
                value = text ?: TextFieldValue(),
                onValueChange = onTextChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Max),
                isError = errorState?.isError == true,
                placeholder = {
                    Text(
                        modifier = Modifier.alpha(0.5f),
                        text = stringResource(id = placeHolder),
                        style = MaterialTheme.typography.bodyLarge,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface
                    )
                },
                supportingText = if (errorState?.isError == true) {
                    {
                        // An error with a null message id shows an empty supporting line.
                        Text(
                            text = errorState?.message?.let { stringResource(it) } ?: "",
                            color = colorResource(id = R.color.error),
                        )
                    }
                } else null,
                keyboardOptions = KeyboardOptions(
                    keyboardType = if (isDigits) KeyboardType.Number else KeyboardType.Text,
                    imeAction = ImeAction.Done
                ),
                keyboardActions = KeyboardActions(onDone = {
                    onDone?.invoke()
                    focusManager.clearFocus()
                }),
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
 * Shows a round forward button at the bottom-end of a full-width box. It stays clickable at all
 * times, but it acts only when the observed flag is true.
 */
@Composable
private fun Ok(
    enabled: MutableLiveData<Boolean>, modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Null before the LiveData emits, which the checks below treat the same as false.
    val buttonEnabled by enabled.observeAsState()

    Box(
        modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .padding(vertical = 8.dp), contentAlignment = Alignment.BottomEnd
    ) {
        FloatingActionButton(
            onClick = { if (buttonEnabled == true) onClick() },
            shape = CircleShape,
            modifier = Modifier
                .alpha(if (buttonEnabled == true) 1f else 0.3f)
                .padding(bottom = 8.dp),
            containerColor = colorResource(id = R.color.darkText),
            contentColor = colorResource(id = R.color.card_background)
        ) {
            // The content description is the name string of another icon, not a string resource.
            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                Icons.Filled.KeyboardArrowRight.name)
        }
    }
}

/**
 * Draws a row with a full-colour tick icon at the start, a greyscale copy of the same icon at the
 * end, and a 1.dp divider between them. The divider uses weight 1f, so it fills all the width the
 * two icons leave.
 */
@Composable
private fun ProgressRow(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Both images are shifted down by 4.dp, so they stay level with each other against the
        // vertically centred divider.
        Image(
            modifier = Modifier.offset(y = 4.dp),
            painter = painterResource(id = R.drawable.circle_with_tick),
            contentDescription = null,
            alignment = Alignment.Center,
        )

        Divider(
            modifier = Modifier.weight(1f),
            thickness = 1.dp,
            color = colorResource(id = R.color.blue_grey)
        )

        // Greyscale version of the tick icon
        val matrix = ColorMatrix(
            floatArrayOf(
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0.33f, 0.33f, 0.33f, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
        )

        // Same drawable and offset as the first image, so the only difference is the colour
        // filter.
        Image(
            painter = painterResource(id = R.drawable.circle_with_tick),
            contentDescription = null,
            modifier = Modifier.offset(y = 4.dp),
            colorFilter = ColorFilter.colorMatrix(matrix),
            alignment = Alignment.Center,
        )
    }
}
