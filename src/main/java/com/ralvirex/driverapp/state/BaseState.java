/*
 * Gives taxi states empty fare-updated and text-update callbacks, so subclasses override only what
 * they use.
 */
package com.ralvirex.driverapp.state;

import com.ralvirex.driverapp.controllers.TaxiStateController;

abstract public class BaseState implements TaxiStateController.StateInterface {
    @Override
    public void onFareUpdated() {}

    @Override
    public void updateText() {}
}
