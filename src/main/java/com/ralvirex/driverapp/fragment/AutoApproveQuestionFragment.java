package com.ralvirex.driverapp.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.adapter.AutoApproveOptionsAdapter;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.data.AutoApproveDescriptor;
import com.ralvirex.driverapp.data.AutoApproveQuestionDescriptor;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Auto-approve question fragment.
 */

public class AutoApproveQuestionFragment extends BaseFragment implements OnBackPressedListener,
        AutoApproveOptionsAdapter.SelectedAutoApproveOptionHandler, View.OnClickListener, TextWatcher,
        RalvirexMessenger.CommandListener {

    /**
     * PARAM_DESC fragment argument parameter that tells the description of the question.
     */
    public static final String PARAM_DESC = "questionDescription";
    /**
     * PARAM_OPTIONS fragment parameter that gets the possible answer of the question. Can be null if
     * there aren't any possible answers.
     */
    public static final String PARAM_OPTIONS = "questionOptions";
    /**
     * PARAM_IS_FINISH fragment parameter that says if this fragment is in the last step of this
     * auto-approve, or not.
     */
    public static final String PARAM_IS_FINISH = "isFinish";
    /**
     * PARAM_SELECTED_OPTION_POSITION fragment parameter that says what is the selected option of
     * this question, if any.
     */
    private static final String PARAM_SELECTED_OPTION_POSITION = "selectedOption";
    /**
     * SEND_AUTO_APPROVE_UUID parameter key to run on the doAfter function.
     */
    public static final String SEND_AUTO_APPROVE_UUID = "uuidSendAutoApprove";
    /**
     * RESULT param for question answer.
     */
    public static final String RESULT_ANSWER = "questionAnswer";
    private View rootView;
    private RecyclerView optionsList;
    /**
     * Edit text for the reason. This edit text doubles as the question answer for the driver, in
     * case there aren't any options to link with this question. It also doubles as a "Other"
     * write answer for the driver, which is another option for him to answer whenever the possible
     * answers for this question are present.
     */
    private EditText reason;
    /**
     * Complete button container. Hide whenever the edit text is empty.
     */
    private View completeContainer;
    /**
     * Flag used to differentiate last step of auto-approve, or a middle one (that is, in flows of
     * signature and/or photo).
     */
    private boolean isFinishFragment;
    /**
     * UUID used to interact with auto-approve socket connection.
     */
    private UUID uuidSendAutoApproveResponse;
    private MainActivity mainActivity;

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast assumes this fragment is only ever hosted by MainActivity; the meter is hidden
        // for as long as this screen is built.
        mainActivity = (MainActivity) getActivity();
        mainActivity.getInternalMeter().forceHideMeter();
        rootView = inflater.inflate(R.layout.fragment_auto_approve_question, container, false);
        //Hide back navigation arrow.
        rootView.findViewById(R.id.navigate_back).setVisibility(View.GONE);
        // On first creation the fragment arguments are read. After recreation, the saved state
        // holds the arguments plus the selected option, and it replaces the arguments so later
        // getArguments() calls in onClick and doAfter see the same keys.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        } else {
            setArguments(savedInstanceState);
        }
        TextView description = rootView.findViewById(R.id.description);
        description.setText(savedInstanceState.getString(PARAM_DESC));
        //-1 means no option is selected.
        short selectedOption = savedInstanceState.getShort(PARAM_SELECTED_OPTION_POSITION, (short) -1);
        optionsList = rootView.findViewById(R.id.reasons_recycler_view);
        //If there are options, and if an option is already selected, scroll to that
        //item. Hide the list if the question comes without any possible answer.
        String[] possibleAnswers = savedInstanceState.getStringArray(PARAM_OPTIONS);
        // A null or empty options array leaves the adapter unset. Every later adapter access
        // checks for null for this reason.
        if (possibleAnswers != null && possibleAnswers.length > 0) {
            optionsList.setVisibility(View.VISIBLE);
            optionsList.setLayoutManager(new LinearLayoutManager(getContext()));
            optionsList.setAdapter(new AutoApproveOptionsAdapter(possibleAnswers, this));
            if (selectedOption > -1) {
                ((AutoApproveOptionsAdapter) optionsList.getAdapter()).setSelected(
                        selectedOption);
                optionsList.scrollToPosition(selectedOption);
            }
        } else {
            optionsList.setVisibility(View.GONE);
        }
        //When the edit text to write an answer is clicked, request focus and open the keyboard.
        rootView.findViewById(R.id.reason_container).setOnClickListener(this);
        reason = rootView.findViewById(R.id.reason_text);
        //Complete container, to finish this fragment.
        completeContainer = rootView.findViewById(R.id.complete_container);
        completeContainer.setOnClickListener(this);
        isFinishFragment = savedInstanceState.getBoolean(PARAM_IS_FINISH);
        TextView complete = rootView.findViewById(R.id.complete_text);
        complete.setText(isFinishFragment ? R.string.finish : R.string.done);
        return rootView;
    }

    /**
     * Picking an option copies its text into the edit text, so the typed answer and the chosen
     * option share one field. Because setText fires afterTextChanged while resumed, a blank option
     * text would clear the selection again.
     */
    @Override
    public void onEntrySelected(short position, String option) {
        if (optionsList.getAdapter() != null) {
            ((AutoApproveOptionsAdapter) optionsList.getAdapter()).setSelected(position);
            optionsList.scrollToPosition(position);
        }
        reason.setText(option);
        // Moves the cursor to the end so the driver can keep typing after the chosen option.
        reason.setSelection(reason.length());
        completeContainer.setVisibility(position > -1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reason_container:
                reason.requestFocus();
                InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(
                        Activity.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(reason, 0);
                }
                break;
            case R.id.complete_container:
                //if this fragment is not the last screen of auto-approve, just show the auto-approve
                //again, but adding the answer for this question from the driver, to the bundle.
                //Otherwise, send this last question answer to socket, and then finish auto-approve.
                Bundle subBundle = getArguments();
                String answer = reason.getText().toString();
                if (!isFinishFragment) {
                    // A fresh bundle is built rather than reusing the arguments. Earlier answers
                    // are copied only when their key exists, so a step that never ran stays absent
                    // and is not stored as false.
                    Bundle bundle = new Bundle();
                    bundle.putString(RESULT_ANSWER, answer);
                    //Add the previous answers, if any.
                    if (subBundle != null) {
                        if (subBundle.containsKey(AutoApproveSignatureFragment.RESULT_ANSWER)) {
                            bundle.putBoolean(AutoApproveSignatureFragment.RESULT_ANSWER, subBundle
                                    .getBoolean(AutoApproveSignatureFragment.RESULT_ANSWER));
                        }
                        if (subBundle.containsKey("photoAnswer")) {
                            bundle.putBoolean("photoAnswer", subBundle
                                    .getBoolean("photoAnswer"));
                        }
                    }
                    mainActivity.showAndHandleAutoApprove(bundle);
                } else {
                    //Send question answer to socket, together with the photo and signature answers
                    //passed in the arguments.
                    boolean photo = subBundle != null && subBundle.getBoolean(
                            "photoAnswer");
                    boolean sign = subBundle != null && subBundle.getBoolean(
                            AutoApproveSignatureFragment.RESULT_ANSWER);
                    uuidSendAutoApproveResponse = RalvirexMessenger.sendAutoApproveResponse(answer,
                            !photo, !sign);
                    mainActivity.startLoading(uuidSendAutoApproveResponse);
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Whitespace-only text counts as empty. Clearing the text also clears any selected option, so
     * the list never shows a selection without an answer.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (!s.toString().trim().isEmpty()) {
            completeContainer.setVisibility(View.VISIBLE);
        } else {
            if (optionsList.getAdapter() != null) {
                ((AutoApproveOptionsAdapter) optionsList.getAdapter()).setSelected((short) -1);
            }
            completeContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject command) {
        // Only the response matching the UUID of this fragment's own send is handled. Other
        // traffic on the messenger is ignored.
        if (UtilMethods.isMessage(uuidSendAutoApproveResponse, command)) {
            mainActivity.stopLoading(uuidSendAutoApproveResponse);
            // Cleared before the result is inspected, so a second response with the same UUID is
            // not handled twice.
            uuidSendAutoApproveResponse = null;
            if (command.isSuccess()) {
                //Update auto-approve question answer and is-answered flags.
                List<AutoApproveDescriptor> questions = JobController.getAutoApproveQuestions();
                if (questions != null) {
                    // Descriptors are copied into a new list before extra ones are appended, and
                    // the copy is then stored back on the controller.
                    ArrayList<AutoApproveDescriptor> descriptors = new ArrayList<>(questions);
                    Bundle subBundle = getArguments();
                    // These are tri-state: null when the step's key was never put in the
                    // arguments, otherwise the recorded answer.
                    Boolean photo = subBundle != null && subBundle.containsKey(
                            "photoAnswer") ?
                            subBundle.getBoolean("photoAnswer") : null;
                    Boolean sign = subBundle != null && subBundle.containsKey(
                            AutoApproveSignatureFragment.RESULT_ANSWER) ?
                            subBundle.getBoolean(AutoApproveSignatureFragment.RESULT_ANSWER) : null;
                    boolean existingPhoto = false, existingSign = false;
                    for (AutoApproveDescriptor descriptor : descriptors) {
                        // Every QUESTION descriptor receives the same typed answer.
                        if (descriptor.getType() == AutoApproveDescriptor.Type.QUESTION) {
                            ((AutoApproveQuestionDescriptor) descriptor)
                                    .setAnswer(reason.getText().toString());
                        } else if (descriptor.getType() == AutoApproveDescriptor.Type.PHOTO) {
                            existingPhoto = true;
                            descriptor.setIsAnswered(photo);
                        } else if (descriptor.getType() == AutoApproveDescriptor.Type.SIGNATURE) {
                            existingSign = true;
                            descriptor.setIsAnswered(sign);
                        }
                    }
                    //Add photo and signature descriptors that were answered but aren't in the list.
                    if (!existingPhoto && photo != null) {
                        AutoApproveDescriptor descriptor = AutoApproveDescriptor.newPhotoInstance(
                                null, true, false);
                        descriptor.setIsAnswered(photo);
                        descriptors.add(descriptor);
                    }
                    if (!existingSign && sign != null) {
                        AutoApproveDescriptor descriptor =
                                AutoApproveDescriptor.newSignatureInstance(null, true, false);
                        descriptor.setIsAnswered(sign);
                        descriptors.add(descriptor);
                    }
                    JobController.setAutoApproveQuestions(descriptors);
                }
                // Leaves the screen only after a successful send. A failure that is not a retry
                // keeps the driver here.
                getActivity().onBackPressed();
            } else if (command.isRetry()) {
                // Retrying yields a new UUID, and later responses are matched against it.
                uuidSendAutoApproveResponse = mainActivity.retryDialog(command);
                mainActivity.startLoading(uuidSendAutoApproveResponse);
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The watcher and listeners live only between onResume and onPause, so paused instances
        // react to neither typing nor socket responses.
        mainActivity.addFragmentBackListener(NavigationViewModel.FragmentDetail
                .AUTO_APPROVE_QUESTION_DETAIL, this);
        reason.addTextChangedListener(this);
        //Show the complete container, if the reason edit text has text inside.
        completeContainer.setVisibility(reason.getText().toString().trim().isEmpty() ?
                View.GONE : View.VISIBLE);
        RalvirexMessenger.attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.removeFragmentBackListener(NavigationViewModel.FragmentDetail
                .AUTO_APPROVE_QUESTION_DETAIL);
        reason.removeTextChangedListener(this);
        RalvirexMessenger.remove(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Keep arguments and the selected option.
        outState.putAll(getArguments());
        if (optionsList.getAdapter() != null) {
            outState.putShort(PARAM_SELECTED_OPTION_POSITION, ((AutoApproveOptionsAdapter)
                    optionsList.getAdapter()).getSelected());
        }
    }

    @Override
    public boolean onBackPressed() {
        // Closes the soft keyboard before back navigation goes on.
        UtilMethods.closeSoftKeyboard(getActivity());
        return false;
    }
}
