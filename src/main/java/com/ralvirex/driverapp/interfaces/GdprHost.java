package com.ralvirex.driverapp.interfaces;

/**
 * Host callback invoked when GDPR consent is accepted.
 */
public interface GdprHost {
    void onAccepted();
}
