/*
 * Builds a search bar from an inflated layout: a card holding a text input, a clear button and a
 * loading spinner, plus a suggestions list driven by a SearchSuggestionsAdapter. Construction
 * reads XML attributes, applies colours, then wires the input's text, focus and key listeners and
 * sets up the list. Text edits are reported to an OnQueryChangeListener only while the internal
 * focus flag is set. Suggestion picks and Enter presses go to an OnSearchListener, and focus
 * changes go to an OnFocusChangeListener. Query, hint, focus flag and current suggestions survive
 * state saving through the nested SavedState parcel.
 */
package com.ralvirex.driverapp.view.floatingsearchview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.util.AddressSuggestion;
import com.ralvirex.driverapp.util.UtilMethods;
import com.ralvirex.driverapp.view.RotateLoading;
import com.ralvirex.driverapp.view.floatingsearchview.suggestions.SearchSuggestionsAdapter;
import com.ralvirex.driverapp.view.floatingsearchview.util.adapter.GestureDetectorListenerAdapter;
import com.ralvirex.driverapp.view.floatingsearchview.util.adapter.OnItemTouchListenerAdapter;
import com.ralvirex.driverapp.view.floatingsearchview.util.adapter.TextWatcherAdapter;

import java.util.ArrayList;

public class FloatingSearchView extends FrameLayout {

    //param constants
    private static final int BACKGROUND_DRAWABLE_ALPHA_SEARCH_INACTIVE = 0;


    private CardView mQuerySection;
    private EditText mSearchInput;
    private ImageView mClearButton;
    /**
     * When true the clear button stays visible even with an empty query; when false it is shown
     * only while the input holds text.
     */
    private boolean closeable;

    private RecyclerView mSuggestionsList;
    private SearchSuggestionsAdapter mSuggestionsAdapter;

    //member variables
    private Drawable mIconSearch;
    private Drawable mIconClear;
    private Drawable mIconPlace;
    private String mSearchHint;
    /**
     * Internal focus flag, separate from the EditText's own focus; it gates whether text changes
     * are reported and is changed only through setSearchFocusedInternal or on restore.
     */
    private boolean mIsFocused;
    private Activity mHostActivity;
    /**
     * One-shot flags: when set, the next text change or focus change is ignored and the flag is
     * reset to false.
     */
    private boolean mSkipTextChangeEvent;
    private boolean mSkipQueryFocusChangeEvent;
    private View mDivider1;
    private RotateLoading mRotateLoading;
    /**
     * -1 is 0xFFFFFFFF as an ARGB int, i.e. opaque white, which stays in effect when the view is
     * built without XML attributes.
     */
    private int mSearchInputTextColor = -1;
    private int mSearchInputHintColor = -1;
    private int mSuggestionRightIconColor;
    /**
     * Last query reported to the listener, passed as the old value on the next change; it is not
     * updated by edits made while unfocused.
     */
    private String mOldQuery = "";
    private int mSuggestionTextColor = -1;
    private Drawable mBackgroundDrawable;

    //listeners
    private OnQueryChangeListener mQueryListener;
    private OnFocusChangeListener mFocusChangeListener;
    private OnSearchListener mSearchListener;


    public FloatingSearchView(Context context) {
        this(context, null);
    }

    public FloatingSearchView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    /**
     * Order matters: child views and drawables must exist before setupViews, because attribute
     * setters tint the drawables and recolour the card, divider and input.
     */
    private void init(@Nullable AttributeSet attrs) {
        // Resolved once; it may be null when no Activity is found, and that null is still passed
        // to the keyboard-closing helper.
        mHostActivity = getHostActivity();

        inflate(getContext(), R.layout.search_query_section, this);

        // Black drawable that setupViews makes fully transparent with alpha 0.
        mBackgroundDrawable = new ColorDrawable(Color.BLACK);

        mRotateLoading = findViewById(R.id.search_bar_rotate_loading);
        mQuerySection = findViewById(R.id.search_query_section);
        mClearButton = findViewById(R.id.clear_btn);
        ImageView leftAction = findViewById(R.id.left_action);
        mSearchInput = findViewById(R.id.search_bar_text);
        // Must run before applyXmlAttributes, whose button colour setters tint these drawables.
        initDrawables();

        mClearButton.setImageDrawable(mIconClear);
        leftAction.setImageDrawable(mIconSearch);

        closeable = false;

        mDivider1 = findViewById(R.id.divider1);
        mSuggestionsList = findViewById(R.id.suggestions_list);

        setupViews(attrs);
    }

