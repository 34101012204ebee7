package com.ralvirex.driverapp.businesslogic.gps.models
