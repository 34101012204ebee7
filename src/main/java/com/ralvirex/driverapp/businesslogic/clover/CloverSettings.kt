package com.ralvirex.driverapp.businesslogic.clover

object CloverSettings {
    var cloverUrl : String = ""
    set(value) { field = value.replace("https://", "") }
}
