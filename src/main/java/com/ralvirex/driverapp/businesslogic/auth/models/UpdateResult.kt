package com.ralvirex.driverapp.businesslogic.auth.models

/// <summary>
/// The result of requesting an update for a provider
/// </summary>
enum class UpdateResult(val value: Int) {
    /// No Update performed
    Failed(0),
    /// Update is not required
    NoUpdate(1),
    /// Update has completed but a restart is required
    RestartRequired(2),
}
