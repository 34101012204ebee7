/*
 * Runs the startup screen's interface: a loading view with a scrolling disclaimer, activation-code
 * entry, username and password login, driver PIN entry, and a new-password flow with strength
 * scoring and a confirm step. SplashActivity calls the public show* methods as its startup stages
 * advance. Each of those methods hides the other containers, wires listeners for its own inputs,
 * moves the progress bar to the stage's ordinal and sets at most one mode flag. User actions go
 * back to the activity (sendActivationCode, sendDriverPin, updatePassword, continueStartMainApp,
 * promptLogin, promptActivation) or to LoginViewModel for login and biometric setup. Which inputs
 * are open, the confirm step, the score and the device id survive recreation through
 * onSaveInstanceState and the restore block in onCreateView.
 */
package com.ralvirex.driverapp.splashscreen;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.businesslogic.base.utils.ApiConfiguration;
import com.ralvirex.driverapp.businesslogic.parameters.configuration.BusinessLogicConfiguration;
import com.ralvirex.driverapp.splashscreen.SplashActivity.Stages;
import com.ralvirex.driverapp.util.Animations;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.AnimateHorizontalProgressBar;
import com.ralvirex.driverapp.view.floatingsearchview.util.adapter.TextWatcherAdapter;
import com.ralvirex.driverapp.view.pininput.CodeInput;
import com.ralvirex.driverapp.viewmodel.LoginViewModel;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mikepenz.iconics.view.IconicsTextView;
import com.nulabinc.zxcvbn.Strength;
import com.nulabinc.zxcvbn.Zxcvbn;

import java.util.ArrayList;
import java.util.List;

/**
 * Must be hosted by SplashActivity, because every handler casts getActivity() to it without a
 * check. Stage changes arrive through StageChangeListener.onChange and are passed on to the view
 * model.
 */
public class SplashScreenFragment extends Fragment implements SplashActivity.StageChangeListener {

    private TextView mText;
    private TextView deviceTextView;

    private CodeInput mDriverPin;
    private CodeInput mActivation;

    private View mDisclaimerCardContainer;

    private View mLoadingArea;

    private ImageView customLogo;

    private View passwordBtn;
    private View passwordConfirmBtn;
    private View backPasswordBtn;

    private View actContainer;
    private View pinContainer;
    private View loginContainer;
    private View passwordContainer;
    private View actAcceptBtn;
    private View pinAcceptBtn;

    private View disclaimerCard;

    private View loginBtn;

    private View useLoginBtn;
    private View useActBtn;
    private View skipLoginBtn;
    private View skipActivationBtn;

    private View activationCodeText;
    private View pinCodeText;

    private View mDisclaimerScroll;

    private TextView mDisclaimerText;
    private TextView mDisclaimerTitle;

    private View newPasswordLayout;
    private View confirmPasswordLayout;

    private TextView usernameLabel;
    private EditText usernameText;

    private TextView passwordLabel;
    private TextView newPasswordLabel;
    private TextView confirmPasswordLabel;

    private EditText passwordText;
    private EditText newPasswordText;
    private EditText confirmPasswordText;

    private TextView passwordSuggestion;

    private IconicsTextView confirmPasswordVisibility;

    private ProgressBar passwordProgress;

    private AnimateHorizontalProgressBar progressBar;

    /**
     * Device id last given to setMdtId. It is saved and restored with the instance state so it
     * survives recreation.
     */
    private String mdt;

    /**
     * Mode flags. Each show* method sets its own flag true and the others false, and
     * showFailedArea clears them all. Each method tests its own flag before running the container
     * enter and exit animations, so showing the same screen twice in a row does not replay them.
     */
    private boolean loading;
    private boolean pinning;
    private boolean activating;
    private boolean login;
    private boolean passwording;

    // Activation code text opened
    private boolean codeOpen = false;
    // Driver PIN code text opened
    private boolean pinOpen = false;
    // Username text opened
    private boolean usernameOpen = false;
    // Password text opened
    private boolean passwordOpen = false;
    // New password text opened
    private boolean newPasswordOpen = false;
    // Confirm password text opened
    private boolean confirmPasswordOpen = false;
    // Confirm password view
    private boolean confirm = false;

    /**
     * Scoped to this fragment. It is created in onCreateView before setupObservers runs, because
     * the observers read its LiveData.
     */
    private LoginViewModel viewModel;

    private String activationCode;

    /**
     * Last zxcvbn strength score, from 0 to 4, set by checkNewPasswordStrength. A score of 3 or
     * more unlocks the confirm step. Where the text is chosen, 3 shows the good-password text and
     * any other value the excellent text.
     */
    private int score = 0;

    /**
     * Stays true until the first showLoadingArea call, which slides the loading area in; later
     * calls only make it visible.
     */
    private boolean first = true;

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             ViewGroup container, final Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        // The context is handed over right after the view model is created, before any observer or
        // login call can reach it.
        viewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        viewModel.setContext(requireContext());

        actContainer = root.findViewById(R.id.act_container);

        activationCodeText = root.findViewById(R.id.activationCodeText);
        pinCodeText = root.findViewById(R.id.pinCodeText);

        pinContainer = root.findViewById(R.id.pin_container);

        loginContainer = root.findViewById(R.id.login_container);

        passwordContainer = root.findViewById(R.id.password_container);

        mText = root.findViewById(R.id.tvSplashScreenText);

        mDisclaimerText = root.findViewById(R.id.mDisclaimerText);
        mDisclaimerTitle = root.findViewById(R.id.mDisclaimerTitle);

        mDisclaimerScroll = root.findViewById(R.id.mDisclaimerScroll);

        disclaimerCard = root.findViewById(R.id.disclaimer_card);
        mDisclaimerCardContainer = root.findViewById(R.id.disclaimerCardContainer);

        usernameLabel = root.findViewById(R.id.usernameText);
        usernameText = root.findViewById(R.id.usernameInput);

        passwordLabel = root.findViewById(R.id.passwordText);
        passwordText = root.findViewById(R.id.passwordInput);

        loginBtn = root.findViewById(R.id.login_card);

