/*
 * Renders the InstaPay terms-and-conditions screen in Compose, as extension functions on
 * InstaPayTermsAndConditionsFragment so click handlers can call requireActivity() and
 * requireContext(). The public entry point hosts Content inside CommonComposable.SetUp. Content
 * observes the view model's LiveData for snackbar height, terms text, checkbox state and loading.
 * It lays out a header, a progress row, the terms, a checkbox and an action button in one
 * scrolling column. User input goes back to the view model only through calls for back, close,
 * checkbox change and ok; ActionButton observes the canSubmit and revlotSelected LiveData itself.
 */
package com.ralvirex.driverapp.fragment.profile.instapay

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import com.ralvirex.driverapp.R
import com.ralvirex.driverapp.fragment.CommonComposable
import com.ralvirex.driverapp.viewmodel.instapay.InstaPayTermsAndConditionViewModel

/**
 * Entry point for the fragment's UI. When no model is passed, a view model is created over an
 * empty SavedStateHandle.
 */
@Composable
fun InstaPayTermsAndConditionsFragment.InstaPayTermsAndConditionsComposable(
    model: InstaPayTermsAndConditionViewModel = InstaPayTermsAndConditionViewModel(
        savedStateHandle = SavedStateHandle()
    )
) {
    CommonComposable.SetUp {
        Content(model)
    }
}

@Composable
private fun InstaPayTermsAndConditionsFragment.Content(
    model: InstaPayTermsAndConditionViewModel = InstaPayTermsAndConditionViewModel(
        savedStateHandle = SavedStateHandle()
    )
) {
    // Initial values let the first frame render before any LiveData emits: snackbar height 0, box
    // unchecked, not loading. termsAndConditions has no initial value, so it stays null until the
    // model posts text.
    val snackBarHeight by model.snackBarHeight.observeAsState(initial = 0f)
    val termsAndConditions by model.termsAndConditions.observeAsState()
    val isTermsChecked by model.checked.observeAsState(false)
    val isLoading by model.loading.observeAsState(false)

    // The bottom padding follows the snackbar height so the content stays above it. The float is
    // read directly as dp: for example, 48f gives 48.dp + 8.dp = 56.dp of bottom padding.
    val contentModifier = Modifier
        .padding(
            start = 32.dp,
            top = 8.dp,
            end = 32.dp,
            bottom = snackBarHeight
                .dp
                .plus(8.dp)
        )
        .fillMaxSize()
        .verticalScroll(rememberScrollState())

    Column(
        modifier = contentModifier,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Back and close each hand the current activity to the model, so the model decides how
            // to leave the screen.
            CommonComposable.BackButton(
                onClick = {
                    model.onBackClicked(activity = requireActivity())
                }
            )

            // Besides notifying the model, close sets the activity window's status bar colour to
            // the transparent colour resource.
            CommonComposable.CloseButton(
                onClick = {
                    model.onCloseClicked(activity = requireActivity())
                    requireActivity()
                        .window
                        .statusBarColor = ContextCompat.getColor(
                            requireContext(), R.color.transparent
                        )
                }
            )
        }

        Text(
            stringResource(R.string.insta_pay_terms_title),
            modifier = Modifier.padding(vertical = 16.dp),
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleLarge.copy(
                fontSize = 36.sp,
            ),
        )

        Text(
            stringResource(R.string.insta_pay_terms_desc),
            modifier = Modifier.padding(end = 16.dp),
            style = MaterialTheme.typography.bodyMedium.copy(
                color = colorResource(id = R.color.blue_grey),
            ),
        )

        // Step indicator with two tick icons joined by a line, drawn by ProgressRow below.
        ProgressRow()

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
        ) {
            // The terms area stays empty until the model supplies non-null text.
            termsAndConditions?.let {
                ScrollingText(text = it)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checked state comes only from the model's checked LiveData. A tap passes the new
            // value to onTermsChecked, and the box redraws only once the model updates checked.
            Checkbox(
                checked = isTermsChecked,
                onCheckedChange = model::onTermsChecked,
                colors = CheckboxDefaults.colors(
                    checkmarkColor = MaterialTheme.colorScheme.background,
                )
            )

            Text(
                stringResource(R.string.insta_pay_terms_check),
                style = MaterialTheme.typography.bodyMedium.copy(
                    color = colorResource(id = R.color.blue_grey),
                ),
            )
        }

        // While loading, the spinner takes the button's place, so the action button cannot be
        // pressed until loading ends.
        if (isLoading) {
            CommonComposable.Loading(
                Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            )
        } else {
            // The LiveData objects themselves are passed rather than their current values, so
            // ActionButton observes them and recomposes on its own when they change.
            ActionButton(
                isRevolt = model.revlotSelected,
                enabled = model.canSubmit,
            ) {
                model.onOkClicked(activity = requireActivity())
            }
        }
    }
}

