package com.ralvirex.driverapp.view.floatingsearchview.util.adapter;

import android.view.GestureDetector;

/**
 * A gesture listener that handles nothing, so a user overrides only the gestures it needs.
 */
public class GestureDetectorListenerAdapter extends GestureDetector.SimpleOnGestureListener {
}
