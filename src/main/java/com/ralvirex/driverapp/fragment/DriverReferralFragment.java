package com.ralvirex.driverapp.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.data.DriverReferral;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.verticalstepperform.VerticalStepperFormLayout;
import com.ralvirex.driverapp.view.verticalstepperform.interfaces.VerticalStepperForm;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Four-step referral form (name, email, phone, licensing authority) that sends the referral
 * through WebAPIConnection and shows a success screen once the server accepts it.
 */
public class DriverReferralFragment extends BaseFragment implements WebAPIConnection.CommandListener, VerticalStepperForm, OnBackPressedListener {
    private VerticalStepperFormLayout verticalStepperForm;
    private View rootView;
    private static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
    /**
     * An optional leading "+" then 10 to 13 digits and nothing else, so "+441234567890" (12
     * digits) passes while "01234 567890" fails on the space.
     */
    private static final Pattern VALID_PHONE_NUMBER_REGEX = Pattern.compile("^[+]?[0-9]{10,13}$", Pattern.CASE_INSENSITIVE);

    /**
     * Kept as a field so the "refer again" button can run init() again and restart the form.
     */
    private VerticalStepperFormLayout.Builder builder;

    //PrivateConstants
    private static final String UUID_DRIVER_REFERRAL_KEY = "UUID_DRIVER_REFERRAL_KEY";
    private static final String NAME_KEY = "NAME_KEY";
    private static final String EMAIL_KEY = "EMAIL_KEY";
    private static final String PHONE_KEY = "PHONE_KEY";
    private static final String LICENSE_KEY = "LICENSE_KEY";

    //PrivateVariables
    private LinearLayout successScreen;
    /**
     * Non-null only while a referral request is pending; onResume, onPause and sendData use it to
     * start and stop the loading indicator.
     */
    private UUID uuidDriverReferral;
    private String nameText;
    private String emailText;
    private String phoneText;
    private String licenseText;
    private EditText name;
    private EditText email;
    private EditText phone;
    private EditText license;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflate layout
        rootView = inflater.inflate(R.layout.fragment_driver_referral, container, false);

        // Check if it's a resumed instance (screen rotation, etc) or new instance
        if (savedInstanceState != null) {
            // Restore the saved state
            uuidDriverReferral = (java.util.UUID) savedInstanceState.getSerializable(UUID_DRIVER_REFERRAL_KEY);
            // The restored texts are only copied into the inputs when each step view is created.
            nameText = savedInstanceState.getString(NAME_KEY);
            emailText = savedInstanceState.getString(EMAIL_KEY);
            phoneText = savedInstanceState.getString(PHONE_KEY);
            licenseText = savedInstanceState.getString(LICENSE_KEY);
        } else {
            // It's a new instance
            uuidDriverReferral = null;
            // Empty rather than null, because each step passes these values straight to setText.
            nameText = "";
            emailText = "";
            phoneText = "";
            licenseText = "";
        }

        // Load steps titles
        final String[] stepsTitles = getResources().getStringArray(R.array.ref_steps);

        // Load accent color
        final int color = ContextCompat.getColor(getContext(), R.color.accent);
        
        // Load the views
        verticalStepperForm = rootView.findViewById(R.id.vertical_stepper_form);
        successScreen = rootView.findViewById(R.id.success_screen);

