package com.ralvirex.driverapp.view.layout.frame;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.BaseActivity;
import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.Animations;
import com.ralvirex.driverapp.view.FloatingActionThumb;
import com.ralvirex.driverapp.view.layout.SwipeGestureManager;
import com.ralvirex.driverapp.view.layout.listener.OnLayoutSwipedListener;
import com.ralvirex.driverapp.view.layout.listener.SwipeToAcceptListener;

import java.util.HashSet;

/**
 * A layout which floats a thumb inside of itself.
 * On horizontal swiping motion on this thumb, animations will occur indicating progression. When the
 * layout is fully revealed an action will occur.
 */
public class SwipeToAcceptLayout extends RelativeLayout implements SwipeToAcceptListener {

    private FloatingActionThumb thumb;
    private View trackBackground;
    private View trackNormal;
    private View trackWarning;
    private View trackFlashing;
    private TextView swipeMessage;
    private ImageView swipeIcon;

    /**
     * A set, so adding the same listener twice registers it once. Iteration order is unspecified,
     * so listeners must not rely on being notified in any particular order.
     */
    private final HashSet<OnLayoutSwipedListener> swipedListeners = new HashSet<>();

    private SwipeGestureManager swipeManager;

    /**
     * Cached copies of the manager's lock and disabled state, so a manager built on the first
     * layout, or rebuilt after a size change, starts with the latest values.
     */
    private boolean lock;
    /**
     * Starts true, so the thumb cannot be dragged until a caller enables it.
     */
    private boolean disabled = true;
    private boolean warning = false;
    private boolean flashing = false;

    private Animation flashingAnim;

    private int normalText;

    public SwipeToAcceptLayout(Context context) {
        super(context);
        init(context, null);
    }

