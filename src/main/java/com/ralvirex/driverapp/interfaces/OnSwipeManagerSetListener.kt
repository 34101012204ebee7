/*
 * Declares a single accessor that supplies an optional swiped-layout listener.
 */
package com.ralvirex.driverapp.interfaces

import com.ralvirex.driverapp.view.layout.listener.OnLayoutSwipedListener

interface OnSwipeManagerSetListener {
    fun getSwipeListener(): OnLayoutSwipedListener?
}
