/*
 * Exposes the status height LiveData held by FobController, so every instance shares that one
 * object.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.controllers.FobController

class GoogleMainViewModel : ViewModel() {

    val onStatusHeightLiveData: MutableLiveData<Int> = FobController.statusHeight
}
