/*
 * Each constant carries an integer code, 0 to 11, equal to its ordinal; inserting or reordering
 * constants breaks that equality.
 */
package com.ralvirex.driverapp.businesslogic.auth.models

enum class DriverLogOnError (val value: Int) {
        Failed (0),
        Success (1),
        InvalidCredentials (2),
        UnknownCustomer (3),
        Inactive (4),
        WrongTerminal (5),
        LimitReached (6),
        WrongCustomer (7),
        NoGroup (8),
        BadPassword (9),
        PasswordInUse (10),
        IosNotAllowed (11)
}