    /**
     * Each icon is wrapped with DrawableCompat so that DrawableCompat.setTint works on older
     * platform versions as well.
     */
    private void initDrawables() {
        mIconClear = ContextCompat.getDrawable(getContext(), R.drawable.ic_clear_black_24dp);
        mIconClear = DrawableCompat.wrap(mIconClear);

        mIconSearch = ContextCompat.getDrawable(getContext(), R.drawable.ic_search_black_24dp);
        mIconSearch = DrawableCompat.wrap(mIconSearch);

        mIconPlace = ContextCompat.getDrawable(getContext(), R.drawable.ic_place_black_24dp);
        mIconPlace = DrawableCompat.wrap(mIconPlace);
    }

    public void startLoading() {
        mRotateLoading.start();
    }

    public void stopLoading() {
        mRotateLoading.stop();
    }

    private void setupViews(@Nullable AttributeSet attrs) {

        // Without attributes no XML colours are applied, so the input keeps the -1 defaults and
        // the hint is left as the layout defines it.
        if (attrs != null) {
            applyXmlAttributes(attrs);
        }

        mBackgroundDrawable.setAlpha(BACKGROUND_DRAWABLE_ALPHA_SEARCH_INACTIVE);
        setBackground(mBackgroundDrawable);

        setupQueryBar();
        setupSuggestionSection();
    }

    /**
     * Values are read from the styleable array by index, each colour falling back to a colour
     * resource. The adapter does not exist yet at this point, so the text colour and suggestion
     * icon colour setters only store their values; setupQueryBar and setupSuggestionSection apply
     * them afterwards.
     */
    private void applyXmlAttributes(@NonNull AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.FloatingSearchView);

