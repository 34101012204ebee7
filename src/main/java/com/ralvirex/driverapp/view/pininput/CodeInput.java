/*
 * Edit text that hides its ordinary text and instead paints one slot per code character, each
 * drawn as an underline until filled, with fixed dash slots inserted every dashInterval positions.
 * Setup runs once from the constructors in a fixed order: resource defaults, then XML attributes,
 * then the underline list and character stack, then paints. onMeasure sizes each slot and rebuilds
 * the underline geometry. onTextChanged mirrors the typed text into the character stack, which
 * onDraw and getCode read back through the same slot-to-character mapping. getState and setState
 * carry the slots, characters, length and interval across a Bundle.
 */
package com.ralvirex.driverapp.view.pininput;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.ralvirex.driverapp.R;
import com.ralvirex.driverapp.view.pininput.data.FixedStack;
import com.ralvirex.driverapp.view.pininput.model.Underline;

import java.util.ArrayList;

public class CodeInput extends AppCompatEditText {

    /**
     * Pin length used when the layout gives none.
     */
    private static final int DEFAULT_CODES = 6;

    private Paint textPaint;
    private Paint underlinePaint;
    private Paint underlineSelectedPaint;

    private int fullWidth;
    private int fullHeight;
    private int height;
    private int textColor;

    private float underlineWidth;
    private float initialUnderlineWidth;
    private float textMarginBottom;
    private float textSize;
    private float underlineStrokeWidth;
    /**
     * Horizontal inset applied to every slot before drawing; it is set to 0 and never changed
     * here.
     */
    private float reduction;
    /**
     * One fifth of the slot width, trimmed from each end of a drawn underline so neighbouring
     * lines do not touch.
     */
    private float underlineReduction;

    private int paddingGap;
    private int underlineColor;
    private int underlineSelectedColor;

    private int underlineAmount;
    /**
     * Slot count including dash slots, so it is at least underlineAmount; kept at 1 or more.
     */
    private int totalUnderLines;
    private int dashInterval;

    private FixedStack characters;

    private ArrayList<Underline> underlines;

    public CodeInput(Context context) {
        super(context);
        this.init(null);
    }

