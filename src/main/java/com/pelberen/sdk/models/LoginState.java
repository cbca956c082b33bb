/*
 * Plain enum of login states; constants carry no fields or methods.
 */
package com.pelberen.sdk.models;

public enum LoginState {
    None,
    InProgress,
    Failed,
    Expired,
    LoggedOut,
    LoginSuccess,
    TryingInBackground,
    Refreshing,
    Ignoring,
    GetTenantInProgress,
}