        try {
            // A missing string gives null, which setSearchHint replaces with the default hint
            // resource.
            setSearchHint(a.getString(15));

            setBackgroundColor(a.getColor(1,
                    ContextCompat.getColor(getContext(), R.color.background)));

            setDividerColor(a.getColor(4,
                    ContextCompat.getColor(getContext(), R.color.divider_color)));

            setClearBtnColor(a.getColor(2,
                    ContextCompat.getColor(getContext(), R.color.clear_btn_color)));

            setSearchBtnColor(a.getColor(2,
                    ContextCompat.getColor(getContext(), R.color.clear_btn_color)));

            setPlaceBtnColor(a.getColor(2,
                    ContextCompat.getColor(getContext(), R.color.clear_btn_color)));

            setViewTextColor(a.getColor(22,
                    ContextCompat.getColor(getContext(), R.color.dark_gray)));

            setHintTextColor(a.getColor(6,
                    ContextCompat.getColor(getContext(), R.color.hint_color)));

            setSuggestionRightIconColor(a.getColor(21,
                    ContextCompat.getColor(getContext(), R.color.gray_active_icon)));


        } finally {
            // Recycling in finally releases the TypedArray even if a setter throws.
            a.recycle();
        }
    }

    /**
     * Walks down the ContextWrapper chain, since a view's context may wrap the Activity, for
     * example in a themed wrapper; returns null if the chain ends without an Activity.
     */
    private Activity getHostActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void setupQueryBar() {
        mSearchInput.setTextColor(mSearchInputTextColor);
        mSearchInput.setHintTextColor(mSearchInputHintColor);

        // The clear button works in two taps: with text present it empties the input; with the
        // input already empty it hides the keyboard, drops the focus flag and calls onClose.
        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSearchInput != null) {
                    if (mSearchInput.getText().length() == 0) {
                        UtilMethods.closeSoftKeyboard(mHostActivity);

                        setSearchFocusedInternal(false);
                        if (mFocusChangeListener != null) {
                            mFocusChangeListener.onClose();
                        }
                    } else {
                        mSearchInput.setText("");
                    }
                }
            }
        });

        // Initial visibility uses the same rule as setCloseable and the text watcher, so the
        // button state is correct before any typing.
        if (mClearButton != null) {
            if (!closeable) {
                if (mSearchInput.getText().length() == 0) {
                    mClearButton.setVisibility(GONE);
                } else {
                    mClearButton.setVisibility(VISIBLE);
                }
            } else {
                mClearButton.setVisibility(VISIBLE);
            }
        }

        mSearchInput.addTextChangedListener(new TextWatcherAdapter() {
            @Override
            public void onTextChanged(CharSequence newQuery, int start, int before, int count) {

                // Changes are reported only while focused; otherwise the skip flag is just reset,
                // so programmatic edits made while unfocused reach no listener.
                if (!mSkipTextChangeEvent && mIsFocused) {
                    if (mQueryListener != null) {
                        mQueryListener.onSearchTextChanged(mOldQuery, mSearchInput.getText().toString());
                        // The adapter is told to hide its set-on-map entry whenever the query is
                        // non-empty: typing "a" calls hideSetOnMap(true), and clearing back to ""
                        // calls hideSetOnMap(false).
                        mSuggestionsAdapter.hideSetOnMap(!mSearchInput.getText().toString().isEmpty());
                    }

                    // Updated even with no listener, so the first report after a listener is
                    // attached carries the real previous query.
                    mOldQuery = mSearchInput.getText().toString();
                } else {
                    mSkipTextChangeEvent = false;
                }

                // Re-evaluated after every change, so with closeable false the button disappears
                // as soon as the last character is deleted.
                if (mClearButton != null) {
                    if (!closeable) {
                        if (mSearchInput.getText().length() == 0) {
                            mClearButton.setVisibility(GONE);
                        } else {
                            mClearButton.setVisibility(VISIBLE);
                        }
                    } else {
                        mClearButton.setVisibility(VISIBLE);
                    }
                }

            }
        });

        mSearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A skipped event only consumes the flag and does not touch mIsFocused.
                if (mSkipQueryFocusChangeEvent) {
                    mSkipQueryFocusChangeEvent = false;
                } else {
                    // Acting only on an actual change prevents repeated onFocus calls. Losing
                    // focus also hides the keyboard, but only the clear button raises onClose.
                    if (hasFocus != mIsFocused) {
                        setSearchFocusedInternal(hasFocus);
                        if (!hasFocus) {
                            UtilMethods.closeSoftKeyboard(v, mHostActivity);
                        }
                    }
                }
            }
        });

        mSearchInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // Enter is consumed on both down and up, but only ACTION_UP runs the search,
                    // so one press fires onSearchAction once.
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    // Clearing the focus flag first means text changes after a submitted search
                    // are not reported until focus is gained again.
                    setSearchFocusedInternal(false);
                    if (mSearchListener != null)
                        mSearchListener.onSearchAction(mSearchInput.getText().toString());
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Applies the same visibility rule as the text watcher immediately, using the current input
     * text.
     */
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
        if (mClearButton != null) {
            if (!closeable) {
                if (mSearchInput.getText().length() == 0) {
                    mClearButton.setVisibility(GONE);
                } else {
                    mClearButton.setVisibility(VISIBLE);
                }
            } else {
                mClearButton.setVisibility(VISIBLE);
            }
        }
    }

    public void setClearBtnColor(int color) {
        DrawableCompat.setTint(mIconClear, color);
    }

    public void setSearchBtnColor(int color) {
        DrawableCompat.setTint(mIconSearch, color);
    }

    public void setPlaceBtnColor(int color) {
        DrawableCompat.setTint(mIconPlace, color);
    }

    /**
     * Recolours the query card and the suggestion list; guarded because the superclass constructor
     * may call this before the child views are found.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (mQuerySection != null && mSuggestionsList != null) {
            mQuerySection.setCardBackgroundColor(color);
            mSuggestionsList.setBackgroundColor(color);
        }
    }

    /**
     * The stored value is reapplied when the query bar and adapter are set up, so calls made
     * before the adapter exists still take effect.
     */
    public void setViewTextColor(int color) {
        mSearchInputTextColor = color;
        mSuggestionTextColor = color;
        if (mSearchInput != null && mSuggestionsAdapter != null) {
            mSearchInput.setTextColor(color);
            mSuggestionsAdapter.setTextColor(color);
        }
    }

    public void setHintTextColor(int color) {
        mSearchInputHintColor = color;
        if (mSearchInput != null) {
            mSearchInput.setHintTextColor(color);
        }
    }

    public void setDividerColor(int color) {
        if (mDivider1 != null) {
            mDivider1.setBackgroundColor(color);
        }
    }

    /**
     * Null falls back to the default search hint, so a restored or XML-less hint is never blank
     * from a null.
     */
    public void setSearchHint(@Nullable String hint) {
        if (hint == null) {
            hint = getResources().getString(R.string.search_hint);
        }

        mSearchHint = hint;
        mSearchInput.setHint(mSearchHint);
    }

    public String getQuery() {
        return mSearchInput.getText().toString();
    }

    public void setOnBindSuggestionCallback(SearchSuggestionsAdapter.OnBindSuggestionCallback suggestionCallback) {
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.setOnBindSuggestionCallback(suggestionCallback);
        }
    }

    public void setSuggestionRightIconColor(int color) {
        mSuggestionRightIconColor = color;
        if (mSuggestionsAdapter != null) {
            mSuggestionsAdapter.setRightIconColor(color);
        }
    }

    /**
     * The adapter is created here, after the attribute setters have run, so the stored text and
     * icon colours are pushed into it explicitly below.
     */
    private void setupSuggestionSection() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mSuggestionsList.setLayoutManager(layoutManager);
        mSuggestionsList.setItemAnimator(null);
        // Any scroll of the list hides the soft keyboard so more suggestions come into view.
        final GestureDetector gestureDetector = new GestureDetector(getContext(),
                new GestureDetectorListenerAdapter() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        if (mHostActivity != null) {
                            UtilMethods.closeSoftKeyboard(mHostActivity);
                        }
                        return false;
                    }
                });
        mSuggestionsList.addOnItemTouchListener(new OnItemTouchListenerAdapter() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

                gestureDetector.onTouchEvent(e);

                // Returning false lets every touch continue to the list items; the detector only
                // watches the gestures.
                return false;
            }
        });
        mSuggestionsAdapter = new SearchSuggestionsAdapter(getContext(),
                new SearchSuggestionsAdapter.Listener() {
                    @Override
                    public void onItemSelected(AddressSuggestion item) {
                        // Only suggestions with a location close the bar; the listener is told of
                        // the click in both cases.
                        if (item.hasLocation()) {
                            close();
                        }
                        if (mSearchListener != null) {
                            mSearchListener.onSuggestionClicked(item);
                        }
                    }


                    @Override
                    public void onMoveItemToSearchClicked(AddressSuggestion item) {
                        // Putting the suggestion text into the input goes through the text
                        // watcher, so a focused bar reports it as a normal query change; the caret
                        // is then moved to the end.
                        mSearchInput.setText(item.getBody());
                        mSearchInput.setSelection(mSearchInput.getText().length());
                    }

                    @Override
                    public void onSetOnMap() {
                        mQueryListener.onSetOnMap();
                    }
                });
        mSuggestionsAdapter.setTextColor(mSuggestionTextColor);
        mSuggestionsAdapter.setRightIconColor(mSuggestionRightIconColor);
        mSuggestionsList.setAdapter(mSuggestionsAdapter);
    }

    /**
     * The text is cleared before the focus flag drops, so if the bar was focused the emptying is
     * still reported to the query listener.
     */
    public void close() {
        if (mSearchInput != null) {
            mSearchInput.setText("");
        }
        UtilMethods.closeSoftKeyboard(mHostActivity);
        setSearchFocusedInternal(false);
    }

    /**
     * Null or empty input hides the list, yet it is still handed to the adapter so the adapter's
     * data matches what is shown.
     */
    public void swapSuggestions(ArrayList<AddressSuggestion> newSuggestions) {
        if (newSuggestions != null && !newSuggestions.isEmpty()) {
            //show the list only when there are suggestions
            mSuggestionsList.setVisibility(VISIBLE);
        } else {
            mSuggestionsList.setVisibility(GONE);
        }
        mSuggestionsAdapter.swapData(newSuggestions);
    }

    /**
     * Only gaining focus notifies the focus listener; losing it just clears the flag.
     */
    private void setSearchFocusedInternal(boolean isFocused) {
        mIsFocused = isFocused;
        if (isFocused) {
            if (mFocusChangeListener != null) {
                mFocusChangeListener.onFocus();
            }
        }
    }

    public void setOnQueryChangeListener(OnQueryChangeListener onQueryChangeListener) {
        mQueryListener = onQueryChangeListener;
    }

    public void setOnSearchListener(OnSearchListener onSearchListener) {
        mSearchListener = onSearchListener;
    }

    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        mFocusChangeListener = onFocusChangeListener;
    }


    public interface OnQueryChangeListener {
        void onSearchTextChanged(String oldQuery, String newQuery);

        void onSetOnMap();
    }

    public interface OnFocusChangeListener {
        void onFocus();

        void onClose();
    }

    public interface OnSearchListener {
        void onSearchAction(String currentQuery);

        void onSuggestionClicked(AddressSuggestion searchSuggestion);
    }

    public boolean isLoading() {
        return mRotateLoading.isStart();
    }

    public void clearText() {
        if (mSearchInput != null) {
            mSearchInput.setText("");
        }
    }

    /**
     * Carries the superclass state plus query, hint, focus flag and suggestion list across a state
     * save.
     */
    static class SavedState implements Parcelable {

        Parcelable superState;
        private ArrayList<AddressSuggestion> suggestions;
        private boolean isFocused;
        private String query;
        private String searchHint;

        SavedState(Parcelable superState) {
            this.superState = superState;
        }

        private SavedState(Parcel in) {
            superState = in.readParcelable(FloatingSearchView.class.getClassLoader());
            isFocused = in.readByte() != 0;
            query = in.readString();
            searchHint = in.readString();
            suggestions = new ArrayList<>();
            // Reads into a fresh list, so a restored state always has a non-null suggestion list
            // for swapSuggestions.
            in.readList(suggestions, AddressSuggestion.class.getClassLoader());
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Field order here must match the Parcel constructor: super state, focus byte, query,
            // hint, then the suggestion list.
            dest.writeParcelable(superState, flags);
            dest.writeByte((byte) (isFocused ? 1 : 0));
            dest.writeString(query);
            dest.writeString(searchHint);
            dest.writeList(suggestions);
        }

        public Parcelable getSuperState() {
            return superState;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Copies the adapter's data into a new list so later adapter changes do not alter the
        // saved state.
        savedState.suggestions = new ArrayList<>(mSuggestionsAdapter.getDataSet());
        savedState.isFocused = mIsFocused;
        savedState.query = getQuery();
        savedState.searchHint = mSearchHint;
        return savedState;
    }

    /**
     * The incoming state is cast straight to SavedState, so it must have come from
     * onSaveInstanceState.
     */
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        SavedState savedState = (SavedState) state;
        // The focus flag is restored before the text, so a state saved while focused reports the
        // restored query through the text watcher, and one saved unfocused does not.
        mIsFocused = savedState.isFocused;
        mSearchInput.setText(savedState.query);
        setSearchHint(savedState.searchHint);
        swapSuggestions(savedState.suggestions);
        // The superclass state is restored last, after this view's own fields and child views have
        // been set.
        super.onRestoreInstanceState(savedState.getSuperState());
    }
}
