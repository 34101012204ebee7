package com.ralvirex.driverapp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.data.AutoApproveDescriptor;
import com.ralvirex.driverapp.data.AutoApproveQuestionDescriptor;
import com.ralvirex.driverapp.interfaces.OnBackPressedListener;
import com.ralvirex.driverapp.services.WebAPIConnection;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.SigView;
import com.ralvirex.driverapp.viewmodel.NavigationViewModel;
import com.ralvirex.driverservice.RalvirexJob;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Auto-approve signature fragment.
 */

public class AutoApproveSignatureFragment extends BaseFragment implements OnBackPressedListener, View
        .OnClickListener, WebAPIConnection.CommandListener, RalvirexMessenger.CommandListener,
        SigView.InkListener, JobOfferController.Listener {

    //Params
    /**
     * PARAM_DESC fragment argument parameter that tells the description of the question.
     */
    public static final String PARAM_DESC = "signatureDescription";
    /**
     * PARAM_IS_FINISH fragment parameter that says if this fragment is in the last step of this
     * auto-approve, or not.
     */
    public static final String PARAM_IS_FINISH = "isFinish";
    /**
     * PARAM_OPTIONAL fragment parameter that says if this signature can be skipped, or not.
     */
    public static final String PARAM_OPTIONAL = "signatureIsOptional";
    /**
     * SEND_SIGNATURE_UUID parameter key to run on the doAfter function.
     */
    public static final String SEND_SIGNATURE_UUID = "uuidSendSignature";
    /**
     * SEND_AUTO_APPROVE_UUID parameter key to run on the doAfter function.
     */
    public static final String SEND_AUTO_APPROVE_UUID = "uuidSendAutoApprove";
    /**
     * RESULT string for signature answer.
     */
    public static final String RESULT_ANSWER = "signatureAnswer";
    //Components
    /**
     * Component for signing.
     */
    private SigView sig;
    /**
     * Component to clear the drawn signature.
     */
    private View clear;
    /**
     * Component used to conclude the task, either by uploading/sending answer, or simply skipping it.
     */
    private View completeContainer;
    //UUIDs
    /**
     * UUID used to interact with web API socket connection.
     */
    private UUID uuidUploadSignature;
    /**
     * UUID used to interact with auto-approve socket connection.
     */
    private UUID uuidSendAutoApproveResponse;
    //Flags
    /**
     * Flag used to differentiate last step of auto-approve, or a middle one (that is, in flows of
     * signature and/or photo).
     */
    private boolean isFinishFragment;
    /**
     * Flag to mark if this signature can be skipped or not.
     */
    private boolean isOptional;
    //Other fields
    /**
     * Enum that represents what the signature fragment should do to conclude this step. These
     * options are: upload the signature image to the API, finish after the upload, or skip it.
     */
    enum FinishState {
        /**
         * UPLOAD sends the drawn signature. FINISH is reached only after that upload succeeds.
         * SKIP comes from the no-signature button.
         */
        UPLOAD, FINISH, SKIP
    }

    private View rootView;
    private MainActivity mainActivity;

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        mainActivity.getInternalMeter().forceHideMeter();
        rootView = inflater.inflate(R.layout.fragment_auto_approve_signature, container, false);
        // Unlike the question screen, back navigation is available here and restarts the whole
        // flow.
        rootView.findViewById(R.id.navigate_back).setOnClickListener(this);
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        } else {
            setArguments(savedInstanceState);
        }
        TextView description = rootView.findViewById(R.id.description);
        description.setText(savedInstanceState.getString(PARAM_DESC));
        //Configures the SigView instance.
        sig = rootView.findViewById(R.id.sig);
        sig.setColor(Color.BLACK);
        clear = rootView.findViewById(R.id.clear_sig);
        clear.setOnClickListener(this);
        //No signature button is gone, when the signature isn't optional.
        View noSign = rootView.findViewById(R.id.no_sign_container);
        // Defaults to mandatory when the key is missing.
        isOptional = savedInstanceState.getBoolean(PARAM_OPTIONAL, false);
        if (isOptional) {
            noSign.setOnClickListener(this);
        } else noSign.setVisibility(View.GONE);
        //Complete button, shown once something is drawn on the signature.
        completeContainer = rootView.findViewById(R.id.complete_container);
        completeContainer.setOnClickListener(this);
        isFinishFragment = savedInstanceState.getBoolean(PARAM_IS_FINISH);
        TextView complete = rootView.findViewById(R.id.complete_text);
        complete.setText(isFinishFragment ? R.string.finish : R.string.done);
        // Attached with the view rather than in onResume and removed in onDestroyView, so a job
        // rejection closes this screen even while it is paused.
        JobOfferController.attach(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Detach the job offer listener from this controller.
        JobOfferController.remove(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.navigate_back:
                //Reset the shown flags and restart the auto-approve flow with an empty bundle.
                for (AutoApproveDescriptor q : JobController.getAutoApproveQuestions()) {
                    q.setIsShown(false);
                }
                mainActivity.showAndHandleAutoApprove(new Bundle());
                break;
            case R.id.clear_sig:
                sig.clear();
                break;
            case R.id.no_sign_container:
                finishSignature(FinishState.SKIP);
                break;
            case R.id.complete_container:
                finishSignature(FinishState.UPLOAD);
        }
    }

    @Override
    public void onInkClear() {
        //Hide complete container, entire signature was cleared.
        clear.setEnabled(false);
        // INVISIBLE keeps the button's layout space, so the screen does not shift while the driver
        // draws and clears.
        completeContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onInkDraw() {
        //Show complete container, something was drawn on signature.
        clear.setEnabled(true);
        completeContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Concludes the signature step: uploads the signature to the web API, or, once it was uploaded
     * or skipped, sends the answers or continues the auto-approve flow.
     */
    private void finishSignature(FinishState state) {
        //in this fragment, the method uploads the signature image to the web API
        if (state == FinishState.UPLOAD) {
            // The booking ID is sent only while a job is active; otherwise 0 is used.
            uuidUploadSignature = WebAPIConnection.sendSignatureWithName(StatusController.isBusy() ?
                    JobController.getJob().BookingID : 0L, Connection.signatureToBlob(
                    sig.getRalvirexSignatureVertices(), ""));
            mainActivity.startLoading(uuidUploadSignature);
        } else {
            Bundle subBundle = getArguments();
            // FINISH follows a successful upload, so only SKIP records the signature as not given.
            boolean sign = state != FinishState.SKIP;
            //In the finish auto-approve fragment, schedule Response to socket.
            if (isFinishFragment) {
                //Retrieve previous answers.
                String reason = subBundle != null ? subBundle.getString(
                        AutoApproveQuestionFragment.RESULT_ANSWER, "") : "";
                // A missing photo key reads as false here, and the values are negated before
                // sending.
                boolean photo = subBundle != null && subBundle.getBoolean("photoAnswer");
                //In case of this fragment being a "skip" result, set the correspondent descriptor
                //answer to be false.
                if (state == FinishState.SKIP) {
                    // Only the first SIGNATURE descriptor is updated.
                    for (AutoApproveDescriptor descriptor : JobController.getAutoApproveQuestions()) {
                        if (descriptor.getType() == AutoApproveDescriptor.Type.SIGNATURE) {
                            descriptor.setIsAnswered(false);
                            break;
                        }
                    }
                }
                uuidSendAutoApproveResponse = RalvirexMessenger.sendAutoApproveResponse(reason, !photo,
                        !sign);
                mainActivity.startLoading(uuidSendAutoApproveResponse);
            } else {
                //Otherwise, just restart the auto-approve flow, passing sign answer to bundle, and
                //keeping the other results.
                Bundle bundle = new Bundle();
                if (subBundle != null) {
                    // The question answer key is always written when arguments exist, even if its
                    // value is null. The photo key is copied only when present.
                    bundle.putString(AutoApproveQuestionFragment.RESULT_ANSWER,
                            subBundle.getString(AutoApproveQuestionFragment.RESULT_ANSWER));
                    if (subBundle.containsKey("photoAnswer")) {
                        bundle.putBoolean("photoAnswer",
                                subBundle.getBoolean("photoAnswer"));
                    }
                }
                // The signature answer is always put into the bundle on this path, for both skip
                // and finish.
                bundle.putBoolean(RESULT_ANSWER, sign);
                if (state == FinishState.SKIP) {
                    for (AutoApproveDescriptor descriptor : JobController.getAutoApproveQuestions()) {
                        if (descriptor.getType() == AutoApproveDescriptor.Type.SIGNATURE) {
                            descriptor.setIsAnswered(false);
                            break;
                        }
                    }
                }
                mainActivity.showAndHandleAutoApprove(bundle);
            }
        }
    }

    @Override
    public boolean doAfter(WebAPIConnection.ResponseObject command) {
        if (UtilMethods.isMessage(uuidUploadSignature, command)) {
            mainActivity.stopLoading(uuidUploadSignature);
            uuidUploadSignature = null;
            // The first SIGNATURE descriptor is marked answered before the flow continues with
            // FINISH, which sends or continues with sign set to true.
            if (command.isSuccess()) {
                //Mark the signature descriptor as answered, after the upload succeeded.
                List<AutoApproveDescriptor> questions = JobController.getAutoApproveQuestions();
                if (questions != null) {
                    for (AutoApproveDescriptor descriptor : questions) {
                        if (descriptor.getType() == AutoApproveDescriptor.Type.SIGNATURE) {
                            descriptor.setIsAnswered(true);
                            break;
                        }
                    }
                }
                finishSignature(FinishState.FINISH);
            } else if (command.isRetry()) {
                // The retry gets a new UUID, and loading restarts under it so the next response
                // can be matched.
                uuidUploadSignature = mainActivity.retryDialog(command);
                mainActivity.startLoading(uuidUploadSignature);
            }
        }
        return false;
    }

    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject command) {
        if (UtilMethods.isMessage(uuidSendAutoApproveResponse, command)) {
            mainActivity.stopLoading(uuidSendAutoApproveResponse);
            uuidSendAutoApproveResponse = null;
            if (command.isSuccess()) {
                //Update auto-approve question answer and is-answered flags.
                List<AutoApproveDescriptor> questions = JobController.getAutoApproveQuestions();
                if (questions != null) {
                    ArrayList<AutoApproveDescriptor> descriptors = new ArrayList<>(questions);
                    Bundle subBundle = getArguments();
                    // A missing question answer becomes an empty string, both here and when
                    // sending.
                    String reason = subBundle != null ? subBundle.getString(
                            AutoApproveQuestionFragment.RESULT_ANSWER, "") : "";
                    Boolean photo = subBundle != null && subBundle.containsKey(
                            "photoAnswer") ?
                            subBundle.getBoolean("photoAnswer") : null;
                    boolean existingQuestion = false, existingPhoto = false;
                    for (AutoApproveDescriptor descriptor : descriptors) {
                        if (descriptor.getType() == AutoApproveDescriptor.Type.QUESTION) {
                            existingQuestion = true;
                            ((AutoApproveQuestionDescriptor) descriptor).setAnswer(reason);
                        } else if (descriptor.getType() == AutoApproveDescriptor.Type.PHOTO) {
                            existingPhoto = true;
                            descriptor.setIsAnswered(photo);
                        }
                    }
                    //Add question and photo descriptors that aren't in the list yet.
                    if (!existingQuestion) {
                        AutoApproveQuestionDescriptor question = AutoApproveDescriptor
                                .newQuestionInstance((String) null, (String[]) null, false);
                        question.setAnswer(reason);
                        descriptors.add(question);
                    }
                    if (!existingPhoto && photo != null) {
                        AutoApproveDescriptor descriptor = AutoApproveDescriptor.newPhotoInstance(
                                null, true, false);
                        descriptor.setIsAnswered(photo);
                        descriptors.add(descriptor);
                    }
                    JobController.setAutoApproveQuestions(descriptors);
                }
                // Returns only after the response is accepted. A non-retry failure keeps the
                // driver on this screen.
                getActivity().onBackPressed();
            } else if (command.isRetry()) {
                uuidSendAutoApproveResponse = mainActivity.retryDialog(command);
                mainActivity.startLoading(uuidSendAutoApproveResponse);
            }
        }
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onJobOfferTick() {
    }

    @Override
    public void onJobOffered(RalvirexJob ralvirexJob) {
    }

    @Override
    public void onJobAccepted(RalvirexJob ralvirexJob) {
    }

    @Override
    public void onJobRejecting() {
    }

    @Override
    public void onJobRejected() {
        getActivity().onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        mainActivity.addFragmentBackListener(NavigationViewModel.FragmentDetail
                .AUTO_APPROVE_PHOTO_DETAIL, this);
        sig.addInkListener(this);
        WebAPIConnection.attach(this);
        RalvirexMessenger.attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mainActivity.removeFragmentBackListener(NavigationViewModel.FragmentDetail
                .AUTO_APPROVE_PHOTO_DETAIL);
        sig.removeInkListener(this);
        WebAPIConnection.remove(this);
        RalvirexMessenger.remove(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //Keep arguments.
        outState.putAll(getArguments());
    }
}
