package com.ralvirex.driverapp.businesslogic.auth.models

/// <summary>
/// Details of the return status of the MDT end points
/// </summary>
enum class MdtEndPointsStatus {
    /// Information was returned succesfully
    Success,
    /// Possible Invalid Unique Key for the current authentication token
    InvalidUniqueId,
    /// The MDT has not been found
    MdtNotFound,
    /// The terminal group has not been found
    TerminalGroupNotFound,
    /// The program could not be found
    ProgramNotFound,
}
