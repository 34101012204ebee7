package com.ralvirex.driverapp.view.pininput.model;

/**
 * The line under one character box of a code input, from (fromX, fromY) to (toX, toY) in view
 * pixels.
 */
public class Underline {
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
}
