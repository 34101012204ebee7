/*
 * Callback carrying an ObservableScrollView's new and previous scroll positions.
 */
package com.ralvirex.driverapp.stats.view;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);

}
