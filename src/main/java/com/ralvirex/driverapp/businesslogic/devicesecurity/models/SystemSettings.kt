package com.ralvirex.driverapp.businesslogic.devicesecurity.models

//[BIT MASK] | Explanation
//00000001 | BtPia on
const val KBtPiaModeEnable: Byte = 1
