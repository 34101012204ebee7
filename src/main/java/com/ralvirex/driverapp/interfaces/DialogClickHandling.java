/*
 * Serializable base for dialog button handlers: subclasses supply the positive and negative
 * actions, and a dismissal falls back to the negative action by default.
 */
package com.ralvirex.driverapp.interfaces;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.Serializable;

public abstract class DialogClickHandling implements Serializable {

    public abstract void onPositiveClick(MaterialDialog dialog);

    public abstract void onNegativeClick(MaterialDialog dialog);

    public void onDismiss(MaterialDialog dialog) {
        onNegativeClick(dialog);
    }

}
