/*
 * Exposes the driver and vehicle licence arrays held by LicencesController. Each getter reads the
 * controller's property on every access, so the arrays may be null.
 */
package com.ralvirex.driverapp.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.ralvirex.driverapp.controllers.LicencesController
import com.ralvirex.driverapp.data.Licence

class LicencesViewModel() : ViewModel() {

    val driverLicenses: MutableLiveData<Array<Licence>?>
        get() = LicencesController.driverLicences
    val vehicleLicenses: MutableLiveData<Array<Licence>?>
        get() = LicencesController.vehicleLicences
}
