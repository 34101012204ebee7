package com.ralvirex.driverapp.interfaces;

import java.util.UUID;

/**
 * Starts and stops a loading indicator, with each call identified by a UUID.
 */
public interface LoadingProvider {
    void startLoading(UUID uuid);

    void stopLoading(UUID uuid);
}
