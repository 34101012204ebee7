/*
 * Single callback reporting a changed height as a float value.
 */
package com.ralvirex.driverapp.listeners;

public interface SnackBarListener {
   void onHeightChange(float height);
}
