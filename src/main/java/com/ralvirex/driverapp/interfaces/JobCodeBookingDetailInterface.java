package com.ralvirex.driverapp.interfaces;

/**
 * Callbacks that start and cancel a waiting state for a booking.
 */
public interface JobCodeBookingDetailInterface {
    void startBookingWaiting();

    void cancelBookingWaiting();
}
