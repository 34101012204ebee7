/*
 * Shows one of three fare displays inside a card, or hides the card: a running meter with distance
 * and tariff, an odometer-based account view, or a fixed price. update() picks the display from
 * the job, status, taxi-state and meter controllers. The fragment registers with those controllers
 * and with RalvirexMessenger in onResume and unregisters in onPause, so each change notification
 * leads back into update(), handleMeterState() or updateAccountMeter(). Start, stop, resume and
 * timetable requests each return a UUID that keeps a loading spinner running until doAfter()
 * matches the reply, and the ids are parked in UUIDStore while the fragment is paused. Static
 * helpers animate a drop-down button panel and the switch between normal and full-screen meter
 * sizes, using static sizes measured in onCreateView and the shared Configuration.largeMeter and
 * largeMeterTempShrunk flags.
 */
package com.ralvirex.driverapp.meter;

import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ralvirex.driverapp.MainActivity;
import com.ralvirex.driverapp.MainApplication;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.businesslogic.base.settings.controllers.SettingsController;
import com.ralvirex.driverapp.clover.CloverConnectFragment;
import com.ralvirex.driverapp.controllers.JobController;
import com.ralvirex.driverapp.controllers.JobOfferController;
import com.ralvirex.driverapp.controllers.MeterController;
import com.ralvirex.driverapp.controllers.OdoMeterController;
import com.ralvirex.driverapp.controllers.SnackbarController;
import com.ralvirex.driverapp.controllers.StatusController;
import com.ralvirex.driverapp.controllers.TaxiStateController;
import com.ralvirex.driverapp.state.StateArrivedAtDestination;
import com.ralvirex.driverapp.state.StateMain;
import com.ralvirex.driverapp.util.RalvirexMessenger;
import com.ralvirex.driverapp.util.Configuration;
import com.ralvirex.driverapp.util.Connection;
import com.ralvirex.driverapp.util.DataStore;
import com.ralvirex.driverapp.util.UUIDStore;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.MeterTextView;
import com.ralvirex.driverservice.RalvirexMeterState;
import com.ralvirex.driverservice.RalvirexOdometerState;
import com.ralvirex.driverservice.RalvirexStatus;
import com.ralvirex.driverservice.IRalvirexService;

import java.util.List;
import java.util.UUID;

/**
 * This fragment is used to represent the information displayed in the taxi meter.
 * Normally this is used to show when on for hire, hired and also if the meter isn't
 * working. The information display will be reduced if the meter isn't in use and instead
 * the current price and time waiting (if in use) will be displayed.
 */