        // Clears all four inputs, restarts the form and fades out the success screen so another
        // referral can be entered.
        Button referAgain = rootView.findViewById(R.id.refer_again);
        referAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clean the texts
                nameText = "";
                emailText = "";
                phoneText = "";
                licenseText = "";
                // Update views
                name.setText(nameText);
                email.setText(emailText);
                phone.setText(phoneText);
                license.setText(licenseText);
                // Restart Form
                builder.init();
                // Hide success screen
                exit(successScreen, 250);
            }
        });

        // Initialize
        builder = VerticalStepperFormLayout.Builder.newInstance(verticalStepperForm, stepsTitles, this, this)
                .showVerticalLineWhenStepsAreCollapsed(true)
                .primaryColor(color)
                .displayBottomNavigation(false);
        // Builds the form, which asks this fragment for each step's view through
        // createStepContentView.
        builder.init();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).addFragmentBackListener(NavigationViewModel.FragmentDetail.DRIVER_REFERRAL_DETAIL, this);
        // Paired with remove() in onPause, so doAfter is only registered while the fragment is
        // resumed.
        WebAPIConnection.attach(this);

        // A request may still be pending after a pause or a restored state, so the loading
        // indicator is shown again.
        if (uuidDriverReferral != null) {
            getBaseActivity().startLoading(uuidDriverReferral);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MainActivity) getActivity()).removeFragmentBackListener(NavigationViewModel.FragmentDetail.DRIVER_REFERRAL_DETAIL);
        WebAPIConnection.remove(this);

        if (uuidDriverReferral != null) {
            // Stop UUID
            getBaseActivity().stopLoading(uuidDriverReferral);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(UUID_DRIVER_REFERRAL_KEY, uuidDriverReferral);
        // Reads the inputs rather than nameText etc., because those fields only hold the values
        // applied when the steps were built.
        outState.putString(NAME_KEY, name.getText().toString());
        outState.putString(EMAIL_KEY, email.getText().toString());
        outState.putString(PHONE_KEY, phone.getText().toString());
        outState.putString(LICENSE_KEY, license.getText().toString());
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject response) {
        // Only the response to this fragment's own pending request is handled; true means it was
        // consumed here.
        if (UtilMethods.isMessage(uuidDriverReferral, response)) {
            // Stop UUID
            getBaseActivity().stopLoading(uuidDriverReferral);
            // Cleared before branching so a finished request is not stopped again in onPause; a
            // retry replaces it with the new request's UUID.
            uuidDriverReferral = null;

            // On failure the form is put back into an editable state so the user can change the
            // data and send again.
            if (response.isSuccess()) {
                // All successful
                enter(successScreen, 250);

            } else if (response.isRetry()) {
                // Retry dialog
                uuidDriverReferral = getBaseActivity().retryDialog(response);
                getBaseActivity().startLoading(uuidDriverReferral);
            } else {
                // Failed
                verticalStepperForm.undoPrepareSendingAndSend();
            }

            return true;
        }
        return false;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public View createStepContentView(int stepNumber) {
        View view = null;
        // All four inputs must exist before any step is built, because each step links to the next
        // input's id for focus.
        createBaseViews();

        // Step numbers follow the order of R.array.ref_steps; any other number yields a null view.
        switch (stepNumber) {
            case 0:
                view = createNameStep();
                break;
            case 1:
                view = createEmailStep();
                break;
            case 2:
                view = createPhoneNumberStep();
                break;
            case 3:
                view = createLicensingAuthorityStep();
                break;
        }
        return view;
    }

    /**
     * Creates the input fields for the steps
     */
    private void createBaseViews() {
        // The four inputs are always created together, so checking name alone is enough.
        if (name == null) {
            name = new EditText(getActivity());
            email = new EditText(getActivity());
            phone = new EditText(getActivity());
            license = new EditText(getActivity());
        }
    }

    /**
     * In this step a TextField is shown, and the user is asked to put his name. It uses the
     * single line input and validation based on name length.
     *
     * @return The view to show
     */
    private View createNameStep() {
        name.setNextFocusForwardId(email.getId());
        name.setText(nameText);
        name.setSingleLine(true);
        // Input validation
        name.setHint(R.string.ref_name_hint);
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        name.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Validation runs on every text change, so the step's completed state follows the text as
        // it is typed.
        name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkName();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        // Any editor action moves to the next step; returning false lets the default handling run
        // as well.
        name.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                verticalStepperForm.goToNextStep();
                return false;
            }
        });

        return name;
    }

    /**
     * In this step a TextField is shown, and the user is asked to put his email. It uses the
     * single line input and validation based on email pattern.
     *
     * @return The view to show
     */
    private View createEmailStep() {
        email.setNextFocusForwardId(phone.getId());
        email.setText(emailText);
        email.setSingleLine(true);
        // Input validation
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        email.setHint(R.string.ref_email_hint);
        email.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkEmail();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                verticalStepperForm.goToNextStep();
                return false;
            }
        });

        return email;
    }

    /**
     * In this step a TextField is shown, and the user is asked to put his phone number. It uses the
     * single line input and validation based on phone number regex.
     *
     * @return The view to show
     */
    private View createPhoneNumberStep() {
        phone.setNextFocusForwardId(license.getId());
        phone.setText(phoneText);
        phone.setSingleLine(true);
        // Input validation
        phone.setHint(R.string.ref_phone_hint);
        phone.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
        phone.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        phone.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkPhoneNumber();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        phone.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                verticalStepperForm.goToNextStep();
                return false;
            }
        });

        return phone;
    }

    /**
     * In this step a TextField is shown, and the user is asked to put his Licensing Authority.
     * It uses the single line input and validation based on length.
     *
     * @return The view to show
     */
    private View createLicensingAuthorityStep() {
        license.setText(licenseText);
        license.setSingleLine(true);
        // Input validation
        license.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // DONE on the last field, because there is no later input to move focus to.
        license.setImeOptions(EditorInfo.IME_ACTION_DONE);
        license.setHint(R.string.ref_license_hint);
        license.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                checkLicensingAuthority();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        license.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                verticalStepperForm.goToNextStep();
                return false;
            }
        });

        return license;
    }

    /**
     * Revalidates when a step opens, so text restored or typed earlier sets the step's state
     * without a new edit.
     */
    @Override
    public void onStepOpening(int stepNumber) {
        switch (stepNumber) {
            case 0:
                checkName();
                break;
            case 1:
                checkEmail();
                break;
            case 2:
                checkPhoneNumber();
                break;
            case 3:
                checkLicensingAuthority();
                break;
        }
    }

    /**
     * Verifies that the input is valid, then it sets the active step status as completed or uncompleted
     */
    private void checkName() {
        // Inclusive bounds on the raw character count, so "Al" fails and "Ali" passes.
        if (name.length() >= 3 && name.length() <= 40) {
            verticalStepperForm.setActiveStepAsCompleted(name.getText());
        } else {
            String error = getString(R.string.ref_name_warning);
            verticalStepperForm.setActiveStepAsUncompleted(error);
        }
    }

    /**
     * Verifies that the input is valid, then it sets the active step status as completed or uncompleted
     */
    private void checkEmail() {
        // Email is optional, so an empty field still completes the step.
        if (email.length() == 0) {
            // Email is optional so it can be empty
            verticalStepperForm.setActiveStepAsCompleted(email.getText());
        } else if (VALID_EMAIL_ADDRESS_REGEX.matcher(email.getText()).find()) {
            // If it's not empty then it has to be a valid email address
            verticalStepperForm.setActiveStepAsCompleted(email.getText());
        } else {
            // Show error msg
            String error = getString(R.string.ref_email_warning);
            verticalStepperForm.setActiveStepAsUncompleted(error);
        }
    }

    /**
     * Verifies that the input is valid, then it sets the active step status as completed or uncompleted
     */
    private void checkPhoneNumber() {
        // The pattern is anchored with ^ and $, so find() only succeeds when the whole text is a
        // valid number.
        if (VALID_PHONE_NUMBER_REGEX.matcher(phone.getText()).find()) {
            verticalStepperForm.setActiveStepAsCompleted(phone.getText());
        } else {
            String error = getString(R.string.ref_phone_warning);
            verticalStepperForm.setActiveStepAsUncompleted(error);
        }
    }

    /**
     * Verifies that the input is valid, then it sets the active step status as completed or uncompleted
     */
    private void checkLicensingAuthority() {
        // Any non-empty value is accepted for the licensing authority.
        if (license.length() == 0) {
            String error = getString(R.string.ref_license_warning);
            verticalStepperForm.setActiveStepAsUncompleted(error);
        } else {
            verticalStepperForm.setActiveStepAsCompleted(license.getText());
        }
    }

    /**
     * Sends the referral entered in the form to the server
     */
    @Override
    public void sendData() {
        // Called by the stepper form to submit; the referring driver's company, name and call sign
        // come from the current configuration.
        DriverReferral driverReferral = new DriverReferral();
        driverReferral.setRecruitName(name.getText().toString());
        driverReferral.setRecruitEmailAddress(email.getText().toString());
        driverReferral.setRecruitMobileNumber(phone.getText().toString());
        driverReferral.setRecruitLicensingAuthority(license.getText().toString());
        driverReferral.setReferralCompanyID(ApiConfiguration.getDriverSettings().getCompanyId());
        driverReferral.setReferralName(Configuration.driverDetails.getName());
        driverReferral.setReferralDriverNumber(Configuration.driverDetails.getCallSign());

        // Stop UUID
        getBaseActivity().stopLoading(uuidDriverReferral);

        // The previous indicator is stopped first so only the newly sent request keeps one
        // running.
        uuidDriverReferral = WebAPIConnection.sendDriverReferral(driverReferral);
        getBaseActivity().startLoading(uuidDriverReferral);
    }

    /**
     * Performs an enter animation
     *
     * @param view     Component that will be transformed.
     * @param duration Duration of the animation.
     */
    private void enter(final View view, int duration) {
        // Grows from 20% to full size around the view's centre while fading in; the view is made
        // visible as the animation starts.
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                0.2f, 1f, 0.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        animationSet.setInterpolator(new DecelerateInterpolator());
        animationSet.setDuration(duration);
        animationSet.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });
        view.startAnimation(animationSet);
    }

    /**
     * Performs an exit animation
     *
     * @param view     Component that will be transformed.
     * @param duration Duration of the animation.
     */
    private void exit(final View view, int duration) {
        // Fades out and leaves the view INVISIBLE at the end, so it keeps its place in the layout.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.INVISIBLE);
            }
        });
        view.startAnimation(alphaAnimation);
    }

    /**
     * Returns true only when the press was consumed by moving back one step.
     */
    @Override
    public boolean onBackPressed() {
        // Check if it is in the success screen
        if (successScreen.getVisibility() == View.VISIBLE) {
            // Not handled here
            return false;
        } else if (verticalStepperForm.getActiveStepNumber() > 0) {
            // Else, if it is in the form, if it's not in the first step, go back
            // If it's in the first step, it is not handled here
            verticalStepperForm.goToPreviousStep();
            return true;
        } else {
            return false;
        }
    }
}