        newPasswordLayout = root.findViewById(R.id.newPasswordLayout);

        newPasswordLabel = root.findViewById(R.id.newPasswordText);
        newPasswordText = root.findViewById(R.id.newPasswordInput);
        passwordProgress = root.findViewById(R.id.passwordProgress);

        confirmPasswordLayout = root.findViewById(R.id.confirmPasswordLayout);

        confirmPasswordLabel = root.findViewById(R.id.confirmPasswordText);
        confirmPasswordText = root.findViewById(R.id.confirmPasswordInput);
        confirmPasswordVisibility = root.findViewById(R.id.confirm_password_visibility);

        passwordBtn = root.findViewById(R.id.password_progress_button);

        passwordConfirmBtn = root.findViewById(R.id.password_confirm);

        backPasswordBtn = root.findViewById(R.id.back_password_card);

        passwordSuggestion = root.findViewById(R.id.new_password_suggestion);

        deviceTextView = root.findViewById(R.id.tvSplashScreenDeviceID);
        mLoadingArea = root.findViewById(R.id.mLoadingArea);
        mDriverPin = root.findViewById(R.id.etSplashScreenPinCodeInput);

        actAcceptBtn = root.findViewById(R.id.act_accept_btn);
        pinAcceptBtn = root.findViewById(R.id.pin_accept_btn);

        final View pasteCard = root.findViewById(R.id.paste_card);
        // Uses only the first clipboard item's text. A missing clip, an empty clip or empty text
        // shows a toast. Usable text opens the activation input straight away, with no animation,
        // and has every hyphen removed, so "AB-CD-EF" becomes "ABCDEF".
        pasteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence paste = clip.getItemAt(0).getText();

