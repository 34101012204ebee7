/*
 * Abstract TextWatcher that is also Serializable; subclasses implement all three watcher methods.
 */
package com.ralvirex.driverapp.interfaces;

import android.text.TextWatcher;

import java.io.Serializable;

public abstract class SerialisableTextWatcherAdapter implements TextWatcher, Serializable {
}