/**
 * Two identical tick icons, each shifted down 4.dp, with a 1.dp divider between them that takes
 * the remaining width. Only the second icon is drawn through the colour matrix.
 */
@Composable
private fun InstaPayTermsAndConditionsFragment.ProgressRow(
    modifier: Modifier = Modifier
) {
    val rowModifier = modifier.fillMaxWidth()

    // Greyscale matrix for the second (not yet reached) step icon
    val colorMatrix = ColorMatrix(
        floatArrayOf(
            0.33f, 0.33f, 0.33f, 0f, 0f,
            0.33f, 0.33f, 0.33f, 0f, 0f,
            0.33f, 0.33f, 0.33f, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
    )

    Row(
        modifier = rowModifier,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(R.drawable.circle_with_tick),
            contentDescription = null,
            modifier = Modifier.offset(
                y = 4.dp
            ),
            alignment = Alignment.Center,
        )

        Divider(
            modifier = Modifier
                .weight(1f),
            thickness = 1.dp,
            color = colorResource(R.color.blue_grey),
        )

        Image(
            painter = painterResource(R.drawable.circle_with_tick),
            contentDescription = null,
            modifier = Modifier.offset(
                y = 4.dp
            ),
            alignment = Alignment.Center,
            colorFilter = ColorFilter.colorMatrix(
                colorMatrix = colorMatrix,
            ),
        )
    }
}

/**
 * The text gets its own scroll state, separate from the outer column's, so long terms scroll
 * inside their box.
 */
@Composable
private fun InstaPayTermsAndConditionsFragment.ScrollingText(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .wrapContentHeight()
            .verticalScroll(
                state = rememberScrollState(),
            )
    )
}

/**
 * A Card acts as the button. Its onClick fires only while the enabled LiveData is true. Both
 * LiveData values default to false, so the button starts disabled with the continue label.
 */
@Composable
private fun InstaPayTermsAndConditionsFragment.ActionButton(
    isRevolt: MutableLiveData<Boolean>,
    enabled: MutableLiveData<Boolean>,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val isEnabled by enabled.observeAsState(false)
    val revolt by isRevolt.observeAsState(false)

    val actionButtonModifier = modifier
        .fillMaxWidth()
        .wrapContentHeight()
        .padding(vertical = 8.dp)

    Card(
        onClick = onClick,
        modifier = actionButtonModifier,
        enabled = isEnabled,
        colors = CardDefaults.cardColors(
            containerColor = colorResource(id = R.color.darkText)
        )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .wrapContentHeight()
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // The label switches on the revolt flag: true shows insta_pay_link_button_top, and
            // false shows the stepper's continue string.
            Text(
                stringResource(
                    id =
                    if (revolt)
                        R.string.insta_pay_link_button_top
                    else
                        R.string.vertical_form_stepper_form_continue
                ),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = colorResource(id = R.color.job_offer_marker_text)
                ),
            )
        }
    }
}
