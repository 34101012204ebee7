/*
 * Holds the two fixed end points of one underline and carries them through a Parcel as four
 * floats.
 */
package com.ralvirex.driverapp.view.pininput.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The line under one character box of a code input, from (fromX, fromY) to (toX, toY) in view
 * pixels. Parcelable, so CodeInput can keep its underlines across recreation (getState/setState).
 */
public class Underline implements Parcelable {
    private final float fromX;
    private final float fromY;
    private final float toX;
    private final float toY;

    public Underline(float fromX, float fromY, float toX, float toY) {
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
    }

    public float getFromX() {
        return fromX;
    }

    public float getFromY() {
        return fromY;
    }

    public float getToX() {
        return toX;
    }

    public float getToY() {
        return toY;
    }

    /**
     * Java evaluates arguments left to right, so the four reads fill fromX, fromY, toX and toY in
     * that order. They must stay in the order writeToParcel writes, or a restored line comes back
     * with its points swapped.
     */
    protected Underline(Parcel in) {
        this(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the reads in the Parcel constructor.
        dest.writeFloat(fromX);
        dest.writeFloat(fromY);
        dest.writeFloat(toX);
        dest.writeFloat(toY);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Underline> CREATOR = new Creator<Underline>() {
        @Override
        public Underline createFromParcel(Parcel in) {
            return new Underline(in);
        }

        @Override
        public Underline[] newArray(int size) {
            return new Underline[size];
        }
    };
}
