/*
 * Shows the current job stage's address card, a swipe control that advances the taxi state, and a
 * message bar driven by a view model. onCreateView inflates the views, hands the swipe layout to
 * TaxiStateController and wires the LiveData observers. onResume attaches the swipe, messenger,
 * signature and connection listeners and onPause detaches them, so their callbacks arrive only
 * while the fragment is resumed. update() rebuilds the card from JobController's current stage; it
 * runs on create, on resume and when the signature requirement changes. Swipes, commands and fare
 * updates are passed on to TaxiStateController rather than handled here.
 */
package com.ralvirex.driverapp.contents;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.FontAwesomeProFont;
import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.state.StateArrivedAtDestination;
import com.ralvirex.driverapp.state.StatePaymentRequired;
import com.ralvirex.driverapp.util.AddressHelper;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.layout.frame.SwipeToAcceptLayout;
import com.ralvirex.driverapp.view.layout.listener.OnLayoutSwipedListener;
import com.ralvirex.driverapp.viewmodel.SecondaryAddressViewModel;
import com.ralvirex.driverservice.RalvirexJob;
import com.bugsee.library.Bugsee;
import com.mikepenz.iconics.IconicsColor;
import com.mikepenz.iconics.view.IconicsImageView;
import com.mikepenz.iconics.view.IconicsTextView;
import com.squareup.picasso.Picasso;

public class SecondaryAddressFragment extends SecondaryFragment implements OnLayoutSwipedListener, RalvirexMessenger.CommandListener, DataStore.SignatureListener, Connection.ConnectionListener {
    private IconicsTextView auxIcons;
    private View addressLayout;
    private SwipeToAcceptLayout mSwipeAcceptor;
    private View openView;
    /**
     * Whether the journey breakdown is open; setDetailsOpen compares against it to skip repeated
     * requests, update uses it for the arrow rotation, and the address click handler logs only
     * when it is false.
     */
    private boolean openDetails;
    private View promo;
    private View rootView;
    private View messageContainer;
    private SecondaryAddressViewModel viewModel;
    private ImageView messageImage;
    private IconicsImageView messageArrowBottom;
    private IconicsImageView messageArrowTop;
    private TextView messageAvailable;
    private View messageImageHolder;

