package com.ralvirex.driverapp.interfaces;

/**
 * Back-press hook that returns a boolean result to its caller.
 */
public interface OnBackPressedListener {
    boolean onBackPressed();
}
