/*
 * Implements ContextProvider by forwarding context lookup and logging to MainApplication, keeping
 * no state itself.
 */
package com.ralvirex.driverapp

import android.content.Context
import com.ralvirex.driverapp.interfaces.ContextProvider

class GeneralContextProvider : ContextProvider {
    override fun getContext(): Context = MainApplication.getContext()

    override fun log(msg: String) {
        MainApplication.log(msg)
    }
}
