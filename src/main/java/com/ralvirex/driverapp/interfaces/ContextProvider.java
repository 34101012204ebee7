/*
 * Supplies an Android Context and a sink for log messages.
 */
package com.ralvirex.driverapp.interfaces;

import android.content.Context;

public interface ContextProvider {
    Context getContext();
    void log(String message);
}