    public SwipeToAcceptLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public SwipeToAcceptLayout(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs);
    }

    /**
     * Initialisation of attributes.
     */
    private void init(Context context, AttributeSet attrs) {
        //Add layout to the frame layout upon instantiation
        inflate(context, R.layout.swipe_layout, this);

        // Read once here and re-applied by setMessage each time the message changes.
        normalText = ContextCompat.getColor(context, R.color.light_gray);

        //Get components instantiated
        thumb = findViewById(R.id.thumb_image);
        trackBackground = findViewById(R.id.track_background);
        trackNormal = findViewById(R.id.track_normal);
        trackWarning = findViewById(R.id.track_warning);
        trackFlashing = findViewById(R.id.track_flashing);
        swipeIcon = findViewById(R.id.swipe_icon);
        swipeMessage = findViewById(R.id.swipe_message);

        //Get defined styling
        if (attrs == null) return;

        // With defStyleAttr and defStyleRes both 0, only the XML attributes and theme values
        // apply. Index 0 is the background colour and index 1 the icon drawable.
        TypedArray defStyles = context.getTheme().obtainStyledAttributes(attrs, R.styleable.SwipeToLayout, 0, 0);
        try {
            //Apply defined styles: background colour and button image
            trackBackground.setBackgroundColor(defStyles.getColor(0, Color.TRANSPARENT));
            // An unset drawable attribute gives null, which clears the icon from the layout.
            swipeIcon.setImageDrawable(defStyles.getDrawable(1));
        } finally {
            // Recycled exactly once, even if applying a style throws.
            defStyles.recycle();
        }
    }

    public void initSwipeManager(int height, int width) {

        // onLayout calls this on every pass. The manager is rebuilt only when none exists or the
        // size differs from the one it was built for, so an unchanged size keeps the current
        // manager and its drag state.
        if ((swipeManager == null) || (swipeManager.getWidth() != width) || (swipeManager.getHeight() != height)) {
            //Set up builder for our swipe manager
            final SwipeGestureManager.Builder builder = new SwipeGestureManager.Builder(getContext(), thumb);
            // Cached values are passed in so that setLock or setDisabled calls made before the
            // first layout are not lost.
            builder.setLock(lock);
            builder.setDisabled(disabled);
            builder.setHeight(height);
            builder.setWidth(width);

            //Build swipe manager.
            //We will now be notified on swiping actions when build, in order to
            //follow the swiping action with UI movement.
            swipeManager = builder.create();
            // Replaces the previous touch listener, so a replaced manager stops receiving touches.
            setOnTouchListener(swipeManager);

            //Assign the listener of type SwipedListener so when
            //it calls we can activate action on the action thumb
            swipeManager.setOnSwipedListener(this);
        }
        //Update thumb if required
        updateThumb();
    }

    /**
     * Initialisation of layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The real width and height are only known once layout has run.
        initSwipeManager(this.getHeight(), this.getWidth());
    }

    public void setColour(int colour) {
        // colour is a colour state list resource id, not a packed colour value.
        this.thumb.setBackgroundTintList(AppCompatResources.getColorStateList(this.getContext(), colour));
    }

    /**
     * Add some listener class to be notified when the layout has been swiped.
     *
     * @param listener The listener class to be notified.
     */
    public void addSwipedListener(OnLayoutSwipedListener listener) {
        swipedListeners.add(listener);
    }

    /**
     * Remove some listener class to be notified when the layout has been swiped.
     *
     * @param listener The listener class to be notified.
     */
    public void removeSwipedListener(OnLayoutSwipedListener listener) {
        swipedListeners.remove(listener);
    }

    /**
     * Get the lock state of the button.
     */
    public boolean getLock() {
        // Reads the manager, not the cached field, so this is false until the first layout builds
        // the manager, even after setLock(true).
        return ((swipeManager != null) && swipeManager.getLock());
    }

    /**
     * Lock the swipe thumb. This means that this layout will no longer be draggable.
     *
     * @param lock Whether to lock thumb or not.
     */
    public void setLock(boolean lock) {
        if (swipeManager != null) {
            swipeManager.setLock(lock);
        }
        // Also cached, so a rebuilt manager keeps the lock.
        this.lock = lock;
        updateThumb();
    }

    /**
     * Resets the swipe manager and unlocks the thumb.
     */
    public void reset() {
        if (swipeManager != null) {
            swipeManager.reset();
        }
        // Only the lock is cleared; the disabled state is left as it was.
        this.lock = false;
        updateThumb();
    }

    @Override
    public void onLayoutSwiped(final BaseActivity activity) {
        // Flashing is stopped before listeners run, so a listener may restart it.
        stopFlashingAnimation();
        // With no listeners the swipe has no effect and the manager is reset for another attempt.
        // Otherwise the listeners decide what happens next.
        if (swipedListeners.isEmpty()) {
            swipeManager.reset();
        } else {
            for (OnLayoutSwipedListener current : swipedListeners) {
                current.onLayoutSwiped(this, activity);
            }
            //Hide the keyboard and update
            hideKeyboard(activity);
            updateThumb();
        }
    }

    @Override
    public void onSwipeStarted(BaseActivity activity) {
        //Notify listeners on starting swipe
        for (OnLayoutSwipedListener current : swipedListeners) {
            // Start and stop are both forwarded through the Boolean overload: true on start, false
            // on stop.
            current.onLayoutSwiped(true);
        }
    }

    @Override
    public void onSwipeStopped(BaseActivity activity) {
        //Notify listeners on stopping swipe
        for (OnLayoutSwipedListener current : swipedListeners) {
            current.onLayoutSwiped(false);
        }
    }

    @Override
    public void onSwipe(BaseActivity activity, float delta) {
        //Follow swipe with moving UI.
        for (OnLayoutSwipedListener current : swipedListeners) {
            // delta is passed on unchanged as the listener's fraction.
            current.onLayoutSwiped(activity, delta);
        }
    }

    /**
     * Used for hiding keyboard when swipe complete.
     *
     * @param activity The activity we're calling within.
     */
    private void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Get the disabled state of the button.
     */
    public boolean getDisabled() {
        // Like getLock, this is false until the manager exists, regardless of the cached field.
        return ((swipeManager != null) && swipeManager.getDisabled());
    }

    /**
     * Disable dragging of this thumb.
     *
     * @param disabled Whether the thumb drag should be disabled or not.
     */
    public void setDisabled(boolean disabled) {
        if (swipeManager != null) {
            swipeManager.setDisabled(disabled);
        }
        this.disabled = disabled;
        updateThumb();
    }

    /**
     * Track precedence is flashing, then warning, then normal. While flashing, the normal and
     * flashing tracks are both visible.
     */
    private void updateThumb() {
        if (thumb != null) {
            thumb.setWarning(warning);
            // Enabled only when the manager reports neither disabled nor locked.
            thumb.setEnabled(!getDisabled() && !getLock());
            if (flashing) {
                trackNormal.setVisibility(VISIBLE);
                trackWarning.setVisibility(GONE);
                trackFlashing.setVisibility(VISIBLE);
            } else if (warning) {
                trackNormal.setVisibility(GONE);
                trackWarning.setVisibility(VISIBLE);
                trackFlashing.setVisibility(GONE);

            } else {
                trackNormal.setVisibility(VISIBLE);
                trackWarning.setVisibility(GONE);
                trackFlashing.setVisibility(GONE);
            }
        }
    }

    public void startFlashingAnimation() {
        flashing = true;
        // If the flashing track is already visible, no new animation is started, so repeated calls
        // do not stack animations.
        if (trackFlashing.getVisibility() != VISIBLE) {
            trackNormal.setVisibility(VISIBLE);
            trackWarning.setVisibility(GONE);
            trackFlashing.setVisibility(VISIBLE);
            // Repeats until stopFlashingAnimation cancels it.
            flashingAnim = Animations.fade(trackFlashing, true, null, 0, 500, Animation.INFINITE);
        }
    }

    public void stopFlashingAnimation() {
        // The flag is cleared even when nothing is showing, so a later updateThumb will not bring
        // the flashing track back.
        flashing = false;
        if (trackFlashing.getVisibility() == VISIBLE) {
            if (flashingAnim != null) {
                flashingAnim.cancel();
                flashingAnim = null;
            }
            updateThumb();
        }
    }

    public void setImageResource(int iconId) {
        swipeIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), iconId));
    }

    public void setMessage(int messageId) {
        swipeMessage.setText(messageId);
        // Each new message resets the text colour to the one read in init.
        swipeMessage.setTextColor(normalText);
    }

    public void setWarning(boolean warning) {
        this.warning = warning;
        updateThumb();
    }

    /**
     * Contains custom serializable data to save state of the layout.
     */
    static class SavedState extends BaseSavedState {

        /**
         * Written and read as ints, 1 for true and 0 for false. The read order in the Parcel
         * constructor must match writeToParcel: lock first, then disabled.
         */
        boolean lock;
        boolean disabled;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);

            this.lock = in.readInt() != 0;
            this.disabled = in.readInt() != 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);

            out.writeInt(lock ? 1 : 0);
            out.writeInt(disabled ? 1 : 0);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