                    if (paste != null && !paste.toString().isEmpty()) {
                        activationCodeText.setVisibility(View.GONE);
                        actAcceptBtn.setVisibility(View.VISIBLE);
                        mActivation.setVisibility(View.VISIBLE);
                        mActivation.setCode(paste.toString().replace("-", ""));
                        mActivation.requestFocus();
                    } else {
                        Toast.makeText(getContext(), R.string.no_text_to_paste, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.no_text_to_paste, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // One handler serves all three eye icons. The clicked view's id chooses which password
        // field to toggle, and the icon text flips between the open and the slashed eye.
        final View.OnClickListener passwordOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText properEditText = null;
                IconicsTextView iconicsTextView = (IconicsTextView) v;
                switch (v.getId()) {
                    case R.id.new_password_visibility:
                        properEditText = newPasswordText;
                        break;
                    case R.id.confirm_password_visibility:
                        properEditText = confirmPasswordText;
                        break;
                    case R.id.password_visibility:
                        properEditText = passwordText;
                        break;
                }
                // The field counts as hidden only when its input type is exactly text plus
                // password variation. Any other type falls to the else branch and is switched back
                // to hidden.
                if (properEditText != null && properEditText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    iconicsTextView.setText("{faw-eye-slash}");
                    properEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    iconicsTextView.setText("{faw-eye}");
                    properEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
                // Moves the cursor to the end of the text after the input-type change, so typing
                // goes on at the end.
                properEditText.setSelection(properEditText.length());
            }
        };

        // The same listener instance goes on all three icons; its switch tells them apart by view
        // id.
        root.findViewById(R.id.password_visibility).setOnClickListener(passwordOnClick);
        root.findViewById(R.id.new_password_visibility).setOnClickListener(passwordOnClick);
        root.findViewById(R.id.confirm_password_visibility).setOnClickListener(passwordOnClick);

        useLoginBtn = root.findViewById(R.id.use_login_btn);
        // Asks the activity to switch to the login flow instead of activation.
        useLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SplashActivity) getActivity()).promptLogin();
            }
        });

        useActBtn = root.findViewById(R.id.use_act_btn);
        // Asks the activity to switch to the activation flow instead of login.
        useActBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SplashActivity) getActivity()).promptActivation();
            }
        });

        skipLoginBtn = root.findViewById(R.id.skip_login_btn);
        // The skip-login and skip-activation buttons both end the same way, with
        // continueStartMainApp(true).
        skipLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SplashActivity) getActivity()).continueStartMainApp(true);
            }
        });

        skipActivationBtn = root.findViewById(R.id.skip_activation_btn);
        skipActivationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SplashActivity) getActivity()).continueStartMainApp(true);
            }
        });

        mActivation = root.findViewById(R.id.etSplashScreenActivationCodeInput);
        // After recreation, restores the code inputs' own state bundles and every open flag, the
        // confirm step, the score and the device id. The keys must match those written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            mActivation.setState(savedInstanceState.getBundle("Activation_pin"));
            mDriverPin.setState(savedInstanceState.getBundle("Driver_pin"));
            activationCode = savedInstanceState.getString("activationCode");
            codeOpen = savedInstanceState.getBoolean("codeOpen");
            pinOpen = savedInstanceState.getBoolean("pinOpen");
            usernameOpen = savedInstanceState.getBoolean("usernameOpen");
            passwordOpen = savedInstanceState.getBoolean("passwordOpen");
            newPasswordOpen = savedInstanceState.getBoolean("newPasswordOpen");
            confirmPasswordOpen = savedInstanceState.getBoolean("confirmPasswordOpen");
            confirm = savedInstanceState.getBoolean("confirm");
            score = savedInstanceState.getInt("score");
            mdt = savedInstanceState.getString("mdt");
        } else {
            // On a fresh start only, pre-fills the username with the stored email login, so
            // showLoginArea will show the field instead of its label.
            usernameText.setText(SettingsController.getEmailLogin());
        }

        progressBar = root.findViewById(R.id.animate_progress_bar);
        // The bar's maximum is the number of stages, and each show* method sets the current
        // stage's ordinal. For example, the third stage constant gives progress 2.
        progressBar.setMax(Stages.values().length);
        progressBar.setProgress(0);

        customLogo = root.findViewById(R.id.custom_logo);
        // Shows the custom logo if one is stored; otherwise the logo view is left invisible.
        updateLogo();

        setupObservers();

        return root;
    }

    private void setupObservers() {
        // Each emission asks whether to turn on biometric login. No and dismissing the dialog both
        // count as a decline. Yes passes the username and password currently typed in the fields
        // to the view model.
        viewModel.getShowUseBiometricLogin().observe(this, unit -> {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity());
            alertDialog.setMessage(R.string.biometrics_summary);
            alertDialog.setTitle(R.string.biometrics_title);
            alertDialog.setNegativeButton(R.string.no, (dialog, id) -> {
                viewModel.onDeclineBiometricLogin();
                dialog.dismiss();
            });
            alertDialog.setPositiveButton(R.string.yes, (dialog, id) -> {
                viewModel.onAcceptBiometricLogin(usernameText.getText().toString(), passwordText.getText().toString());
                dialog.dismiss();
            });
            alertDialog.setOnCancelListener(dialog -> {
                viewModel.onDeclineBiometricLogin();
                dialog.dismiss();
            });
            alertDialog.show();
        });

        // Once biometric setup finishes, the activity moves on to the status-check stage.
        viewModel.getBiometricLoginSetupComplete().observe(this, u -> ((SplashActivity) getActivity()).setStage(Stages.CheckStatusStage));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreateView; renaming one on only one side loses
        // that value on recreation.
        super.onSaveInstanceState(outState);
        outState.putBundle("Driver_pin", mDriverPin.getState());
        outState.putBundle("Activation_pin", mActivation.getState());
        outState.putString("activationCode", activationCode);
        outState.putBoolean("codeOpen", codeOpen);
        outState.putBoolean("pinOpen", pinOpen);
        outState.putBoolean("usernameOpen", usernameOpen);
        outState.putBoolean("passwordOpen", passwordOpen);
        outState.putBoolean("newPasswordOpen", newPasswordOpen);
        outState.putBoolean("confirmPasswordOpen", confirmPasswordOpen);
        outState.putBoolean("confirm", confirm);
        outState.putInt("score", score);
        outState.putString("mdt", mdt);
    }

    /**
     * Depends on onCreateView having run, since it writes straight into deviceTextView. The id is
     * also kept in mdt for saved state.
     */
    public void setMdtId(String mdtId) {
        mdt = mdtId;
        deviceTextView.setText(mdtId);
    }

    /**
     * Submits only when the entered code is exactly 17 characters long: the keyboard is hidden,
     * the code goes to the activity, and true is returned. Any other length shows a toast and
     * returns false, which the editor listener uses to keep the action consumed.
     */
    private boolean activationPressed() {
        String activationCode = mActivation.getCode();
        if (activationCode.length() == 17) {
            Animations.hideSoftKeyboard(mActivation);
            ((SplashActivity) getActivity()).sendActivationCode(activationCode, false);
            return true;
        } else {
            Toast.makeText(getContext(), R.string.act_code_too_short, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The PIN must match Configuration.pinLength. It is then parsed with Integer.valueOf, so
     * leading zeros are dropped: "0123" is sent as 123. Non-digit input throws
     * NumberFormatException, which is reported to Crashlytics and returns false without a toast.
     */
    private boolean driverPinPressed() {
        try {
            String pin = mDriverPin.getCode();
            if (pin.length() == Configuration.pinLength) {
                Animations.hideSoftKeyboard(mDriverPin);
                ((SplashActivity) getActivity()).sendDriverPin(Integer.valueOf(pin));
                return true;
            } else {
                Toast.makeText(getContext(),R.string.pin_code_too_short,Toast.LENGTH_SHORT).show();
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    /**
     * Hides the keyboard for both fields and returns whatever the view model's login handler
     * returns. The password editor uses that result to decide whether to consume the Go action.
     */
    private boolean loginPressed() {
        String username = usernameText.getText().toString();
        String password = passwordText.getText().toString();

        Animations.hideSoftKeyboard(usernameText);
        Animations.hideSoftKeyboard(passwordText);

        return viewModel.onLoginPressed(username, password);
    }

    /**
     * Sends the password only when both fields are non-empty and equal according to
     * UtilMethods.equals. In that case the confirm field's text goes to the activity. It returns
     * false otherwise, so the caller can leave the action consumed.
     */
    private boolean passwordPressed() {
        try {
            String newPassword = newPasswordText.getText().toString();
            String confirmPassword = confirmPasswordText.getText().toString();
            if (newPassword.length() > 0 && confirmPassword.length() > 0 && UtilMethods.equals(newPassword, confirmPassword)) {
                Animations.hideSoftKeyboard(confirmPasswordText);
                ((SplashActivity) getActivity()).updatePassword(confirmPassword);
                return true;
            }
        } catch (NumberFormatException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

    /**
     * Formats the string resource with the given arguments, for example a count, and then shows
     * the loading view with the disclaimer card.
     */
    public void showLoadingArea(Stages stage, int text, Object... formatArguments) {
        mText.setText(getString(text, formatArguments));

        showLoadingArea(stage, true);
    }

    /**
     * Switches to the loading view: starts the activity's loading state, sets the disclaimer
     * card's visibility, hides all four entry containers and shows the logo and the message. It
     * detaches the entry editors' action listeners so a stale Done or Go key cannot submit while
     * loading.
     */
    private void showLoadingArea(Stages stage, boolean showDisclaimer) {
        ((SplashActivity) getActivity()).startLoading();

        disclaimerCard.setVisibility(showDisclaimer ? View.VISIBLE : View.GONE);

        pinContainer.setVisibility(View.GONE);
        actContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        customLogo.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);
        mActivation.setOnEditorActionListener(null);
        mDriverPin.setOnEditorActionListener(null);
        newPasswordText.setOnEditorActionListener(null);
        confirmPasswordText.setOnEditorActionListener(null);

        if (first){
            // Only the first display slides the loading area in; after that it is just made
            // visible.
            Animations.enter(mLoadingArea, 0, 250, 200.0f, null);
        } else {
            mLoadingArea.setVisibility(View.VISIBLE);
        }

        if (!loading) {
            if (actContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(actContainer, 0, 500, 200.0f, null);
            }
            if (pinContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(pinContainer, 0, 500, 200.0f, null);
            }
            if (loginContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(loginContainer, 0, 500, 200.0f, null);
            }
            if (passwordContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(passwordContainer, 0, 500, 200.0f, null);
            }
            if (showDisclaimer && disclaimerCard.getVisibility() == View.GONE) {
                Animations.enter(disclaimerCard, 0, 500, 200.0f, null);
            }
        }

        // Moves the bar to this stage's position, animated.
        progressBar.setProgressWithAnim(stage.ordinal());

        // Clears first so later displays skip the slide-in, and marks the fragment as being in
        // loading mode.
        first = false;
        loading = true;
        pinning = false;
        activating = false;
        login = false;
        passwording = false;
    }

    /**
     * Same as the formatted variant, but takes a plain string resource and no arguments.
     */
    public void showLoadingArea(int text, Stages stage) {
        mText.setText(text);
        showLoadingArea(stage, true);
    }

    /**
     * Loading view without the disclaimer card, for stages that show only a message.
     */
    public void showNoDisclaimerArea(int text, Stages stage) {
        mText.setText(text);
        showLoadingArea(stage, false);
    }

    /**
     * Does nothing when the text is unchanged, so the same disclaimer set repeatedly does not add
     * listeners or restart the scroll animation.
     */
    public void setDisclaimerText(String text) {
        if (mDisclaimerText.getText() == null || !mDisclaimerText.getText().toString().equals(text)) {
            mDisclaimerCardContainer.setVisibility(View.VISIBLE);
            mDisclaimerText.setText(text);

            // Ensure the title is at the front
            mDisclaimerTitle.bringToFront();

            // Line metrics exist only after layout. The listener waits for a layout pass with a
            // Layout present, then removes itself so the animation is set up only once.
            mDisclaimerText.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout(){
                            Layout layout = mDisclaimerText.getLayout();
                            if (layout != null){
                                mDisclaimerText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                                int scrollY = mDisclaimerText.getScrollY();
                                int height = mDisclaimerText.getHeight();

                                // Finds the text line that lies at the bottom edge of the visible
                                // text region, scrollY plus height.
                                int line = layout.getLineForVertical(scrollY + height);

                                // When that line's bottom is below the scroll container's height,
                                // the text is translated up by the difference and back again, 4
                                // seconds each way, repeating forever. For example, a container
                                // 300 px high with a line bottom at 500 px moves the text between
                                // 0 and -200 px.
                                if (mDisclaimerScroll.getHeight() < layout.getLineBottom(line)) {
                                    // start scrolling animation
                                    TranslateAnimation animation = new TranslateAnimation(0, 0, 0,
                                            mDisclaimerScroll.getHeight() -
                                                    layout.getLineBottom(line));
                                    animation.setDuration(4000);
                                    animation.setInterpolator(new AccelerateDecelerateInterpolator());
                                    animation.setRepeatCount(TranslateAnimation.INFINITE);
                                    animation.setRepeatMode(TranslateAnimation.REVERSE);
                                    mDisclaimerText.startAnimation(animation);
                                }
                            }
                        }
                    }
            );
        }
    }

    /**
     * Shows the error text from a resource and reports a StartUpException carrying that text to
     * Crashlytics.
     */
    public void showFailedArea(int message) {
        showFailedArea();
        mText.setText(message);
        FirebaseCrashlytics.getInstance().recordException(new StartUpException(getString(message)));
    }

    /**
     * Same as the resource variant, but with text that is already resolved.
     */
    public void showFailedArea(String message) {
        showFailedArea();
        mText.setText(message);
        FirebaseCrashlytics.getInstance().recordException(new StartUpException(message));
    }

    /**
     * Error view: stops the activity's loading state, hides the disclaimer and every entry
     * container, detaches the editor actions and clears all mode flags. The next show* call
     * therefore always runs its container animations.
     */
    private void showFailedArea() {
        ((SplashActivity) getActivity()).stopLoading();

        disclaimerCard.setVisibility(View.GONE);

        pinContainer.setVisibility(View.GONE);
        actContainer.setVisibility(View.GONE);
        customLogo.setVisibility(View.VISIBLE);
        loginContainer.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        mLoadingArea.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);
        mActivation.setOnEditorActionListener(null);
        mDriverPin.setOnEditorActionListener(null);
        newPasswordText.setOnEditorActionListener(null);
        confirmPasswordText.setOnEditorActionListener(null);

        // The progress bar is hidden here, and none of the show* methods shown sets it visible
        // again.
        progressBar.setVisibility(View.INVISIBLE);

        loading = false;
        pinning = false;
        activating = false;
        login = false;
        passwording = false;
    }

    /**
     * Activation screen: shows the terminal id and the activation prompt, hides the other entry
     * containers and the logo, and wires the code input, the prompt and the accept button.
     */
    public void showActivationArea(Stages stage, boolean loaded) {
        ((SplashActivity) getActivity()).stopLoading();
        deviceTextView.setText(ApiConfiguration.terminalUniqueId);
        mText.setText(R.string.init_requires_activation);

        pinContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        customLogo.setVisibility(View.GONE);
        mLoadingArea.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);

        // Done submits the code. Returning true only when the code is rejected consumes the
        // action, so the input keeps focus for a correction.
        mActivation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView ev, int action, KeyEvent key) {
                if (action == EditorInfo.IME_ACTION_DONE) {
                    return !activationPressed();
                }
                return false;
            }
        });

        // First tap swaps the prompt text for the input and the accept button, then focuses the
        // input once the animation ends. codeOpen stops later taps from replaying the animation,
        // and focus and keyboard are also requested right away.
        activationCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!codeOpen){
                    Animations.exit(activationCodeText, 0, 250, 50.0f, null);
                    Animations.enter(actAcceptBtn, 0, 250, 50.0f, null);
                    Animations.enter(mActivation, 0, 250, 50.0f, new Runnable() {
                        @Override
                        public void run() {
                            mActivation.requestFocus();
                            Animations.showSoftKeyboard(mActivation);
                        }
                    });
                }
                codeOpen = true;
                mActivation.requestFocus();
                Animations.showSoftKeyboard(mActivation);
            }
        });

        // The accept button turns on at 15 characters or more. Submission itself still needs
        // exactly 17 characters in activationPressed.
        mActivation.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable editable) {
                actAcceptBtn.setEnabled(editable.length() >= 15);
            }
        });

        actAcceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activationPressed();
            }
        });

        // Detaches the other screens' editor actions so only the activation input reacts to
        // keyboard actions.
        mDriverPin.setOnEditorActionListener(null);
        newPasswordText.setOnEditorActionListener(null);
        confirmPasswordText.setOnEditorActionListener(null);

        // Restores the opened or closed state without animation, for example after recreation
        // while the input was open.
        if (codeOpen){
            activationCodeText.setVisibility(View.GONE);
            actAcceptBtn.setVisibility(View.VISIBLE);
            mActivation.setVisibility(View.VISIBLE);
            mActivation.requestFocus();
            Animations.showSoftKeyboard(mActivation);
        } else {
            activationCodeText.setVisibility(View.VISIBLE);
            actAcceptBtn.setVisibility(View.GONE);
            mActivation.setVisibility(View.GONE);
        }

        skipActivationBtn.setVisibility(View.GONE);

        mActivation.setPinLength(15, 6);
        // Sets the accept button from any code already entered, since the watcher fires only on
        // later edits.
        actAcceptBtn.setEnabled(mActivation.getCode().length() >= 15);

        // Slides the activation container in and the others out, but only when arriving from
        // another mode.
        if (!activating) {
            if (actContainer.getVisibility() == View.GONE) {
                Animations.enter(actContainer, 0, 500, 200.0f, null);
            }
            if (pinContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(pinContainer, 0, 500, 200.0f, null);
            }
            if (loginContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(loginContainer, 0, 500, 200.0f, null);
            }
            if (passwordContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(passwordContainer, 0, 500, 200.0f, null);
            }
            if (disclaimerCard.getVisibility() == View.VISIBLE) {
                Animations.exit(disclaimerCard, 0, 500, 200.0f, null);
            }
        }

        progressBar.setProgressWithAnim(stage.ordinal());

        loading = false;
        pinning = false;
        activating = true;
        login = false;
        passwording = false;
    }

    /**
     * Replaces the username field's text; showLoginArea shows the field instead of its label when
     * it is non-empty.
     */
    public void setUsername(String username) {
        usernameText.setText(username);
    }

    /**
     * Login screen: tells the view model the area is shown, displays the terminal id and heading,
     * and wires the username and password fields, their labels and the login button.
     */
    public void showLoginArea(Stages stage) {
        ((SplashActivity) getActivity()).stopLoading();
        viewModel.onShowLoginArea();

        deviceTextView.setText(ApiConfiguration.terminalUniqueId);
        mText.setText(R.string.logon_heading);

        pinContainer.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        customLogo.setVisibility(View.GONE);
        mLoadingArea.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);

        // Next on the username opens the password field the same way tapping its label does, and
        // consumes the action so the keyboard stays up.
        usernameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView ev, int action, KeyEvent key) {
                if (action == EditorInfo.IME_ACTION_NEXT) {
                    if (!passwordOpen){
                        Animations.exit(passwordLabel, 0, 250, 50.0f, null);
                        Animations.enter(passwordText, 0, 250, 50.0f, () -> {
                            passwordText.requestFocus();
                            Animations.showSoftKeyboard(passwordText);
                        });
                    }
                    passwordOpen = true;
                    passwordText.requestFocus();
                    Animations.showSoftKeyboard(passwordText);
                    return true;
                }
                return false;
            }
        });

        // Go tries to log in and consumes the action only when loginPressed returns false.
        passwordText.setOnEditorActionListener((v, action, key) -> {
            if (action == EditorInfo.IME_ACTION_GO) {
                return !loginPressed();
            }
            return false;
        });

        // When the field loses focus while empty, it collapses back to its label with the reverse
        // animation. The open flag is cleared whether or not it was set.
        usernameText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && usernameText.length() == 0) {
                if (usernameOpen){
                    Animations.exit(usernameText, 0, 250, -50.0f, null);
                    Animations.enter(usernameLabel, 0, 250, -50.0f, null);
                }
                usernameOpen = false;
            }
        });

        passwordText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && passwordText.length() == 0) {
                if (passwordOpen){
                    Animations.exit(passwordText, 0, 250, -50.0f, null);
                    Animations.enter(passwordLabel, 0, 250, -50.0f, null);
                }
                passwordOpen = false;
            }
        });

        // A pre-filled username is shown directly instead of the label, without animation.
        if (usernameText.length() > 0) {
            usernameText.setVisibility(View.VISIBLE);
            usernameLabel.setVisibility(View.GONE);
        }

        skipLoginBtn.setVisibility(View.GONE);

        // Same open pattern as the activation prompt: animate once per open, then focus and show
        // the keyboard.
        usernameLabel.setOnClickListener(v -> {
            if (!usernameOpen){
                Animations.exit(usernameLabel, 0, 250, 50.0f, null);
                Animations.enter(usernameText, 0, 250, 50.0f, new Runnable() {
                    @Override
                    public void run() {
                        usernameText.requestFocus();
                        Animations.showSoftKeyboard(usernameText);
                    }
                });
            }
            usernameOpen = true;
            usernameText.requestFocus();
            Animations.showSoftKeyboard(usernameText);
        });

        passwordLabel.setOnClickListener(v -> {
            if (!passwordOpen){
                Animations.exit(passwordLabel, 0, 250, 50.0f, null);
                Animations.enter(passwordText, 0, 250, 50.0f, new Runnable() {
                    @Override
                    public void run() {
                        passwordText.requestFocus();
                        Animations.showSoftKeyboard(passwordText);
                    }
                });
            }
            passwordOpen = true;
            passwordText.requestFocus();
            Animations.showSoftKeyboard(passwordText);
        });

        // Both watchers use the same rule: login is enabled only when both fields are non-empty.
        usernameText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable editable) {
                loginBtn.setEnabled(usernameText.length() > 0 && passwordText.length() > 0);
            }
        });

        passwordText.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable editable) {
                loginBtn.setEnabled(usernameText.length() > 0 && passwordText.length() > 0);
            }
        });

        loginBtn.setOnClickListener(v -> loginPressed());

        mActivation.setOnEditorActionListener(null);
        mDriverPin.setOnEditorActionListener(null);
        newPasswordText.setOnEditorActionListener(null);
        confirmPasswordText.setOnEditorActionListener(null);

        // Initial state of the login button for text already present, such as a restored or
        // pre-filled username.
        loginBtn.setEnabled(usernameText.length() > 0 && passwordText.length() > 0);

        // Container animations run only when arriving from another mode.
        if (!login) {
            if (actContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(actContainer, 0, 500, 200.0f, null);
            }
            if (pinContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(pinContainer, 0, 500, 200.0f, null);
            }
            if (loginContainer.getVisibility() == View.GONE) {
                Animations.enter(loginContainer, 0, 500, 200.0f, null);
            }
            if (passwordContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(passwordContainer, 0, 500, 200.0f, null);
            }
            if (disclaimerCard.getVisibility() == View.VISIBLE) {
                Animations.exit(disclaimerCard, 0, 500, 200.0f, null);
            }
        }

        progressBar.setProgressWithAnim(stage.ordinal());

        loading = false;
        pinning = false;
        activating = false;
        login = true;
        passwording = false;
    }

    /**
     * PIN screen: hides the other containers, shows the device id, and wires the PIN input and
     * accept button for a PIN of pinLength digits.
     */
    public void showDriverPinArea(final int pinLength, Stages stage) {
        ((SplashActivity) getActivity()).stopLoading();

        mText.setText(R.string.init_requires_driver_pin);
        actContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.GONE);
        passwordContainer.setVisibility(View.GONE);
        customLogo.setVisibility(View.GONE);
        mLoadingArea.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);
        deviceTextView.setVisibility(View.VISIBLE);

        // The accept button turns on once at least pinLength characters are entered.
        mDriverPin.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable editable) {
                super.afterTextChanged(editable);

                pinAcceptBtn.setEnabled(editable.length() >= pinLength);
            }
        });

        // All editor actions are cleared on this screen, so the PIN is submitted only through the
        // accept button.
        mActivation.setOnEditorActionListener(null);
        mDriverPin.setOnEditorActionListener(null);
        newPasswordText.setOnEditorActionListener(null);
        confirmPasswordText.setOnEditorActionListener(null);

        // First tap swaps the prompt for the input and accept button and focuses the input once
        // the animation finishes; later taps only refocus.
        pinCodeText.setOnClickListener(v -> {
            if (!pinOpen){
                Animations.exit(pinCodeText, 0, 250, 50.0f, null);

                Animations.enter(pinAcceptBtn, 0, 250, 50.0f, null);
                Animations.enter(mDriverPin, 0, 250, 50.0f, new Runnable() {
                    @Override
                    public void run() {
                        mDriverPin.requestFocus();
                        Animations.showSoftKeyboard(mDriverPin);
                    }
                });
            }
            pinOpen = true;
            mDriverPin.requestFocus();
            Animations.showSoftKeyboard(mDriverPin);
        });

        pinAcceptBtn.setOnClickListener(v -> driverPinPressed());

        // Restores the opened or closed state without animation.
        if (pinOpen) {
            pinCodeText.setVisibility(View.GONE);
            pinAcceptBtn.setVisibility(View.VISIBLE);
            mDriverPin.setVisibility(View.VISIBLE);
            mDriverPin.requestFocus();
            Animations.showSoftKeyboard(mDriverPin);
        } else {
            pinCodeText.setVisibility(View.VISIBLE);
            pinAcceptBtn.setVisibility(View.GONE);
            mDriverPin.setVisibility(View.GONE);
        }

        mDriverPin.setPinLength(pinLength, pinLength + 1);
        // Sets the accept button from any PIN already entered, since the watcher reacts only to
        // later edits.
        pinAcceptBtn.setEnabled(mDriverPin.getCode().length() >= pinLength);

        // Container animations run only when arriving from another mode.
        if (!pinning) {
            if (actContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(actContainer, 0, 500, 200.0f, null);
            }
            if (pinContainer.getVisibility() == View.GONE) {
                Animations.enter(pinContainer, 0, 500, 200.0f, null);
            }
            if (loginContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(loginContainer, 0, 500, 200.0f, null);
            }
            if (passwordContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(passwordContainer, 0, 500, 200.0f, null);
            }
            if (disclaimerCard.getVisibility() == View.VISIBLE) {
                Animations.exit(disclaimerCard, 0, 500, 200.0f, null);
            }
        }

        progressBar.setProgressWithAnim(stage.ordinal());

        loading = false;
        pinning = true;
        activating = false;
        login = false;
        passwording = false;
    }

    /**
     * Password-change screen with two steps. The new password is entered and scored first; at a
     * score of 3 or more it can move to a confirm step, where the second entry must match before
     * updatePassword is called. The confirm flag and score carry that step across recreation.
     */
    public void showChangePasswordArea(Stages stage) {
        ((SplashActivity) getActivity()).stopLoading();

        mText.setText(R.string.init_requires_password);

        pinContainer.setVisibility(View.GONE);
        loginContainer.setVisibility(View.GONE);
        customLogo.setVisibility(View.GONE);
        mLoadingArea.setVisibility(View.VISIBLE);
        mText.setVisibility(View.VISIBLE);
        // Go on the new password moves to the confirm step when the score is at least 3. The
        // confirm button is enabled only if the confirm field already matches. Weaker passwords
        // leave the action unconsumed.
        newPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView ev, int action, KeyEvent key) {
                        if (action == EditorInfo.IME_ACTION_GO) {
                            if (score >= 3) {
                                confirm = true;
                                passwordSuggestion.setText(R.string.please_confirm_password);
                                passwordBtn.setVisibility(View.GONE);
                                passwordConfirmBtn.setEnabled(UtilMethods.equals(confirmPasswordText.getText().toString(), newPasswordText.getText().toString()));
                                passwordConfirmBtn.setVisibility(View.VISIBLE);
                                backPasswordBtn.setVisibility(View.VISIBLE);
                                Animations.exit(newPasswordLayout, 0, 250, 50.0f, null);
                                Animations.enter(confirmPasswordLayout, 0, 250, 50.0f, null);
                                return true;
                            }
                        }
                        return false;
                    }
                }
        );
        // Go on the confirm field calls passwordPressed. The action is consumed only when that
        // submission fails, so the field keeps focus. Any other action is never consumed and skips
        // submission.
        confirmPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView ev, int action, KeyEvent key) {
                  return action == EditorInfo.IME_ACTION_GO && !passwordPressed();
              }
          }
        );

        // Collapses an empty field back to its label when it loses focus.
        newPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && newPasswordText.length() == 0) {
                    if (newPasswordOpen){
                        Animations.exit(newPasswordText, 0, 250, -50.0f, null);
                        Animations.enter(newPasswordLabel, 0, 250, -50.0f, null);
                    }
                    newPasswordOpen = false;
                }
            }
        });

        confirmPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && confirmPasswordText.length() == 0) {
                    if (confirmPasswordOpen){
                        Animations.exit(confirmPasswordText, 0, 250, -50.0f, null);
                        Animations.enter(confirmPasswordLabel, 0, 250, -50.0f, null);
                    }
                    confirmPasswordOpen = false;
                }
            }
        });

        // Text already in the new-password field is shown directly instead of its label.
        if (newPasswordText.length() > 0) {
            newPasswordText.setVisibility(View.VISIBLE);
            newPasswordLabel.setVisibility(View.GONE);
        }

        // When a web API token is present, the use-activation option is hidden and the skip-login
        // button is shown; otherwise skip-login is hidden.
        if (ApiConfiguration.webApiToken != null) {
            useActBtn.setVisibility(View.GONE);
            skipLoginBtn.setVisibility(View.VISIBLE);
        } else {
            skipLoginBtn.setVisibility(View.GONE);
        }

        newPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!newPasswordOpen){
                    Animations.exit(newPasswordLabel, 0, 250, 50.0f, null);
                    Animations.enter(newPasswordText, 0, 250, 50.0f, new Runnable() {
                        @Override
                        public void run() {
                            newPasswordText.requestFocus();
                            Animations.showSoftKeyboard(newPasswordText);
                        }
                    });
                }
                newPasswordOpen = true;
                newPasswordText.requestFocus();
                Animations.showSoftKeyboard(newPasswordText);
            }
        });

        confirmPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!confirmPasswordOpen){
                    Animations.exit(confirmPasswordLabel, 0, 250, 50.0f, null);
                    Animations.enter(confirmPasswordText, 0, 250, 50.0f, new Runnable() {
                        @Override
                        public void run() {
                            confirmPasswordText.requestFocus();
                            Animations.showSoftKeyboard(confirmPasswordText);
                        }
                    });
                }
                confirmPasswordOpen = true;
                confirmPasswordText.requestFocus();
                Animations.showSoftKeyboard(confirmPasswordText);
            }
        });

        // Every edit re-scores the password and makes the suggestion text visible.
        newPasswordText.addTextChangedListener(new TextWatcherAdapter() {
                    public void afterTextChanged(final Editable editable) {
                        checkNewPasswordStrength(editable.toString(), true);
                    }
                }
        );

        // Every confirm edit compares it with the new password. A mismatch shows the mismatch text
        // and disables the confirm button; a match hides the suggestion and enables it.
        confirmPasswordText.addTextChangedListener(new TextWatcherAdapter() {
                    public void afterTextChanged(final Editable editable) {
                        if (!UtilMethods.equals(editable.toString(), newPasswordText.getText().toString())) {
                            passwordSuggestion.setVisibility(View.VISIBLE);
                            passwordSuggestion.setText(R.string.confirm_password_mismatch);
                            passwordConfirmBtn.setEnabled(false);
                        } else {
                            passwordSuggestion.setVisibility(View.GONE);
                            passwordSuggestion.setText(R.string.empty);
                            passwordConfirmBtn.setEnabled(true);
                        }
                    }
                }
        );

        // Advances to the confirm step only from the entry step with a score of 3 or more. The
        // confirm field is cleared and reset to hidden input with the closed-eye icon, so the
        // confirm button stays disabled until a matching entry is typed.
        passwordBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (score >= 3 && !confirm) {
                            confirm = true;
                            passwordBtn.setVisibility(View.GONE);
                            confirmPasswordText.setText(R.string.empty);
                            confirmPasswordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            confirmPasswordVisibility.setText("{faw-eye}");
                            passwordSuggestion.setText(R.string.please_confirm_password);
                            passwordConfirmBtn.setEnabled(false);
                            passwordConfirmBtn.setVisibility(View.VISIBLE);
                            backPasswordBtn.setVisibility(View.VISIBLE);
                            Animations.hideSoftKeyboard(newPasswordText);
                            Animations.exit(newPasswordLayout, 0, 250, 50.0f, null);
                            Animations.enter(confirmPasswordLayout, 0, 250, 50.0f, null);
                        }
                    }
                }
        );

        passwordConfirmBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        passwordPressed();
                    }
                }
        );

        // Returns from the confirm step to entry, showing the good or excellent text for the
        // current score; onBackPressed does the same without hiding the keyboard.
        backPasswordBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (confirm) {
                            confirm = false;
                            passwordSuggestion.setText(score == 3 ? R.string.good_password : R.string.excellent_password);
                            passwordBtn.setVisibility(View.VISIBLE);
                            passwordConfirmBtn.setEnabled(false);
                            passwordConfirmBtn.setVisibility(View.GONE);
                            backPasswordBtn.setVisibility(View.GONE);
                            Animations.hideSoftKeyboard(confirmPasswordText);
                            Animations.exit(confirmPasswordLayout, 0, 250, 50.0f, null);
                            Animations.enter(newPasswordLayout, 0, 250, 50.0f, null);
                        }
                    }
                }
        );

        // Only the password editors keep actions on this screen; the activation and PIN editors
        // are detached.
        mActivation.setOnEditorActionListener(null);
        mDriverPin.setOnEditorActionListener(null);

        // Rebuilds the current step without animation. The confirm step enables its button only if
        // the two fields already match; the entry step re-scores without changing the suggestion's
        // visibility.
        if (confirm) {
            passwordSuggestion.setText(R.string.please_confirm_password);
            passwordBtn.setVisibility(View.GONE);
            passwordConfirmBtn.setEnabled(UtilMethods.equals(confirmPasswordText.getText().toString(), newPasswordText.getText().toString()));
            passwordConfirmBtn.setVisibility(View.VISIBLE);
            backPasswordBtn.setVisibility(View.VISIBLE);
            newPasswordLayout.setVisibility(View.GONE);
            confirmPasswordLayout.setVisibility(View.VISIBLE);
        } else {
            backPasswordBtn.setVisibility(View.GONE);
            passwordBtn.setVisibility(View.VISIBLE);
            passwordConfirmBtn.setVisibility(View.GONE);
            newPasswordLayout.setVisibility(View.VISIBLE);
            confirmPasswordLayout.setVisibility(View.GONE);

            checkNewPasswordStrength(newPasswordText.getText().toString(), false);
        }

        // Container animations run only when arriving from another mode.
        if (!passwording) {
            if (actContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(actContainer, 0, 500, 200.0f, null);
            }
            if (pinContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(pinContainer, 0, 500, 200.0f, null);
            }
            if (loginContainer.getVisibility() == View.VISIBLE) {
                Animations.exit(loginContainer, 0, 500, 200.0f, null);
            }
            if (passwordContainer.getVisibility() == View.GONE) {
                Animations.enter(passwordContainer, 0, 500, 200.0f, null);
            }
            if (disclaimerCard.getVisibility() == View.VISIBLE) {
                Animations.exit(disclaimerCard, 0, 500, 200.0f, null);
            }
        }

        progressBar.setProgressWithAnim(stage.ordinal());

        loading = false;
        pinning = false;
        activating = false;
        login = false;
        passwording = true;
    }

    /**
     * Scores the password with zxcvbn, stores the result in score, and updates the suggestion
     * text, the button's opacity and the progress bar. When show is false the suggestion's
     * visibility is left alone, which the restore path relies on.
     */
    private void checkNewPasswordStrength(String password, boolean show) {
        List<String> userInputs = new ArrayList<>();
        // The single entry in this list is passed to zxcvbn as a user input, so passwords built
        // from it score lower.
        userInputs.add("examplevendor");
        Zxcvbn passwordCheck = new Zxcvbn();

        Strength strength = passwordCheck.measure(password, userInputs);

        // A new password whose hash equals the stored password hash counts as the old
        // password. It is forced to score 0 and gets the no-match message, so it can never pass
        // the score >= 3 gate.
        boolean oldPassword = UtilMethods.equals(BusinessLogicConfiguration.hashPassword(password),
                BusinessLogicConfiguration.passwordHash);

        score = oldPassword ? 0 : strength.getScore();

        // An empty new-password field always scores 0, whatever zxcvbn returned. The check reads
        // the field itself, not the argument.
        if (newPasswordText.length() == 0) {
            score = 0;
        }

        // Below 3 the suggestion shows either the old-password message or zxcvbn's feedback, and
        // the button is dimmed to 0.9 alpha. The confirm layout is hidden in both branches.
        if (score < 3) {
            if (show) {
                passwordSuggestion.setVisibility(View.VISIBLE);
            }
            confirmPasswordLayout.setVisibility(View.GONE);

            if (oldPassword) {
                passwordSuggestion.setText(R.string.no_match_password);
            } else {
                // With no warning only the suggestions are shown, joined by spaces; otherwise the
                // warning goes on its own line above them.
                if (strength.getFeedback().getWarning().isEmpty()) {
                    passwordSuggestion.setText(String.format("%s", TextUtils.join(" ", strength.getFeedback().getSuggestions())));
                } else {
                    passwordSuggestion.setText(String.format("%s\n%s", strength.getFeedback().getWarning(), TextUtils.join(" ", strength.getFeedback().getSuggestions())));
                }
            }
            passwordBtn.setAlpha(0.9f);
        } else {
            passwordBtn.setAlpha(1.0f);
            if (show) {
                passwordSuggestion.setVisibility(View.VISIBLE);
            }
            confirmPasswordLayout.setVisibility(View.GONE);
            passwordSuggestion.setText(score == 3 ? R.string.good_password : R.string.excellent_password);
        }
        // The progress bar shows the raw 0 to 4 score.
        passwordProgress.setProgress(score);
    }

    /**
     * Reads the stored custom logo URI. When there is none, the view is made invisible rather than
     * gone, so it keeps its space in the layout.
     */
    public void updateLogo() {
        Uri customLogoUri = DataStore.getCustomLogo();
        if (customLogoUri != null) {
            customLogo.setImageURI(customLogoUri);
            customLogo.setVisibility(View.VISIBLE);
        } else {
            customLogo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when back was handled by stepping from the password confirm step back to entry,
     * the same as the back button. It returns false in every other mode, leaving the back press to
     * the caller.
     */
    public boolean onBackPressed() {
        if (passwording && confirm) {
            confirm = false;
            passwordSuggestion.setText(score == 3 ? R.string.good_password : R.string.excellent_password);
            passwordBtn.setVisibility(View.VISIBLE);
            passwordConfirmBtn.setEnabled(false);
            passwordConfirmBtn.setVisibility(View.GONE);
            backPasswordBtn.setVisibility(View.GONE);
            Animations.exit(confirmPasswordLayout, 0, 250, 50.0f, null);
            Animations.enter(newPasswordLayout, 0, 250, 50.0f, null);
            return true;
        }
        return false;
    }

    /**
     * Passes each stage change from SplashActivity to the view model.
     */
    @Override
    public void onChange(Stages stage) {
        viewModel.onStageChange(stage);
    }

    /**
     * Carries the startup failure message passed to Crashlytics by showFailedArea.
     */
    private class StartUpException extends Throwable {
        public StartUpException(String detailMessage) {
            super(detailMessage);
        }
    }
}