    public CodeInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(attrs);
    }

    public CodeInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(attrs);
    }

    /**
     * Order matters: custom attributes fall back to the defaults, the data structures are sized
     * from the derived slot count, and the paints use the colours read before them.
     */
    private void init(AttributeSet attrs) {
        this.initDefaultAttributes();
        this.initCustomAttributes(attrs);
        this.initDataStructures();
        this.initPaint();
        this.initViewOptions();
    }

    private void initDefaultAttributes() {
        this.underlineStrokeWidth = this.getContext().getResources().getDimension(R.dimen.underline_stroke_width);
        this.textSize = this.getContext().getResources().getDimension(R.dimen.text_size);
        this.initialUnderlineWidth = this.getContext().getResources().getDimension(R.dimen.underline_width);
        this.textMarginBottom = this.getContext().getResources().getDimension(R.dimen.text_margin_bottom);
        this.underlineSelectedColor = ContextCompat.getColor(this.getContext(), R.color.select);
        this.underlineAmount = DEFAULT_CODES;
        this.reduction = 0;
    }

    private void initCustomAttributes(AttributeSet attrs) {
        final TypedArray a = this.getContext().obtainStyledAttributes(attrs, R.styleable.core_area);
        // Attribute indices: pin length, dash interval, padding gap, text colour, underline colour
        this.underlineAmount = a.getInt(0, this.underlineAmount);
        // The default interval of length plus one never divides a slot number from 1 to the total,
        // so no dashes appear unless one is set.
        this.dashInterval = a.getInt(1,
                underlineAmount + 1);
        // One dash per full interval between characters; e.g. length 6 and interval 4 give 6 + 5 /
        // 4 = 7 slots, with the dash in slot 3.
        this.totalUnderLines = underlineAmount + (underlineAmount - 1) / dashInterval;
        // A length of 0 gives 0 + (-1) / interval, which integer division truncates to 0, so the
        // count is raised to 1.
        this.totalUnderLines = this.totalUnderLines >= 1 ? this.totalUnderLines : 1;
        this.textColor = a.getInt(3, Color.BLACK);
        this.paddingGap = a.getDimensionPixelSize(2, 0);
        this.underlineColor = a.getInt(4, Color.BLACK);
        a.recycle();
    }

    private void initDataStructures() {
        this.underlines = new ArrayList<>(this.totalUnderLines);
        this.characters = new FixedStack(underlineAmount);
    }

    /**
     * Captures everything onDraw and getCode depend on; the interval is saved so setState can
     * recompute the slot count.
     */
    public Bundle getState() {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("UNDERLINES", this.underlines);
        bundle.putParcelable("CHARACTERS", this.characters);
        bundle.putInt("PIN_LENGTH", underlineAmount);
        bundle.putInt("DASH_INTERVAL", this.dashInterval);
        return bundle;
    }

    /**
     * Expects a Bundle produced by getState; the slot count is derived again instead of being
     * stored.
     */
    public void setState(Bundle bundle) {
        this.underlines = bundle.getParcelableArrayList("UNDERLINES");
        this.characters = bundle.getParcelable("CHARACTERS");
        this.underlineAmount = bundle.getInt("PIN_LENGTH");
        this.dashInterval = bundle.getInt("DASH_INTERVAL");
        this.totalUnderLines = underlineAmount + (underlineAmount - 1) / dashInterval;
        this.totalUnderLines = this.totalUnderLines < 1 ? 1 : this.totalUnderLines;
        this.invalidate();
    }

    private void initPaint() {
        this.underlinePaint = new Paint();
        this.underlinePaint.setColor(this.underlineColor);
        this.underlinePaint.setStrokeWidth(this.underlineStrokeWidth);
        this.underlinePaint.setStyle(Paint.Style.STROKE);

        this.underlineSelectedPaint = new Paint();
        this.underlineSelectedPaint.setColor(this.underlineSelectedColor);
        this.underlineSelectedPaint.setStrokeWidth(this.underlineStrokeWidth);
        this.underlineSelectedPaint.setStyle(Paint.Style.STROKE);

        this.textPaint = new Paint();
        this.textPaint.setTextSize(this.textSize);
        this.textPaint.setColor(this.textColor);
        this.textPaint.setFakeBoldText(true);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    private void initViewOptions() {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.initUnderline();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is capped at the natural width of every slot at full size; e.g. 7 slots of 60 px
        // want 420 px, but a 300 px limit gives 300.
        int desireWith = (int) Math.min(MeasureSpec.getSize(widthMeasureSpec), this.initialUnderlineWidth * this.totalUnderLines);
        this.fullWidth = desireWith;
        this.fullHeight = MeasureSpec.getSize(heightMeasureSpec);
        int realWidth = desireWith - this.getPaddingRight() - this.getPaddingLeft();
        this.height = this.fullHeight - this.getPaddingTop() - this.getPaddingBottom();
        // realWidth and totalUnderLines are both ints, so their quotient is truncated before being
        // compared with the full slot width; 280 px over 7 slots gives 40.
        this.underlineWidth = Math.min(this.initialUnderlineWidth, realWidth / this.totalUnderLines);
        this.underlineReduction = this.underlineWidth / 5f;
        // Rebuilt here because the slot width and inner height used by createPath were just
        // recomputed.
        this.initUnderline();
        this.setMeasuredDimension(this.fullWidth, this.fullHeight);
    }

    @Override
    public void getFocusedRect(Rect rect) {
        super.getFocusedRect(rect);
        rect.top = 0;
        rect.bottom = this.fullHeight;
        rect.left = 0;
        rect.right = this.fullWidth;
    }

    /**
     * Lays slots end to end from x = 0, each one slot width wide, so slot i spans i * width to (i
     * + 1) * width.
     */
    private void initUnderline() {
        this.underlines.clear();
        float gap = this.underlineWidth;
        for (int i = 0; i < this.totalUnderLines; i++) {
            this.underlines.add(this.createPath(i, gap));
        }
    }

    private Underline createPath(int position, float gap) {
        // Both ends sit on the same y, paddingGap above the bottom of the inner height, making a
        // horizontal line.
        return new Underline(gap * position, height - paddingGap, (gap * position) + gap, height - paddingGap);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        super.onTextChanged(text, start, before, count);
        // The null check covers calls made while the superclass constructor runs, before init has
        // created the stack.
        if (this.characters != null) {
            // Rebuilt from scratch on every change, so deletions and pastes in the middle stay in
            // step with the text.
            this.characters.clear();
            int size = Math.min(text.length(), underlineAmount);
            for (int i = 0; i < size; i++) {
                char value = text.charAt(i);
                this.characters.push(value);
            }
            this.invalidate();
        }
        // Overlong text is cut to the pin length; setText calls back into this method with the
        // shorter text, and the cursor is moved to the end.
        if (text.length() > this.underlineAmount) {
            this.setText(text.subSequence(0, this.underlineAmount));
            this.setSelection(this.getText().length());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // If the underlineAmount has changed then draw lines again
        if (this.totalUnderLines > this.underlines.size()) {
            this.initUnderline();
        }

        for (int position = 0; position < totalUnderLines; position++) {
            //Get the location of A line underline we would like to draw
            Underline line = this.underlines.get(position);
            //Get how much we would like the starting location to be reduced by
            float fromX = line.getFromX() + this.reduction;
            float fromY = line.getFromY();
            //Get how much we would like the ending location to be reduced by
            float toX = line.getToX() - this.reduction;
            float toY = line.getToY();
            //We then check the position because we want to not straight away ++ the dash, as it can then never be at 0.
            //And of course, if the position % dash is 0 then it is a dash item
            int tempDash = position + 1;
            // Subtracts the dashes up to and including this slot to get the character index; with
            // interval 4, slot 4 maps to character 3 and slot 6 to character 5.
            int tempPosition = position - (tempDash / dashInterval);
            boolean dashItem = tempDash % dashInterval == 0;

            if (dashItem) {
                //If this is a dash, then draw it
                this.drawCharacter(fromX, toX, '-', canvas);
            } else if ((characters.size() > tempPosition) && (!characters.isEmpty())) {
                //If there is a character entered, in order we want to draw it
                this.drawCharacter(fromX, toX, this.characters.get(tempPosition), canvas);
            } else {
                //Otherwise we will draw just the line
                this.drawSection(tempPosition, fromX, fromY, toX, toY, canvas);
            }
        }
    }

    private void drawSection(int position, float fromX, float fromY, float toX, float toY, Canvas canvas) {
        //If actively selected on the current item, we will use the alt underline paint
        Paint paintSnap = (position == characters.size() && isFocused()) ? this.underlineSelectedPaint : this.underlinePaint;
        //Now that we have our paint we will draw a line at the target location, reduced by the initial reduction
        canvas.drawLine(fromX + underlineReduction, fromY, toX - underlineReduction, toY, paintSnap);
    }

    private void drawCharacter(float fromX, float toX, Character c, Canvas canvas) {
        // Centres the character horizontally in its slot and places its baseline textMarginBottom
        // above the underline's y.
        canvas.drawText(c.toString(), fromX + (toX - fromX) / 2, this.height - this.textMarginBottom - paddingGap, this.textPaint);
    }

    /**
     * Dash slots are always emitted and empty slots are skipped; e.g. "1234" with length 6 and
     * interval 4 returns "123-4".
     */
    public String getCode() {
        StringBuilder pin = new StringBuilder();
        for (int position = 0; position < totalUnderLines; position++) {
            int tempDash = position + 1;
            int tempPosition = position - (tempDash / dashInterval);
            boolean dashItem = tempDash % dashInterval == 0;
            if (dashItem) {
                pin.append('-');
            } else if (characters.size() > tempPosition) {
                pin.append(characters.get(tempPosition));
            }
        }
        return pin.toString();
    }

    /**
     * The cursor is moved to the end so further typing appends.
     */
    public void setCode(String pin) {
        this.setText(pin);
        this.setSelection(this.getText().length());
    }

    public void setPinLength(int pinLength, int interval) {
        // Nothing changes unless the length differs from the current one; the interval is only
        // applied together with a new length.
        if (pinLength != underlineAmount) {
            underlineAmount = pinLength;
            dashInterval = interval;
            totalUnderLines = pinLength + (pinLength - 1) / dashInterval;
            totalUnderLines = totalUnderLines < 1 ? 1 : totalUnderLines;
            this.setMaxEms(this.underlineAmount);
            // The length filter stops typing past the new length, in addition to the trimming in
            // onTextChanged.
            InputFilter[] FilterArray = new InputFilter[]{new InputFilter.LengthFilter(this.underlineAmount)};
            this.setFilters(FilterArray);
            // A new stack sized to the new length replaces the old one before the text is cleared,
            // which triggers onTextChanged to refill it empty.
            this.initDataStructures();
            this.initUnderline();
            this.getText().clear();
            // The slot count changes the desired width, so a new measure is needed, not just a
            // redraw.
            this.requestLayout();
            this.invalidate();
        }
    }
}