    /**
     * Inflate and set up ui handlers
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to this fragment, and registered as a lifecycle observer so the view model
        // receives the fragment's lifecycle events.
        viewModel = new ViewModelProvider(this).get(SecondaryAddressViewModel.class);
        getLifecycle().addObserver(viewModel);

        rootView = inflater.inflate(R.layout.fragment_secondary_frag_address, container, false);
        addressLayout = rootView.findViewById(R.id.rlSecondaryAddressLayout);
        openView = rootView.findViewById(R.id.tvSecondaryOpen);
        promo = rootView.findViewById(R.id.tv_promo);
        auxIcons = rootView.findViewById(R.id.tv_aux_icons);
        mSwipeAcceptor = rootView.findViewById(R.id.swipeableLayout);
        messageContainer = rootView.findViewById(R.id.messageContainer);
        messageArrowBottom = rootView.findViewById(R.id.arrowBottom);
        messageArrowTop = rootView.findViewById(R.id.arrowTop);
        messageAvailable = rootView.findViewById(R.id.messageTitle);
        messageImageHolder = rootView.findViewById(R.id.super_job_icon_holder);
        messageImage = rootView.findViewById(R.id.perk_image);
        // The swipe layout must be handed to TaxiStateController before update(), which calls
        // TaxiStateController.onUpdate on the same layout; onDestroyView makes the matching
        // onDestroy call.
        TaxiStateController.onCreate(mSwipeAcceptor);
        // rootView is assigned by now, so this first update fills the card instead of returning
        // early.
        update();
        // Default tap action; each call to showMessageContainer replaces it with the listener for
        // the current message state.
        messageContainer.setOnClickListener(v -> viewModel.showFobEligible((MainActivity) requireActivity()));
        setupObservers();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TaxiStateController.onDestroy();
    }

    /**
     * Add swipe, command, signature and connection listeners, then refresh the view
     */
    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause in the same set, so a paused fragment
        // gets no swipe, command, signature or connection callbacks.
        mSwipeAcceptor.addSwipedListener(this);
        RalvirexMessenger.attach(this);
        DataStore.addSignatureListener(this);
        Connection.attach(this);
        TaxiStateController.onResume(getMainActivity());
        // The job stage may have changed while the fragment was paused, so the card is redrawn.
        update();
    }

    /**
     * Remove the listeners added in onResume
     */
    @Override
    public void onPause() {
        super.onPause();
        mSwipeAcceptor.removeSwipedListener(this);
        RalvirexMessenger.remove(this);
        DataStore.removeSignatureListener(this);
        Connection.remove(this);
        TaxiStateController.onPause(getMainActivity());
    }

    /**
     * Process job commands
     *
     * @param obj ResponseObject
     * @return boolean if processed
     */
    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject obj) {
        // Returns whether TaxiStateController handled the command.
        return TaxiStateController.doAfter(obj, getMainActivity());
    }

    /**
     * A value of -1 for backgroundColor or background skips that setting; when both are given the
     * drawable is applied last and wins. messageTextColor colours the title and both arrow icons.
     */
    private void showMessageContainer(String message, @ColorRes int messageTextColor, @ColorRes int backgroundColor, @DrawableRes int background, boolean showArrows, View.OnClickListener onClickListener) {
        messageContainer.setVisibility(View.VISIBLE);
        if (showArrows) {
            messageArrowTop.setVisibility(View.VISIBLE);
            messageArrowBottom.setVisibility(View.VISIBLE);
        } else {
            messageArrowTop.setVisibility(View.GONE);
            messageArrowBottom.setVisibility(View.GONE);
        }
        messageArrowTop.getIcon().color(IconicsColor.colorInt(ContextCompat.getColor(requireContext(), messageTextColor)));
        messageArrowBottom.getIcon().color(IconicsColor.colorInt(ContextCompat.getColor(requireContext(), messageTextColor)));
        messageAvailable.setText(message);
        messageAvailable.setTextColor(ContextCompat.getColor(requireActivity(), messageTextColor));
        messageContainer.setOnClickListener(onClickListener);
        if (backgroundColor != -1) {
            messageContainer.setBackgroundColor(ContextCompat.getColor(requireActivity(), backgroundColor));
        }
        if (background != -1) {
            messageContainer.setBackground(ContextCompat.getDrawable(requireActivity(), background));
        }
        // One-shot listener that removes itself on the first layout change and reports the
        // laid-out height to the view model. Reading getHeight directly here would give the height
        // from before the new text is laid out. Each call registers a new listener.
        messageContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                messageContainer.removeOnLayoutChangeListener(this);
                viewModel.setFobHeight(messageContainer.getHeight());
            }
        });
    }

    private void setupObservers() {
        viewModel.getMessageContainer().observe(getViewLifecycleOwner(), messageState -> {
            switch (messageState) {
                case FOB_ELIGIBLE:
                    showMessageContainer(getString(R.string.fob_eligible_bar), R.color.eligible_message_text, R.color.card_background, -1, true, view -> viewModel.showFobEligible((MainActivity) requireActivity()));
                    break;
                case FOB_ASSIGNED:
                    showMessageContainer(getString(R.string.fob_assigned), R.color.white, R.color.fob_eligible_background, -1, true, view -> viewModel.showAssignedFob((MainActivity) requireActivity()));
                    break;
                case BID_AVAILABLE:
                    showMessageContainer(getString(R.string.bid_available), R.color.eligible_message_text, R.color.card_background, -1, true, view -> viewModel.showAvailableBid((MainActivity) requireActivity()));
                    break;
                case CHALLENGE:
                    // Uses a gradient drawable, so the background colour is -1 and is skipped.
                    showMessageContainer(getString(R.string.counts_towards_challenge), R.color.white, -1, R.drawable.gradient_incentive_overview, true, view -> viewModel.onShowChallenges((MainActivity) requireActivity()));
                    break;
                case SUPER_JOB:
                    // No arrows and a null listener, so tapping the bar runs no action for a super
                    // job.
                    showMessageContainer(getString(R.string.using_super_job), R.color.white, -1, R.drawable.gradient_incentive_overview, false, null);
                    break;
                case NONE:
                    messageContainer.setVisibility(View.GONE);
                    // A hidden bar takes no space, so the reported height is reset to 0 instead of
                    // waiting for a layout pass.
                    viewModel.setFobHeight(0);
                    break;
            }
            // The perk image is shown only by the super job image observer; every other state
            // hides it.
            if (messageState != SecondaryAddressViewModel.MessageState.SUPER_JOB) {
                messageImageHolder.setVisibility(View.GONE);
            }
        });
        viewModel.getFooterHeightLiveData().observe(getViewLifecycleOwner(), height -> {
            // The footer height becomes the swipe layout's bottom margin, which keeps the control
            // above the footer.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mSwipeAcceptor.getLayoutParams();
            layoutParams.bottomMargin = height;
            mSwipeAcceptor.setLayoutParams(layoutParams);
        });
        viewModel.getSuperJobImage().observe(getViewLifecycleOwner(), imageUri -> {
            messageImageHolder.setVisibility(View.VISIBLE);
            // Each new image URI shows the holder and loads the image asynchronously into
            // messageImage.
            Picasso.get().load(imageUri).into(messageImage);
        });
    }

    /**
     * Does nothing when the state is unchanged or when the no-maps configuration is active.
     * Opening rotates the arrow from 180 to 0 and closing rotates it from 0 to 180, matching the
     * rotation update() sets. Each animation starts after 150 ms and runs for 150 ms. If called
     * before the view exists, the state is still recorded but nothing is animated.
     */
    public void setDetailsOpen(boolean open) {
        if (openDetails != open && !Configuration.isNoneMaps()) {
            openDetails = open;
            if (addressLayout != null) {
                Handler mHandler = new Handler(Looper.getMainLooper());
                if (openDetails) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(openView, "rotation", 180, 0);
                            anim.setDuration(150);
                            anim.start();
                        }
                    }, 150);
                } else {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator anim = ObjectAnimator.ofFloat(openView, "rotation", 0, 180);
                            anim.setDuration(150);
                            anim.start();
                        }
                    }, 150);
                }
            }
        }
    }

    @Override
    public void update() {
        // Before onCreateView has run, rootView is null and nothing is drawn.
        if (rootView != null) {
            RalvirexJob.Stage stage = JobController.getCurrentStage();
            // Without a stage the swipe control is hidden and the other views keep their previous
            // content.
            if (stage == null) {
                Bugsee.log("update stage1" + "true");
                mSwipeAcceptor.setVisibility(View.INVISIBLE);
                return;
            }
            // In the no-maps configuration the expand arrow is hidden and no click listener is
            // set, so the breakdown cannot be toggled from here.
            if (Configuration.isNoneMaps()) {
                openView.setVisibility(View.GONE);
            } else {
                addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logs only when the breakdown is about to open, not when it closes.
                        if (!openDetails) {
                            Bundle bundle = new Bundle();
                            bundle.putString("Journey_Buttons", "Journey Breakdown");
                            MainApplication.getAnswers().logEvent("Button_Pressed", bundle);
                        }
                        getMainFragment().toggleJourneyBreakdown();
                    }
                });
            }

            TaxiStateController.StateInterface currentState = TaxiStateController.getState();
            // Once the car has arrived or payment is required, the address card is hidden. In
            // landscape it becomes INVISIBLE so it keeps its space; in portrait it becomes GONE.
            if ((currentState instanceof StateArrivedAtDestination) || currentState instanceof StatePaymentRequired) {
                addressLayout.setVisibility(UtilMethods.isLandscape() ? View.INVISIBLE : View.GONE);
            } else {
                addressLayout.setVisibility(View.VISIBLE);
            }
            openView.setRotation(openDetails ? 0 : 180);
            TextView title = rootView.findViewById(R.id.tvSecondaryAddressTitle);
            title.setText(JobController.getStageLabel(stage, rootView.getContext(), false));
            // Keeps only the text before the first comma before fixing its case; for example "12
            // high st, town" becomes "12 high st". A stage's house number is then prefixed with a
            // space, for example "5" and "High St" give "5 High St".
            String address = AddressHelper.fixCaseForAddress(stage.Address.split(",")[0]);
            String houseNumber = JobController.getStageItemValue(stage, JobController.StageTag.HOUSE_NUMBER);
            title = rootView.findViewById(R.id.tvSecondaryAddressAddress);
            if (houseNumber != null) {
                address = String.format("%s %s", houseNumber, address);
            }
            title.setText(address);

            // job start time
            title = rootView.findViewById(R.id.tv_pickup_time);
            String pickupTime = JobController.getStageItemValue(stage, JobController.StageTag.EXPECTED_PICKUP_TIME);

            // A missing or empty pickup time falls back to the drop-off time, and the view is
            // hidden only if both are absent.
            if (pickupTime == null || pickupTime.isEmpty()) {
                pickupTime = JobController.getStageItemValue(stage, JobController.StageTag.DROP_OFF_TIME);
            }

            if (pickupTime != null && !pickupTime.isEmpty()) {
                title.setVisibility(View.VISIBLE);
                title.setText(pickupTime);
            } else {
                title.setVisibility(View.GONE);
            }

            IconicsTextView paymentType = rootView.findViewById(R.id.tv_payment_type);
            // A payment icon is shown only for Cash, Reward, Prepay and Account; any other type
            // hides the view.
            switch (JobController.getPaymentType()) {
                case Cash:
                case Reward:
                case Prepay:
                case Account:
                    paymentType.setVisibility(View.VISIBLE);
                    paymentType.setText(JobController.getPaymentType().getIcon().getFormattedName());
                    break;
                default:
                    paymentType.setVisibility(View.GONE);
                    break;
            }

            promo.setVisibility(JobController.hasDiscount() ? View.VISIBLE : View.GONE);
            // aux job indicators
            String auxText = "";
            auxIcons.setText("");
            auxIcons.setVisibility(View.GONE);
            String stageItemValue = JobController.getFirstStageItemValue(JobController.StageTag.JOB_TYPES);
            if (stageItemValue != null && !stageItemValue.isEmpty()) {
                auxIcons.setVisibility(View.VISIBLE);
                auxText = auxText + FontAwesomeProFont.Icon.fap_steering_wheel.getFormattedName();
            }
            stageItemValue = JobController.getFirstStageItemValue(JobController.StageTag.FLIGHT_NUMBER);
            if (stageItemValue != null && !stageItemValue.isEmpty()) {
                auxIcons.setVisibility(View.VISIBLE);
                String plane = FontAwesomeProFont.Icon.fap_plane.getFormattedName();
                auxText = auxText + (auxText.isEmpty() ? plane : " " + plane);
            }

            stageItemValue = JobController.getFirstStageItemValue(JobController.StageTag.DRIVER_NOTE);
            if (stageItemValue != null && !stageItemValue.isEmpty()) {
                auxIcons.setVisibility(View.VISIBLE);
                String note = FontAwesomeProFont.Icon.fap_sticky_note.getFormattedName();
                auxText = auxText + (auxText.isEmpty() ? note : " " + note);
            }

            // Visibility serves as the flag that at least one icon was added.
            if (auxIcons.getVisibility() == View.VISIBLE) {
                auxIcons.setText(auxText);
            }

            // Lets TaxiStateController configure the control according to whether a destination is
            // needed, then shows it. This undoes the INVISIBLE set when no stage exists.
            TaxiStateController.onUpdate(JobController.isDestinationNeeded(), mSwipeAcceptor);
            mSwipeAcceptor.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLayoutSwiped(SwipeToAcceptLayout swipeableLayout, BaseActivity activity) {
        // Of the three swipe callbacks, only this one acts; the state controller decides what the
        // swipe does.
        TaxiStateController.onLayoutSwiped(swipeableLayout, activity);
    }

    @Override
    public void onSignatureChanged(boolean required) {
        // The signature requirement can change what the swipe control shows, so the whole card is
        // redrawn.
        update();
    }

    @Override
    public void notifyFormRequest() {
        //do nothing
    }

    @Override
    public void onFareUpdated() {
        // Fare changes are passed to the state controller; the card itself shows no fare.
        TaxiStateController.onFareUpdated();
    }

    @Override
    public void onLayoutSwiped(BaseActivity activity, float delta) {
        //do nothing
    }

    @Override
    public void onLayoutSwiped(Boolean swiped) {
        //do nothing
    }

    @Override
    public void onAutoplotStateChanged() {
        // do nothing
    }
}