public class InternalMeter extends Fragment implements MeterController.MeterTariffListener,
        MeterController.MeterStateListener, OdoMeterController.Listener,
        StatusController.Listener, RalvirexMessenger.CommandListener, ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Keys under which onPause parks the pending request UUIDs in UUIDStore and onResume reads
     * them back; the store is also keyed by this class.
     */
    public static final String UUID_START_METER = "uuidStartMeter";
    public static final String METER_TIMETABLE_UUID = "meterTimetableUUID";
    public static final String UUID_RESUME_METER = "uuidResumeMeter";
    public static final String UUID_STOP_METER = "uuidStopMeter";
    /**
     * Pixel sizes measured in onCreateView and read by the static animation helpers. Because they
     * are static, all instances share them and they hold the values from the latest onCreateView.
     * normalWidth is the card width when the meter is not full screen.
     */
    private static int normalWidth;
    private static int normalHeight;
    private static int largeDetailsHeight;
    /**
     * fullWidth is the screen width; fullHeight is the meter text height in full-screen mode,
     * which is the screen height less the button area, the large details strip and the meter
     * padding.
     */
    private static int fullWidth;
    private static int fullHeight;
    /**
     * Last meter mode seen by handleAutoExpandMeter while the full-screen setting is on. update()
     * clears it when the status becomes CLEAR, so the next HIRED mode counts as a change and
     * expands the meter again.
     */
    private RalvirexMeterState.Mode oldState;
    private MeterTextView mMeterText;
    private TextView mValue;
    private TextView mJobPromo;
    private TranslateAnimation priceAnim;
    private LinearLayout details1;
    private LinearLayout details2;
    private LinearLayout promoContainer;
    private LinearLayout mDistanceLayout1;
    private LinearLayout mDistanceLayout2;
    private TextView mDistanceValue1;
    private TextView mDistanceValue2;
    private LinearLayout mTariffLayout1;
    private LinearLayout mTariffLayout2;
    private TextView mTariffLabel1;
    private TextView mTariffLabel2;
    private TextView mTariffType1;
    private TextView mTariffType2;
    private TextView waitingText1;
    private TextView waitingText2;
    private View resumeButton;
    private View waitingButton;
    private View largeButton;
    private View normalButton;
    private View clickLayout;
    private View tariffButton;
    private CardView cardView;
    private View buttonLayout;
    /**
     * Ids of the outstanding messenger requests, null when none is pending. While any of the first
     * three is set, the start, pause and resume buttons stay disabled; doAfter clears each id when
     * its reply arrives.
     */
    private UUID uuidStartMeter;
    private UUID uuidStopMeter;
    private UUID uuidResumeMeter;
    private UUID meterTimetableUUID;
    private View startButton;
    private View pauseButton;
    private MeterTextView iMeterMessage;
    /**
     * Set by forceHideMeter and cleared by unforceHideMeter. While it is true, update() hides the
     * card unless the meter companion branch, which is checked first, applies.
     */
    private boolean isForceHidden;
    private View accountButtonLayout;
    private View accountClickLayout;
    private LinearLayout accountDetails;
    private LinearLayout accountDistanceLayout;
    private TextView accountDistanceValue;
    private LinearLayout accountWaitingTimeLayout;
    private TextView accountWaitingTimeValue;
    private LinearLayout accountTypeLayout;
    private TextView accountTypeValue;
    private View accountStartButton;
    private View accountPauseButton;
    private View accountResumeButton;
    private View accountWaitingButton;
    private MeterTextView accountTitle;
    private View accountView;
    private View sheath;
    private View meterView;
    private View fixedView;
    private TextView accountWaitingText;
    private View rootView;
    /**
     * Becomes true on the first reply to a start request and is never reset here, so
     * checkIfShouldAutoStartMeter sends no further automatic start once any start reply has
     * arrived.
     */
    private boolean meterHasBeenStarted;

    /*
     Expands.
     */
    public static void expand(final View v, final View sheath) {
        // The panel is measured before it is shown so its natural height is known; it then starts
        // 1 pixel tall and grows to that height frame by frame.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        sheath.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height returns to WRAP_CONTENT so later content can resize
                // the panel; before that it is a fraction of the target, e.g. a 300 px target at
                // interpolatedTime 0.5 gives 150 px.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration is one millisecond per density-independent pixel: a 300 px panel on a
        // density 2.0 screen opens in 150 ms.
        int duration = (int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        v.startAnimation(a);
    }

    /*
    Collapse.
     */
    public static void collapse(final View v, final View sheath) {
        // Starts from the height last measured. The sheath overlay is hidden at once, not at the
        // end of the animation.
        final int initialHeight = v.getMeasuredHeight();
        sheath.setVisibility(View.GONE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the final frame the view is only made GONE, and its layout params keep the
                // last shrunk height; expand later resets that to 1 before growing it.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                    v.requestLayout();
                } else {
                    // Height shrinks linearly, e.g. 200 px at interpolatedTime 0.25 gives 200 - 50
                    // = 150 px.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Same one-millisecond-per-dp timing as expand.
        int duration = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);
        v.startAnimation(a);
    }

    /*
    Large expand.
     */
    public static void largeExpand(final View top, final View cardView, final View details1,
                                   final LinearLayout details2, MainActivity mainActivity, boolean largeMeter) {
        // The menu lock and content hiding are applied even when largeMeter is true and no
        // animation runs.
        mainActivity.lockMenu();
        mainActivity.hideContent(true);

        // largeMeter tells whether the meter is already shown full size; the animation runs only
        // when it is not.
        if (!largeMeter) {
            final int initialHeight = top.getHeight();
            final int initialWidth = cardView.getWidth();
            final float initalAlpha = cardView.getAlpha();
            // The target height is fullHeight adjusted by two UtilMethods.pxToDp conversions: one
            // subtracts 8 and the other adds the snackbar height.
            final int targetHeight = (int) (fullHeight - UtilMethods.pxToDp(8) + UtilMethods.pxToDp(SnackbarController.getHeight()));
            final int targetWidth = fullWidth;
            final int detailsHeight = largeDetailsHeight;
            // details2 starts 1 pixel tall and fully transparent while details1 stays visible, so
            // the compact and large detail rows can cross-fade.
            details2.getLayoutParams().height = 1;
            details1.setVisibility(View.VISIBLE);
            details2.setVisibility(View.VISIBLE);
            details1.setAlpha(1);
            details2.setAlpha(0);

            // Width of the compact details row, captured before the animation so it can be shrunk
            // to zero.
            final int initalWidthDetails1 = details1.getMeasuredWidth();
            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // Each frame interpolates linearly from the starting size: with initialHeight
                    // 200 and targetHeight 1000, interpolatedTime 0.5 gives 200 + 400 = 600 px.
                    // Card alpha rises towards 1 in the same way.
                    top.getLayoutParams().height = initialHeight + (int) ((targetHeight - initialHeight) * interpolatedTime);
                    cardView.getLayoutParams().width = initialWidth + (int) ((targetWidth - initialWidth) * interpolatedTime);
                    cardView.setAlpha(initalAlpha + (1 - initalAlpha) * interpolatedTime);

                    details2.getLayoutParams().height = interpolatedTime == 1
                            ? detailsHeight
                            : (int) (detailsHeight * interpolatedTime);

                    // At the end the compact row is removed; until then it narrows and fades out
                    // while the large row fades in.
                    if (interpolatedTime == 1) {
                        details1.setVisibility(View.GONE);
                        details2.setVisibility(View.VISIBLE);
                    } else {
                        details1.getLayoutParams().width = initalWidthDetails1 - (int) (initalWidthDetails1 * interpolatedTime);
                        details1.setAlpha(1 - interpolatedTime);
                        details2.setAlpha(interpolatedTime);
                    }

                    top.requestLayout();
                    details1.requestLayout();
                    details2.requestLayout();
                    cardView.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The end state is written again explicitly, so the views finish at exact
                    // sizes rather than at the last interpolated frame's values.
                    cardView.getLayoutParams().width = targetWidth;
                    top.getLayoutParams().height = targetHeight;

                    details2.getLayoutParams().height = largeDetailsHeight;
                    details1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    details1.setAlpha(0);
                    details2.setAlpha(1);
                    details1.setVisibility(View.GONE);
                    details2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Fixed 250 ms duration, run on the meter text view that is being resized.
            a.setDuration(250);
            top.startAnimation(a);
        }
    }

    /*
    Large collapse.
     */
    public static void largeCollapse(final View top, final View cardView, final View details1, final LinearLayout details2,
                                     MainActivity mainActivity, boolean largeMeter) {
        // The menu is unlocked and content shown again even when largeMeter is false and nothing
        // animates. handleLargeCollapse depends on this when it calls this method on every meter
        // error.
        mainActivity.unlockMenu();
        mainActivity.hideContent(false);

        if (largeMeter) {
            // Animates only when the meter is currently full size, bringing it back to
            // normalHeight and normalWidth.
            final int initialHeight = top.getMeasuredHeight();
            final int initialWidth = cardView.getWidth();
            final float initalAlpha = cardView.getAlpha();
            final int targetHeight = normalHeight;
            final int targetWidth = normalWidth;

            // The compact row is measured, then set 1 pixel wide and transparent, so it can grow
            // back while the large row shrinks and fades.
            details1.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            final int widthDetails1 = details1.getMeasuredWidth();
            details1.setVisibility(View.VISIBLE);
            details1.setAlpha(0);
            details2.setVisibility(View.VISIBLE);
            details2.setAlpha(1);

            details1.getLayoutParams().width = 1;
            final int heightDetails2 = largeDetailsHeight;

            Animation a = new Animation() {
                @Override
                protected void applyTransformation(float interpolatedTime, Transformation t) {

                    // Each size is the target plus the remaining share of the difference: with
                    // initialHeight 1000, targetHeight 200 and interpolatedTime 0.25, height is
                    // 200 + 800 × 0.75 = 800 px.
                    top.getLayoutParams().height = targetHeight + (int) ((initialHeight - targetHeight) * (1 - interpolatedTime));
                    cardView.getLayoutParams().width = targetWidth + (int) ((initialWidth - targetWidth) * (1 - interpolatedTime));
                    cardView.setAlpha(1 + (initalAlpha - 1) * (1 - interpolatedTime));
                    // The compact row widens to its measured width and returns to WRAP_CONTENT on
                    // the last frame.
                    details1.getLayoutParams().width = interpolatedTime == 1
                            ? ViewGroup.LayoutParams.WRAP_CONTENT
                            : (int) (widthDetails1 * interpolatedTime);

                    if (interpolatedTime == 1) {
                        details1.setVisibility(View.VISIBLE);
                        details2.setVisibility(View.GONE);
                    } else {
                        details2.getLayoutParams().height = heightDetails2 - (int) (heightDetails2 * interpolatedTime);
                        details1.setAlpha(interpolatedTime);
                        details2.setAlpha(1 - interpolatedTime);
                    }

                    top.requestLayout();
                    details2.requestLayout();
                    cardView.requestLayout();
                }

                @Override
                public boolean willChangeBounds() {
                    return true;
                }
            };

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Leaves details2 1 pixel tall and GONE, the same compact starting state that
                    // largeExpand and handleMeterState set up.
                    cardView.getLayoutParams().width = targetWidth;
                    top.getLayoutParams().height = targetHeight;

                    details2.getLayoutParams().height = 1;
                    details1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    details1.setAlpha(1);
                    details2.setAlpha(0);
                    details1.setVisibility(View.VISIBLE);
                    details2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            a.setDuration(250);
            top.startAnimation(a);
        }
    }

    /**
     * Reduces the meter to its summary view once the job is at destination, needs payment or is finished.
     */
    private void expandMeterText() {
        // Three summary layouts are tried in order: an active internal meter, then a recalculated
        // odometer fare, then a job that used the meter and needs no payment. If none applies, the
        // whole card is hidden.
        if (MeterController.isUsingInternalMeter() && MeterController.isInternalMeterActive()) {
            mDistanceLayout1.setVisibility(View.GONE);
            mDistanceLayout2.setVisibility(View.GONE);
            mTariffLayout1.setVisibility(View.GONE);
            mTariffLayout2.setVisibility(View.GONE);
            // Resume is offered only when the meter is not back at for-hire; the detail rows and
            // every other button are hidden, leaving just the fare.
            resumeButton.setVisibility(MeterController.isForHire() ? View.GONE : View.VISIBLE);
            startButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            tariffButton.setVisibility(View.GONE);
            waitingButton.setVisibility(View.GONE);
            largeButton.setVisibility(View.GONE);
            normalButton.setVisibility(View.GONE);

            // While for hire, a tap can only close the button panel; otherwise a tap toggles the
            // panel.
            clickLayout.setOnClickListener(v -> {
                if (MeterController.isForHire() || buttonLayout.getVisibility() != View.GONE) {
                    collapse(buttonLayout, sheath);
                } else {
                    expand(buttonLayout, sheath);
                }
            });

            buttonLayout.setVisibility(View.GONE);
            rootView.setVisibility(View.VISIBLE);
            cardView.setAlpha(1);
        } else if (JobController.isFareRecalculated()) {
            accountTitle.setVisibility(View.VISIBLE);
            accountResumeButton.setVisibility(View.VISIBLE);
            accountStartButton.setVisibility(View.GONE);
            accountPauseButton.setVisibility(View.GONE);
            accountDetails.setVisibility(View.GONE);

            if (!StatusController.paymentRequired()) {
                accountClickLayout.setOnClickListener(v -> {
                    if (accountButtonLayout.getVisibility() == View.GONE) {
                        expand(accountButtonLayout, sheath);
                    } else {
                        collapse(accountButtonLayout, sheath);
                    }
                });
            } else {
                // stops the buttons appearing when payment is required.
                accountClickLayout.setOnClickListener(v -> {
                    if (accountButtonLayout.getVisibility() != View.GONE) {
                        collapse(accountButtonLayout, sheath);
                    }
                });
            }

            // Each summary branch ends with the panel closed and the card shown and fully opaque.
            accountButtonLayout.setVisibility(View.GONE);
            rootView.setVisibility(View.VISIBLE);
            cardView.setAlpha(1);
        } else if (JobController.getMeterUsed() && !StatusController.paymentRequired()) {
            mDistanceLayout1.setVisibility(View.GONE);
            mDistanceLayout2.setVisibility(View.GONE);
            mTariffLayout1.setVisibility(View.GONE);
            mTariffLayout2.setVisibility(View.GONE);
            resumeButton.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            tariffButton.setVisibility(View.GONE);
            waitingButton.setVisibility(View.GONE);
            largeButton.setVisibility(View.GONE);
            normalButton.setVisibility(View.GONE);

            clickLayout.setOnClickListener(v -> {
                if (buttonLayout.getVisibility() != View.GONE) {
                    collapse(buttonLayout, sheath);
                }
            });

            buttonLayout.setVisibility(View.GONE);
            rootView.setVisibility(View.VISIBLE);
            cardView.setAlpha(1);
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Inflates the card, caches every view, derives the static sizes and wires each button to its
     * command. It ends with update() so the first frame matches the current job state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate root view.
        rootView = inflater.inflate(R.layout.fragment_internal_meter, container, false);

        // Store views.
        cardView = rootView.findViewById(R.id.card_view);
        buttonLayout = rootView.findViewById(R.id.buttonLayout);
        meterView = rootView.findViewById(R.id.meter_layout);
        fixedView = rootView.findViewById(R.id.fixed_layout);
        promoContainer = rootView.findViewById(R.id.promo_container);
        mJobPromo = rootView.findViewById(R.id.job_promo);
        accountView = rootView.findViewById(R.id.account_layout);
        mValue = rootView.findViewById(R.id.tvPrice);
        mMeterText = rootView.findViewById(R.id.tvMeterCost);
        details1 = rootView.findViewById(R.id.details1);
        details2 = rootView.findViewById(R.id.details2);
        mDistanceLayout1 = rootView.findViewById(R.id.distance1);
        mDistanceLayout2 = rootView.findViewById(R.id.distance2);
        mDistanceValue1 = rootView.findViewById(R.id.tvDistanceValue1);
        mDistanceValue2 = rootView.findViewById(R.id.tvDistanceValue2);
        mTariffLayout1 = rootView.findViewById(R.id.tariff1);
        mTariffLayout2 = rootView.findViewById(R.id.tariff2);
        mTariffType1 = rootView.findViewById(R.id.tvTariffType1);
        mTariffType2 = rootView.findViewById(R.id.tvTariffType2);
        mTariffLabel1 = rootView.findViewById(R.id.tvTariffLabel1);
        mTariffLabel2 = rootView.findViewById(R.id.tvTariffLabel2);
        waitingText1 = rootView.findViewById(R.id.waiting1);
        waitingText2 = rootView.findViewById(R.id.waiting2);
        iMeterMessage = rootView.findViewById(R.id.tvMeterMessage);
        clickLayout = rootView.findViewById(R.id.clickLayout);
        tariffButton = rootView.findViewById(R.id.tariffButton);
        startButton = rootView.findViewById(R.id.startButton);
        pauseButton = rootView.findViewById(R.id.pauseButton);
        resumeButton = rootView.findViewById(R.id.resumeButton);
        waitingButton = rootView.findViewById(R.id.waitButton);
        largeButton = rootView.findViewById(R.id.largeButton);
        normalButton = rootView.findViewById(R.id.normalButton);

        // Account meter details.
        accountButtonLayout = rootView.findViewById(R.id.accountButtonLayout);
        accountDetails = rootView.findViewById(R.id.accountDetails);
        accountDistanceLayout = rootView.findViewById(R.id.accountDistance);
        accountDistanceValue = rootView.findViewById(R.id.accountDistanceValue);
        accountTypeLayout = rootView.findViewById(R.id.accountType);
        accountTypeValue = rootView.findViewById(R.id.accountTypeValue);
        accountWaitingTimeLayout = rootView.findViewById(R.id.accountWaitingTime);
        accountWaitingTimeValue = rootView.findViewById(R.id.accountWaitingTimeValue);
        accountWaitingText = rootView.findViewById(R.id.accountWaiting);
        accountTitle = rootView.findViewById(R.id.accountTitle);
        accountClickLayout = rootView.findViewById(R.id.accountClickLayout);
        accountStartButton = rootView.findViewById(R.id.accountStartButton);
        accountPauseButton = rootView.findViewById(R.id.accountPauseButton);
        accountResumeButton = rootView.findViewById(R.id.accountResumeButton);
        accountWaitingButton = rootView.findViewById(R.id.accountWaitButton);
        sheath = rootView.findViewById(R.id.sheath);

        // Display measurements.
        DisplayMetrics metrics = new DisplayMetrics();
        // fullWidth comes from the screen width. normalWidth is the screen width too, except in
        // landscape, where UtilMethods supplies the internal meter width.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        fullWidth = metrics.widthPixels;
        int androidBarsHeight = metrics.heightPixels;
        normalHeight = getContext().getResources().getDimensionPixelSize(R.dimen.normal_meter);
        int footerHeight = getContext().getResources().getDimensionPixelSize(R.dimen.footer_height);

        // The button panel is measured here, before any layout pass, so its height can bound the
        // meter height below.
        buttonLayout.measure(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // on small screens (and landscape) height of meter becomes dependent on height of buttons, so
        // gets top aligned with buttons.
        int minMeterHeight = Math.max(footerHeight, buttonLayout.getMeasuredHeight());

        //adjust the fullHeight to remove the padding from the bottom of the meter
        int meterPadding = getResources().getDimensionPixelSize(R.dimen.meter_padding);
        largeDetailsHeight = getResources().getDimensionPixelSize(R.dimen.large_details);
        normalWidth = UtilMethods.isLandscape() ? UtilMethods.getInternalMeterWidth() : metrics.widthPixels;
        // fullHeight is the space left for the meter text in full-screen mode, e.g. a 1920 px
        // screen minus a 200 px button area, 300 px of large details and 20 px of padding gives
        // 1400 px.
        fullHeight = androidBarsHeight - minMeterHeight - largeDetailsHeight - meterPadding;

        // Reset look of meter.
        startButton.setVisibility(View.GONE);
        pauseButton.setVisibility(View.GONE);
        resumeButton.setVisibility(View.GONE);
        accountStartButton.setVisibility(View.GONE);
        accountPauseButton.setVisibility(View.GONE);
        accountResumeButton.setVisibility(View.GONE);
        accountTitle.setVisibility(View.GONE);

        // Sheath is collapsed.
        sheath.setVisibility(View.GONE);
        // Tapping the dimmed sheath closes whichever button panel is open.
        sheath.setOnClickListener(v -> {
            if (accountButtonLayout.getVisibility() == View.VISIBLE) {
                collapse(accountButtonLayout, sheath);
            }

            if (buttonLayout.getVisibility() == View.VISIBLE) {
                collapse(buttonLayout, sheath);
            }
        });

        // Start meter button.
        startButton.setOnClickListener(v -> {
            // A start is sent only when the job no longer needs a destination; otherwise the tap
            // does nothing.
            if (!JobController.isDestinationNeeded()) {
                // Stop any existing message.
                getMainActivity().stopLoading(uuidStartMeter);

                // The new request id drives a spinner, and the three meter buttons stay disabled
                // until doAfter sees a reply for it.
                uuidStartMeter = RalvirexMessenger.startMeter(null);
                pauseButton.setEnabled(false);
                startButton.setEnabled(false);
                resumeButton.setEnabled(false);
                getMainActivity().startLoading(uuidStartMeter);
            }
        });

        // Stop meter button.
        pauseButton.setOnClickListener(v -> {
            // Stop any existing message.
            getMainActivity().stopLoading(uuidStopMeter);

            // Tracked by uuidStopMeter in the same way as the start request.
            uuidStopMeter = RalvirexMessenger.stopMeter(false);
            pauseButton.setEnabled(false);
            startButton.setEnabled(false);
            resumeButton.setEnabled(false);
            getMainActivity().startLoading(uuidStopMeter);
        });

        // Resume meter button.
        resumeButton.setOnClickListener(v -> resumeMeter());

        // Start waiting button.
        waitingButton.setOnClickListener(v -> {
            // Waiting is started directly through Connection with no reply tracking; the button is
            // hidden at once and the panel closed.
            Connection.startMeterWaiting();
            waitingButton.setVisibility(View.GONE);
            collapse(buttonLayout, sheath);
        });

        // Shared by the large and normal buttons and toggled on Configuration.largeMeter.
        // largeExpand receives the flag before it is set, so when the flag is false the
        // full-screen animation runs and the flag then becomes true. A temporary shrink is cleared
        // in either branch.
        View.OnClickListener bigMeterClickListener = v -> {
            if (!Configuration.largeMeter) {
                largeExpand(mMeterText, cardView, details1, details2, getMainActivity(), Configuration.largeMeter);
                Configuration.largeMeter = true;
                Configuration.largeMeterTempShrunk = false;
                largeButton.setVisibility(View.GONE);
                normalButton.setVisibility(View.VISIBLE);
            } else {
                handleLargeCollapse();
            }

            collapse(buttonLayout, sheath);
        };

        // The large and normal meter buttons.
        largeButton.setOnClickListener(bigMeterClickListener);
        normalButton.setOnClickListener(bigMeterClickListener);

        // Account meter - start.
        accountStartButton.setOnClickListener(v -> {
            // The account buttons send odometer commands through Connection without tracking a
            // reply, and close the panel straight away.
            Connection.changeOdometer(IRalvirexService.OdometerCommand.RESUME);
            collapse(accountButtonLayout, sheath);
        });

        // Account meter - stop.
        accountPauseButton.setOnClickListener(v -> {
            Connection.changeOdometer(IRalvirexService.OdometerCommand.STOP);
            collapse(accountButtonLayout, sheath);
        });

        // Account meter - resume.
        accountResumeButton.setOnClickListener(v -> resumeMeter());

        // Account meter - start waiting.
        accountWaitingButton.setOnClickListener(v -> {
            Connection.changeOdometer(IRalvirexService.OdometerCommand.START_WAITING);
            collapse(accountButtonLayout, sheath);
        });

        // Update meter display.
        update();

        return rootView;
    }

    /**
     * Passes the current flag before clearing it, so the collapse animation runs only if the meter
     * was full size, while the menu is unlocked and content shown in every case. Both flags end
     * false and the large button is offered again.
     */
    private void handleLargeCollapse() {
        largeCollapse(mMeterText, cardView, details1, details2, getMainActivity(), Configuration.largeMeter);
        Configuration.largeMeter = false;
        Configuration.largeMeterTempShrunk = false;
        largeButton.setVisibility(View.VISIBLE);
        normalButton.setVisibility(View.GONE);
    }

    /**
     * Sends one automatic start when StatusController.isPoB() holds and the job is a booking-code
     * job. It requires that no start request is pending and that no start reply has yet been
     * received.
     */
    private void checkIfShouldAutoStartMeter() {
        if (StatusController.isPoB() && JobController.isBookingCodeJob() && uuidStartMeter == null && !meterHasBeenStarted) {
            getMainActivity().stopLoading(uuidStartMeter);

            uuidStartMeter = RalvirexMessenger.startMeter(null);
            getMainActivity().startLoading(uuidStartMeter);
        }
    }

    /**
     * Fits the fixed-price text to the screen after a layout pass. It removes itself so each
     * registration runs once, and re-registers only after changing gravity, so the next layout is
     * checked again.
     */
    @Override
    public void onGlobalLayout() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        // Nothing is done while no price text is shown.
        if (mValue.length() > 0) {
            int location[] = new int[2];
            mValue.getLocationOnScreen(location);

            // Width needed is the price's left edge on screen plus the price and promo text widths
            // plus 75 dp and 20 sp, truncated to int. E.g. left edge 40, texts 300 and 200, and 75
            // dp = 150 px and 20 sp = 40 px on a 2.0 screen give 730 px, which overflows a 720 px
            // screen by 10.
            int width = location[0] + Math.round(
                    mValue.getPaint().measureText(mValue.getText().toString())
                            + mJobPromo.getPaint().measureText(mJobPromo.getText().toString())
            );

            width += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
            width += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());

            DisplayMetrics displayMetrics = new DisplayMetrics();
            getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fixedView.getLayoutParams();
            // On overflow, a centred label is first moved to START and rechecked; once it is at
            // START, a looping slide left by the overflow starts if none exists yet.
            if (width > screenWidth) {
                if (params.gravity == Gravity.CENTER) {
                    params.gravity = Gravity.START;
                    fixedView.setLayoutParams(params);

                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                } else if (priceAnim == null) {
                    int difference = width - screenWidth;
                    // Moves the label left by exactly the overflow over 5 s, after a 2.5 s delay,
                    // and holds the end position.
                    priceAnim = new TranslateAnimation(0, -difference, 0, 0);
                    priceAnim.setStartOffset(2500);
                    priceAnim.setDuration(5000);
                    priceAnim.setFillAfter(true);
                    priceAnim.setInterpolator(new LinearInterpolator());
                    priceAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Each run restarts 2.5 s after it ends, but only while priceAnim is
                            // still set, so clearing priceAnim stops the loop at its next restart.
                            Handler handler = new Handler();
                            //after pausing for the 2.5 second, repeats the animation
                            Runnable r = () -> {
                                if (priceAnim != null) {
                                    fixedView.startAnimation(priceAnim);
                                }
                            };
                            handler.postDelayed(r, 2500);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });

                    fixedView.startAnimation(priceAnim);
                }
            } else {
                // The text fits, so the restart loop is ended and a START-aligned label is centred
                // again and rechecked.
                priceAnim = null;
                if (params.gravity == Gravity.START) {
                    params.gravity = Gravity.CENTER;
                    fixedView.setLayoutParams(params);

                    rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
                }
            }
        }
    }

    /*
   On resume.
    */
    @Override
    public void onResume() {
        super.onResume();

        // Add listeners.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        // The casts choose which attach overload to call, so the fragment is registered once as a
        // meter state listener and once as a tariff listener.
        MeterController.attach((MeterController.MeterStateListener) this);
        MeterController.attach((MeterController.MeterTariffListener) this);
        OdoMeterController.attach(this);
        StatusController.attach(this);
        RalvirexMessenger.attach(this);

        // Restore any messages.
        if (UUIDStore.getUUID(getClass(), UUID_START_METER) != null) {
            uuidStartMeter = UUIDStore.getUUID(getClass(), UUID_START_METER);
        }

        uuidStopMeter = UUIDStore.getUUID(getClass(), UUID_STOP_METER);
        uuidResumeMeter = UUIDStore.getUUID(getClass(), UUID_RESUME_METER);

        // A pending request restored after a pause keeps the meter buttons disabled and its
        // spinner running until doAfter matches the reply.
        if (uuidStartMeter != null || uuidStopMeter != null || uuidResumeMeter != null) {
            pauseButton.setEnabled(false);
            startButton.setEnabled(false);
            resumeButton.setEnabled(false);
        }

        if (uuidStartMeter != null) {
            getMainActivity().startLoading(uuidStartMeter);
        }

        if (uuidStopMeter != null) {
            getMainActivity().startLoading(uuidStopMeter);
        }

        if (uuidResumeMeter != null) {
            getMainActivity().startLoading(uuidResumeMeter);
        }

        // A pending timetable request only shows a spinner; it does not disable the buttons.
        meterTimetableUUID = UUIDStore.getUUID(getClass(), METER_TIMETABLE_UUID);
        if (meterTimetableUUID != null) {
            getMainActivity().startLoading(meterTimetableUUID);
        }
    }

    /*
    On Pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Remove listeners.
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        MeterController.remove((MeterController.MeterStateListener) this);
        MeterController.remove((MeterController.MeterTariffListener) this);
        OdoMeterController.remove(this);
        StatusController.remove(this);
        RalvirexMessenger.remove(this);

        // The ids are stored before the spinners are stopped, so onResume can restore both. While
        // paused, this fragment is detached from RalvirexMessenger.
        UUIDStore.addUUID(getClass(), UUID_START_METER, uuidStartMeter);
        UUIDStore.addUUID(getClass(), UUID_STOP_METER, uuidStopMeter);
        UUIDStore.addUUID(getClass(), UUID_RESUME_METER, uuidResumeMeter);
        UUIDStore.addUUID(getClass(), METER_TIMETABLE_UUID, meterTimetableUUID);

        // Ensure any messages are stopped before we move away.
        if (uuidStartMeter != null) {
            getMainActivity().stopLoading(uuidStartMeter);
        }

        if (uuidStopMeter != null) {
            getMainActivity().stopLoading(uuidStopMeter);
        }

        if (uuidResumeMeter != null) {
            getMainActivity().stopLoading(uuidResumeMeter);
        }

        if (meterTimetableUUID != null) {
            getMainActivity().stopLoading(meterTimetableUUID);
        }
    }

    /**
     * Hides the card whatever the job state, except that the meter companion branch of update() is
     * checked first. unforceHideMeter undoes it, and both re-run update() at once.
     */
    public void forceHideMeter() {
        isForceHidden = true;
        update();
    }

    public void unforceHideMeter() {
        isForceHidden = false;
        update();
    }

    /**
     * Update meter state and so show or hide the meter depending on whether waiting for a job etc,
     * it may show the internal or 3rd party meter, the account view, or an estimated fare for the
     * job.
     */
    public void update() {
        // Does nothing before onCreateView has inflated the view.
        if (rootView != null) {
            // Card width follows the full-screen flag on every update, including when the flag is
            // set but the meter is temporarily shrunk.
            if (Configuration.largeMeter) {
                cardView.getLayoutParams().width = fullWidth;
            } else {
                cardView.getLayoutParams().width = normalWidth;
            }

            TaxiStateController.StateInterface taxiState = TaxiStateController.getState();

            // The first matching branch wins, in this order: the companion meter (card shown,
            // every sub-view hidden); a forced hide or a job offer; the internal meter outside
            // StateMain; the account view for a recalculated fare; then a fixed price outside
            // StateMain and StateArrivedAtDestination.
            if (MeterController.isUsingMeterCompanion()) {
                setRootVisible();
                meterView.setVisibility(View.GONE);
                fixedView.setVisibility(View.GONE);
                accountView.setVisibility(View.GONE);
            } else if (isForceHidden || JobOfferController.isOffering()) {
                rootView.setVisibility(View.GONE);
                meterView.setVisibility(View.GONE);
                fixedView.setVisibility(View.GONE);
                accountView.setVisibility(View.GONE);
            } else if (!(taxiState instanceof StateMain) && (!JobController.isFareRecalculated() && MeterController.isUsingInternalMeter())) {
                setRootVisible();
                meterView.setVisibility(View.VISIBLE);
                fixedView.setVisibility(View.GONE);
                accountView.setVisibility(View.GONE);
                RalvirexMeterState meterState = MeterController.getMeterState();

                // A missing state or mode is shown as NOT_INITIALISED, which displays the error
                // text and lets a tap request the meter timetable.
                if (meterState == null || meterState.State == null) {
                    handleMeterState(RalvirexMeterState.Mode.NOT_INITIALISED);
                } else {
                    handleMeterState(meterState.State);
                }
            } else if (!(taxiState instanceof StateMain) && JobController.isFareRecalculated()) {
                setRootVisible();
                meterView.setVisibility(View.GONE);
                fixedView.setVisibility(View.GONE);
                accountView.setVisibility(View.VISIBLE);
                handleAccountMeter();
            } else if (!(taxiState instanceof StateMain) && !(taxiState instanceof StateArrivedAtDestination) && UtilMethods.showFixedMeter()) {
                setRootVisible();
                meterView.setVisibility(View.GONE);
                fixedView.setVisibility(View.VISIBLE);
                accountView.setVisibility(View.GONE);
                handleFixedMeter();
            } else {
                rootView.setVisibility(View.GONE);
                meterView.setVisibility(View.GONE);
                fixedView.setVisibility(View.GONE);
                accountView.setVisibility(View.GONE);
            }

            // Start the meter if a booking is in use and the meter hasn't been started yet.
            checkIfShouldAutoStartMeter();

            // Update meter when there has been a change in account view.
            updateAccountMeter();

            if (StatusController.getStatus() != null) {
                if (StatusController.getStatus().Status == RalvirexStatus.StatusType.CLEAR) {
                    oldState = null;
                }
            }
        }
    }

    /*
    Set root visible and bring to the front of the view.
     */
    private void setRootVisible() {
        // bringToFront moves the card above its siblings, and requestLayout on the parent makes
        // the new order take effect. Any exception is ignored so update() carries on.
        try {
            rootView.setVisibility(View.VISIBLE);

            if (rootView.getParent() != null) {
                rootView.bringToFront();
                rootView.getParent().requestLayout();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the job's PRICE item and sizes the fixed layout to the text; with no price the card is
     * hidden.
     */
    private void handleFixedMeter() {
        String fixedMeterAmount = JobController.getJobItemValue(JobController.StageTag.PRICE);

        if (fixedMeterAmount != null) {
            rootView.setVisibility(View.VISIBLE);
            cardView.setAlpha(1);
            mValue.setText(fixedMeterAmount);

            // Without a discount, the layout is exactly as wide as the price text.
            int extraWidth = Math.round(mValue.getPaint().measureText(mValue.getText().toString()));

            // A driver-paid discount appends " +" to the price and shows the discount in the promo
            // view, marked " (%)" when it is a percentage. The width then adds the promo text plus
            // the same 75 dp and 20 sp that onGlobalLayout uses.
            if (JobController.hasDiscount() && JobController.isDriverPaidDiscount()) {
                mValue.append(" +");

                int extendedWidth = Math.round(mValue.getPaint().measureText(mValue.getText().toString()));
                String discountAmount = DataStore.getCurrencyString(JobController.getDiscount())
                        + (JobController.isDiscountPercentage() ? " (%)" : "");
                mJobPromo.setText(discountAmount);

                extraWidth = extendedWidth + Math.round(mJobPromo.getPaint().measureText(mJobPromo.getText().toString()));
                extraWidth += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
                extraWidth += TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics());

                promoContainer.setVisibility(View.VISIBLE);
            } else {
                // Reset promo message.
                mJobPromo.setText("");
                promoContainer.setVisibility(View.GONE);
            }

            // onGlobalLayout measures the texts again for its overflow check and does not read
            // this width.
            fixedView.getLayoutParams().width = extraWidth;
        } else {
            rootView.setVisibility(View.GONE);
        }
    }

    /*
    Handle the account meter display.
     */
    private void handleAccountMeter() {
        // The waiting label and waiting button are never both shown: the label while waiting, the
        // button only in STATE_ACTIVE. updateAccountMeter runs after this in update() and hides
        // both when automatic waiting time is off.
        if (OdoMeterController.isWaiting()) {
            accountWaitingText.setVisibility(View.VISIBLE);
            accountWaitingButton.setVisibility(View.GONE);
        } else {
            accountWaitingText.setVisibility(View.GONE);

            // Waiting can only be started from odometer state 1.
            if (OdoMeterController.getMeterDetails().State == RalvirexOdometerState.STATE_ACTIVE) {
                accountWaitingButton.setVisibility(View.VISIBLE);
            } else {
                accountWaitingButton.setVisibility(View.GONE);
            }
        }

        accountTypeLayout.setVisibility(View.VISIBLE);
        accountDistanceLayout.setVisibility(View.VISIBLE);
        // The title is hidden but still coloured and filled in, so expandMeterText or
        // updateAccountMeter can show it without further setup.
        accountTitle.setVisibility(View.GONE);
        accountTitle.setTextColor(ContextCompat.getColor(getContext(), R.color.meter_red));

        // Taps toggle the panel only while no payment is required; while payment is required they
        // can only close it.
        if (!StatusController.paymentRequired()) {
            accountClickLayout.setOnClickListener(v -> {
                if (accountButtonLayout.getVisibility() == View.GONE) {
                    expand(accountButtonLayout, sheath);
                } else {
                    collapse(accountButtonLayout, sheath);
                }
            });
        } else {
            accountClickLayout.setOnClickListener(v -> {
                if (accountButtonLayout.getVisibility() != View.GONE) {
                    collapse(accountButtonLayout, sheath);
                }
            });
        }

        accountDetails.setAlpha(1);
        accountDetails.setVisibility(View.VISIBLE);
        cardView.setAlpha(1);

        // These values come from the controller getters, whereas updateAccountMeter reads the same
        // figures from the odometer details object.
        accountDistanceValue.setText(OdoMeterController.formatDistance(OdoMeterController.getDistance()));
        accountWaitingTimeValue.setText(OdoMeterController.formatTime(OdoMeterController.getWaitingTime()));
        accountTitle.setText(getString(JobController.getPaymentType().getTextId()));
        accountTypeValue.setText(getString(JobController.getPaymentType().getTextId()));

        TaxiStateController.TaxiState currentState = TaxiStateController.getCurrentState();

        // In the arrived, payment-required and main states the view is reduced through
        // expandMeterText; other states keep the full details, as the switch has no default.
        switch (currentState) {
            case ARRIVED_AT_DESTINATION:
            case PAYMENT_REQUIRED:
            case MAIN:
                expandMeterText();
                break;
        }
    }

    /**
     * Update the account meter details and buttons for the current odometer state.
     */
    private void updateAccountMeter() {
        // Acts only for a recalculated fare; otherwise it returns without touching any view, so
        // calling it from every update and odometer change has no effect outside account jobs.
        if (JobController.isFareRecalculated()) {
            RalvirexOdometerState meterDetails = OdoMeterController.getMeterDetails();
            accountDistanceValue.setText(OdoMeterController.formatDistance(meterDetails.Distance));
            accountWaitingTimeValue.setText(OdoMeterController.formatTime(meterDetails.WaitingTimeMinutes));

            // With automatic waiting time off, the waiting row, button and label are all hidden,
            // whatever the odometer state.
            if (!Configuration.recalculateFareAutomaticWaitingTime) {
                accountWaitingTimeLayout.setVisibility(View.GONE);
                accountWaitingButton.setVisibility(View.GONE);
                accountWaitingText.setVisibility(View.GONE);
            } else if (meterDetails.State == RalvirexOdometerState.STATE_WAITING) {
                accountWaitingText.setVisibility(View.VISIBLE);
                accountWaitingButton.setVisibility(View.GONE);
            } else {
                accountWaitingText.setVisibility(View.GONE);
                accountWaitingButton.setVisibility(meterDetails.State == RalvirexOdometerState.STATE_ACTIVE ? View.VISIBLE : View.GONE);
            }

            // Only closes the buttons, never opens them.
            View.OnClickListener collapseListener = v -> {
                if (accountButtonLayout.getVisibility() != View.GONE) {
                    collapse(accountButtonLayout, sheath);
                }
            };

            View.OnClickListener toggleListener = v -> {
                if (accountButtonLayout.getVisibility() != View.GONE) {
                    collapse(accountButtonLayout, sheath);
                } else {
                    expand(accountButtonLayout, sheath);
                }
            };

            // Arrival is checked before the odometer state and shows the red summary with only the
            // resume button. Otherwise OFF shows paused colours and no buttons, STOPPED offers
            // start, and any other state, waiting included, shows red values and pause.
            if (TaxiStateController.getCurrentState() == TaxiStateController.TaxiState.ARRIVED_AT_DESTINATION) {
                int color = ContextCompat.getColor(getContext(), R.color.meter_red);
                accountWaitingTimeValue.setTextColor(color);
                accountDistanceValue.setTextColor(color);
                accountTypeValue.setTextColor(color);
                accountDetails.setVisibility(View.GONE);
                accountTitle.setVisibility(View.VISIBLE);
                accountStartButton.setVisibility(View.GONE);
                accountPauseButton.setVisibility(View.GONE);
                accountResumeButton.setVisibility(View.VISIBLE);
                // While payment is required even a state with buttons gets the close-only
                // listener, so the panel cannot be opened.
                accountClickLayout.setOnClickListener(!StatusController.paymentRequired() ? toggleListener : collapseListener);
            } else if (meterDetails.State == RalvirexOdometerState.STATE_OFF) {
                int color = ContextCompat.getColor(getContext(), R.color.meter_paused);
                accountWaitingTimeValue.setTextColor(color);
                accountDistanceValue.setTextColor(color);
                accountTypeValue.setTextColor(color);
                accountTitle.setVisibility(View.GONE);
                accountStartButton.setVisibility(View.GONE);
                accountPauseButton.setVisibility(View.GONE);
                accountResumeButton.setVisibility(View.GONE);
                accountClickLayout.setOnClickListener(collapseListener);
            } else if (meterDetails.State == RalvirexOdometerState.STATE_STOPPED) {
                int color = ContextCompat.getColor(getContext(), R.color.meter_paused);
                accountWaitingTimeValue.setTextColor(color);
                accountDistanceValue.setTextColor(color);
                accountTypeValue.setTextColor(color);
                accountStartButton.setVisibility(View.VISIBLE);
                accountPauseButton.setVisibility(View.GONE);
                accountResumeButton.setVisibility(View.GONE);
                accountClickLayout.setOnClickListener(!StatusController.paymentRequired() ? toggleListener : collapseListener);
            } else {
                int color = ContextCompat.getColor(getContext(), R.color.meter_red);
                accountWaitingTimeValue.setTextColor(color);
                accountDistanceValue.setTextColor(color);
                accountTypeValue.setTextColor(color);
                accountTitle.setVisibility(View.GONE);
                accountStartButton.setVisibility(View.GONE);
                accountPauseButton.setVisibility(View.VISIBLE);
                accountResumeButton.setVisibility(View.GONE);
                accountClickLayout.setOnClickListener(!StatusController.paymentRequired() ? toggleListener : collapseListener);
            }
        }
    }

    /**
     * The host activity cast to MainActivity; getActivity() returns null while the fragment is not
     * attached.
     */
    private MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * On save instance.
     *
     * @param outState the state of the page to be saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves nothing extra; onPause keeps the pending request ids in UUIDStore instead.
        super.onSaveInstanceState(outState);
    }

    /**
     * Set up meter tariff.
     */
    private void setupMeterTariff() {
        // While waiting, the waiting labels show and the waiting button is hidden. The button is
        // never shown again here; handleMeterState decides that.
        if (MeterController.isWaiting()) {
            waitingButton.setVisibility(View.GONE);
            waitingText1.setVisibility(View.VISIBLE);
            waitingText2.setVisibility(View.VISIBLE);
        } else {
            waitingText1.setVisibility(View.GONE);
            waitingText2.setVisibility(View.GONE);
        }

        // A fixed price swaps the tariff label text and hides the tariff name in both the compact
        // and large rows.
        if (MeterController.isFixedPrice()) {
            mTariffLabel1.setText(R.string.fixed_price);
            mTariffType1.setVisibility(View.GONE);
            mTariffLabel2.setText(R.string.fixed_price);
            mTariffType2.setVisibility(View.GONE);
        } else {
            mTariffLabel1.setText(R.string.tariff_label);
            mTariffLabel2.setText(R.string.tariff_label);
            mTariffType1.setText(MeterController.getTariffName());
            mTariffType1.setVisibility(View.VISIBLE);
            mTariffType2.setText(MeterController.getTariffName());
            mTariffType2.setVisibility(View.VISIBLE);
        }

        // Only show the tariff button when manual tariffs can be chosen.
        if (!MeterController.isFixedPrice() && MeterController.isManualTariffsAvailable()) {
            tariffButton.setOnClickListener(v -> getMainActivity().showTariffSelection(false));
            tariffButton.setVisibility(View.VISIBLE);
        } else {
            tariffButton.setVisibility(View.GONE);
        }
    }

    /**
     * Handle the meter state. This handles when the data has changed within the meter. This will
     * display an error message instead of the meter info if an error occurs. Such as the meter
     * information isn't available etc.
     *
     * @param state the current meter state.
     */
    private void handleMeterState(RalvirexMeterState.Mode state) {
        // errorMessage stays null only for FOR_HIRE, HIRED and STOPPED, which just recolour the
        // fare. Every other mode, including any not listed through default, becomes an error text.
        String errorMessage = null;

        switch (state) {
            case NOT_INITIALISED:
                errorMessage = getString(R.string.not_initialised);
                break;
            case FOR_HIRE:
                mMeterText.setTextColor(ContextCompat.getColor(getContext(), R.color.meter_paused));
                break;
            case HIRED:
                mMeterText.setTextColor(ContextCompat.getColor(getContext(), R.color.meter_red));
                break;
            case NOT_CALIBRATED:
                errorMessage = getString(R.string.not_calibrated);
                break;
            case STOPPED:
                mMeterText.setTextColor(ContextCompat.getColor(getContext(), R.color.meter_paused));
                break;
            case DISABLED:
                errorMessage = getString(R.string.disabled);
                break;
            case INVALID_GPS:
                errorMessage = getString(R.string.invalid_gps);
                break;
            case CHECK_PRINTER:
                errorMessage = getString(R.string.check_printer);
                break;
            default:
                errorMessage = getString(R.string.not_available);
        }

        // Display the appropriate buttons for the state of the meter.
        if (state == RalvirexMeterState.Mode.HIRED) {
            // When we are hired show the waiting/stop button.
            if (!MeterController.isWaiting() && MeterController.isManualWaitingEnabled()) {
                waitingButton.setVisibility(View.VISIBLE);
            } else {
                waitingButton.setVisibility(View.GONE);
            }

            // HIRED offers pause. Waiting is offered only when manual waiting is enabled and the
            // meter is not already waiting.
            pauseButton.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.GONE);
        } else {
            // Otherwise set the meter to its start mode.
            waitingButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.GONE);

            // Don't display if still looking at old meter data.
            if (state == RalvirexMeterState.Mode.FOR_HIRE && JobController.getMeterUsed()) {
                startButton.setVisibility(View.GONE);
            } else {
                startButton.setVisibility(View.VISIBLE);
            }
        }

        // An error replaces the fare and detail rows with the message, logs it, and forces the
        // meter back to normal size.
        if (errorMessage != null) {
            iMeterMessage.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
            iMeterMessage.setText(errorMessage);
            MainApplication.log(Log.ERROR, "ANDROB01", "Meter Error: " + errorMessage);
            mMeterText.setVisibility(View.GONE);
            mDistanceLayout1.setVisibility(View.GONE);
            mDistanceLayout2.setVisibility(View.GONE);
            mTariffLayout1.setVisibility(View.GONE);
            mTariffLayout2.setVisibility(View.GONE);
            iMeterMessage.setVisibility(View.VISIBLE);

            if (state == RalvirexMeterState.Mode.NOT_INITIALISED) {
                // Only NOT_INITIALISED is tappable. A tap re-requests the meter timetable after
                // checking, at tap time, that the internal meter is still in use and still
                // uninitialised.
                clickLayout.setOnClickListener(v -> {
                    if (MeterController.isUsingInternalMeter()) {
                        if (MeterController.getMeterState() != null && MeterController.getMeterState().State == RalvirexMeterState.Mode.NOT_INITIALISED) {
                            getMainActivity().stopLoading(meterTimetableUUID);

                            meterTimetableUUID = RalvirexMessenger.requestMeterTimetable();
                            getMainActivity().startLoading(meterTimetableUUID);
                        }
                    }
                });
            } else {
                clickLayout.setOnClickListener(null);
            }

            // Runs on every error, so it also unlocks the menu and clears both full-screen flags
            // even when the meter was not large.
            handleLargeCollapse();
        } else {
            iMeterMessage.setVisibility(View.GONE);
            mDistanceLayout1.setVisibility(View.VISIBLE);
            mDistanceLayout2.setVisibility(View.VISIBLE);
            mTariffLayout1.setVisibility(View.VISIBLE);
            mTariffLayout2.setVisibility(View.VISIBLE);
            mMeterText.setVisibility(View.VISIBLE);

            // With a valid reading, tapping the card toggles the button panel.
            clickLayout.setOnClickListener(v -> {
                if (buttonLayout.getVisibility() == View.GONE) {
                    expand(buttonLayout, sheath);
                } else {
                    collapse(buttonLayout, sheath);
                }
            });

            // Sizes are set directly, without animation, to match the flags: compact when not full
            // screen or temporarily shrunk, full size otherwise.
            if (!Configuration.largeMeter || Configuration.largeMeterTempShrunk) {
                // Set data elements to correct height.
                mMeterText.getLayoutParams().height = normalHeight;
                details2.getLayoutParams().height = 1;
                details1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                details1.setAlpha(1);
                details2.setAlpha(0);
                details1.setVisibility(View.VISIBLE);
                details2.setVisibility(View.GONE);
                largeButton.setVisibility(View.VISIBLE);
                normalButton.setVisibility(View.GONE);
                cardView.setAlpha(1);
            } else {
                // Set data elements to correct height depending on state page is in.
                mMeterText.getLayoutParams().height = fullHeight;
                cardView.getLayoutParams().width = fullWidth;
                details2.getLayoutParams().height = largeDetailsHeight;
                details1.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                details1.setAlpha(0);
                details2.setAlpha(1);
                details1.setVisibility(View.GONE);
                details2.setVisibility(View.VISIBLE);
                largeButton.setVisibility(View.GONE);
                normalButton.setVisibility(View.VISIBLE);
                cardView.setAlpha(1);
            }
        }

        TaxiStateController.TaxiState currentState = TaxiStateController.getCurrentState();

        // Once the job is at destination, needs payment or is finished, collapse the large meter and show the summary view.
        if (currentState == TaxiStateController.TaxiState.ARRIVED_AT_DESTINATION
                || currentState == TaxiStateController.TaxiState.PAYMENT_REQUIRED
                || currentState == TaxiStateController.TaxiState.MAIN) {
            handleLargeCollapse();

            // The fare is drawn in the paused colour when for-hire still shows the previous job's
            // fare, and in red otherwise.
            if (state == RalvirexMeterState.Mode.FOR_HIRE && JobController.getMeterUsed()) {
                mMeterText.setTextColor(ContextCompat.getColor(getContext(), R.color.meter_paused));
            } else {
                mMeterText.setTextColor(ContextCompat.getColor(getContext(), R.color.meter_red));
            }

            expandMeterText();
        }

        // Runs after the sizing above, so an automatic expand animates from the layout that was
        // just applied.
        handleAutoExpandMeter(state);

        // Trigger a cost and distance update, as states may have changed.
        onDistanceChanged(MeterController.getDistance());

        onCostChanged(MeterController.getFare(), MeterController.getExtras());

        // Setup tariff.
        setupMeterTariff();
    }

    /*
    When the meter becomes hired, expand to full screen if the full screen meter setting is on,
    unless the Clover payment screen is visible.
    */
    private void handleAutoExpandMeter(RalvirexMeterState.Mode state) {
        // Only a change of mode counts, and oldState is updated only while the full-screen setting
        // is on, so turning the setting on later still reacts to the current mode.
        if (oldState != state && SettingsController.getFullScreenMeter()) {
            oldState = state;

            switch (state) {
                case HIRED:
                    // The context is cast to MainActivity for its fragment manager; the loop stops
                    // at the first visible fragment of the checked type.
                    MainActivity activity = (MainActivity) getContext();
                    boolean isCloverVisible = false;

                    if (activity != null) {
                        List<Fragment> mainFragments = activity.getSupportFragmentManager().getFragments();

                        for (Fragment fragment : mainFragments) {
                            if (fragment instanceof CloverConnectFragment && fragment.isVisible()) {
                                isCloverVisible = true;
                                break;
                            }
                        }
                    }

                    // largeExpand animates only when the meter is not already full size, that is
                    // when largeMeter is false or the meter is temporarily shrunk; either way both
                    // flags end in the full-size setting.
                    if (!isCloverVisible) {
                        largeExpand(mMeterText, cardView, details1, details2, getMainActivity(),
                                Configuration.largeMeter && !Configuration.largeMeterTempShrunk);
                        Configuration.largeMeter = true;
                        Configuration.largeMeterTempShrunk = false;
                        largeButton.setVisibility(View.GONE);
                        normalButton.setVisibility(View.VISIBLE);
                    }
            }
        }
    }

    /**
     * When the waiting time has changed.
     */
    @Override
    public void onWaitChanged() {
    }

    /**
     * When the meter tariff has been changed update this.
     */
    @Override
    public void onMeterTariffChanged() {
        // Only renames the tariff; switching to or from fixed price is handled by setupMeterTariff
        // through onMeterTimetableChanged.
        String tariffName = MeterController.getTariffName();
        mTariffType1.setText(tariffName);
        mTariffType2.setText(tariffName);
    }

    /**
     * Update tariff items.
     */
    @Override
    public void onMeterTimetableChanged() {
        setupMeterTariff();
    }

    /**
     * Update the meter when the status changes.
     */
    @Override
    public void onStatusChanged() {
        update();
    }

    /**
     * On meter state changed.
     *
     * @param state the new state of the interface.
     */
    @Override
    public void onStateChanged(RalvirexMeterState.Mode state) {
        // The passed mode is not used; update() reads the state from MeterController again.
        update();
    }

    /**
     * On distance changed.
     *
     * @param distance the new distance value.
     */
    @Override
    public void onDistanceChanged(long distance) {
        // The distance argument is ignored: the text comes from MeterController.formatDistance
        // given getActivity(), and both detail rows get the same string.
        String distanceString = MeterController.formatDistance(getActivity());
        mDistanceValue1.setText(distanceString);
        mDistanceValue2.setText(distanceString);
    }

    /**
     * On price changed.
     *
     * @param price  the new cost of the distance driven.
     * @param extras any extras added to the meter.
     */
    @Override
    public void onCostChanged(int price, int extras) {
        // Three cases. For-hire on a job that used the meter shows the old fare plus old extras
        // (e.g. 1250 + 200 = 1450). HIRED, or any job that used the meter, shows price + extras
        // with the flag true. Otherwise it shows price + extras with the flag false.
        RalvirexMeterState meterState = MeterController.getMeterState();
        RalvirexMeterState.Mode mode = meterState != null ? meterState.State : null;

        if (mode == RalvirexMeterState.Mode.FOR_HIRE && JobController.getMeterUsed()) {
            int cost = MeterController.getOldFare() + MeterController.getOldExtras();
            mMeterText.setText(MeterController.createMeterText(cost, true));
        } else {
            String meterText = mode == RalvirexMeterState.Mode.HIRED
                    || JobController.getMeterUsed() ? MeterController.createMeterText(price + extras,
                    true) :
                    MeterController.createMeterText(price + extras, false);

            mMeterText.setText(meterText);
        }
    }

    /**
     * Handle details changed.
     */
    @Override
    public void onDetailsChanged() {
        // Odometer changes refresh only the account values and buttons; they do not re-choose
        // which view is shown.
        updateAccountMeter();
    }

    /**
     * Restores a meter that is full size but temporarily shrunk, passing false so the animation
     * runs. In every case an open button panel is closed.
     */
    public void largeExpand() {
        if (Configuration.largeMeter && Configuration.largeMeterTempShrunk) {
            largeExpand(mMeterText, cardView, details1, details2, getMainActivity(), false);
            Configuration.largeMeterTempShrunk = false;
            largeButton.setVisibility(View.GONE);
            normalButton.setVisibility(View.VISIBLE);
        }

        if (buttonLayout.getVisibility() == View.VISIBLE) {
            collapse(buttonLayout, sheath);
        }
    }

    /**
     * Temporarily shrinks a full-size meter but keeps largeMeter true, so largeExpand() can
     * restore it; an open panel is closed either way.
     */
    public void largeCollapse() {
        if (Configuration.largeMeter && !Configuration.largeMeterTempShrunk) {
            largeCollapse(mMeterText, cardView, details1, details2, getMainActivity(), true);
            Configuration.largeMeterTempShrunk = true;
            largeButton.setVisibility(View.VISIBLE);
            normalButton.setVisibility(View.GONE);
        }

        if (buttonLayout.getVisibility() == View.VISIBLE) {
            collapse(buttonLayout, sheath);
        }
    }

    /**
     * On back pressed.
     *
     * @return consumed or not.
     */
    public boolean onBackPressed() {
        // Back first closes an open button panel, then leaves full-screen mode, each step
        // consuming the press; otherwise the press is passed on.
        if (buttonLayout.getVisibility() == View.VISIBLE) {
            collapse(buttonLayout, sheath);
            return true;
        }

        if (Configuration.largeMeter) {
            handleLargeCollapse();
            return true;
        }

        return false;
    }

    /**
     * Matches a messenger reply against the four pending ids, at most one per reply, and returns
     * true when the reply belonged to this fragment.
     */
    @Override
    public boolean doAfter(RalvirexMessenger.ResponseObject response) {
        // If this is intended meterMessage response set message.
        boolean consumed = false;
        if (UtilMethods.isMessage(uuidStartMeter, response)) {
            // The spinner and id are cleared before the outcome is read. A retry gets a fresh id
            // from retryDialog, which is tracked like the original.
            getMainActivity().stopLoading(uuidStartMeter);
            uuidStartMeter = null;
            // Set on any reply, success or not, which ends automatic starting.
            meterHasBeenStarted = true;
            if (response.isRetry()) {
                uuidStartMeter = getMainActivity().retryDialog(response);
                getMainActivity().startLoading(uuidStartMeter);
            } else if (response.isSuccess()) {
                pauseButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                collapse(buttonLayout, sheath);
            }
            consumed = true;
        } else if (UtilMethods.isMessage(uuidStopMeter, response)) {
            getMainActivity().stopLoading(uuidStopMeter);
            uuidStopMeter = null;

            if (response.isRetry()) {
                uuidStopMeter = getMainActivity().retryDialog(response);
                getMainActivity().startLoading(uuidStopMeter);
            } else if (response.isSuccess()) {
                pauseButton.setVisibility(View.GONE);
                startButton.setVisibility(View.VISIBLE);
                resumeButton.setVisibility(View.GONE);
                collapse(buttonLayout, sheath);
            }
            consumed = true;
        } else if (UtilMethods.isMessage(uuidResumeMeter, response)) {
            getMainActivity().stopLoading(uuidResumeMeter);
            uuidResumeMeter = null;

            if (response.isRetry()) {
                uuidResumeMeter = getMainActivity().retryDialog(response);
                getMainActivity().startLoading(uuidResumeMeter);
            } else if (response.isSuccess()) {
                pauseButton.setVisibility(View.VISIBLE);
                startButton.setVisibility(View.GONE);
                resumeButton.setVisibility(View.GONE);
                collapse(buttonLayout, sheath);
                // A successful resume also steps TaxiStateController back to its previous state.
                TaxiStateController.goToPreviousState();
            }
            consumed = true;
        } else if (UtilMethods.isMessage(meterTimetableUUID, response)) {
            getMainActivity().stopLoading(meterTimetableUUID);
            meterTimetableUUID = null;
            if (response.isRetry()) {
                meterTimetableUUID = getMainActivity().retryDialog(response);
                getMainActivity().startLoading(meterTimetableUUID);
            }
            consumed = true;
        }

        // Runs for every reply, including ones for other listeners. Buttons are re-enabled only
        // when no start, stop or resume request remains; a pending timetable request does not
        // count, and a retry keeps them disabled because its new id is already set.
        if (uuidStopMeter == null && uuidStartMeter == null && uuidResumeMeter == null) {
            pauseButton.setEnabled(true);
            startButton.setEnabled(true);
            resumeButton.setEnabled(true);
        }

        return consumed;
    }

    /**
     * Two resume paths. For the internal meter, when it is active or the job already used it, a
     * start request is sent and tracked as uuidResumeMeter, so doAfter steps the taxi state back
     * on success. For a recalculated fare, the odometer RESUME command is sent and the state is
     * stepped back at once without waiting for a reply.
     */
    public void resumeMeter() {
        if (MeterController.isUsingInternalMeter() && (MeterController.isInternalMeterActive() || JobController.getMeterUsed())) {
            // Stop any existing message.
            getMainActivity().stopLoading(uuidResumeMeter);

            uuidResumeMeter = RalvirexMessenger.startMeter(null);
            pauseButton.setEnabled(false);
            startButton.setEnabled(false);
            resumeButton.setEnabled(false);
            getMainActivity().startLoading(uuidResumeMeter);
        } else if (JobController.isFareRecalculated()) {
            Connection.changeOdometer(IRalvirexService.OdometerCommand.RESUME);
            TaxiStateController.goToPreviousState();
            collapse(accountButtonLayout, sheath);
        }
    }
}
