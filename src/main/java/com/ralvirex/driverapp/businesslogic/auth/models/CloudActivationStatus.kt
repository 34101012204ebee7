/*
 * Each constant carries a fixed Int equal to its declaration position, from zero for Success to
 * eight for WrongCustomer.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

enum class CloudActivationStatus(val value: Int) {
    Success(0),
    UnknownCustomer(1),
    InvalidCode(2),
    UnknownCode(3),
    LimitExceeded(4),
    CodeInUse(5),
    NoGroup(6),
    Failed(7),
    WrongCustomer(8)
}
