/*
 * Holds one process-wide mutable Boolean flag, fullStatusNeeded, starting false.
 */
package com.ralvirex.driverapp.businesslogic.taxidatasource

public object Messages {
    public var fullStatusNeeded: Boolean = false
}
