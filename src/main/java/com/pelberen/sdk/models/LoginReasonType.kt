/*
 * Enumerates login states and failures, each carrying a fixed integer code. None and
 * WaitingForNetwork use 0 and 1, and the remaining entries use 1000 to 1031.
 */
package com.pelberen.sdk.models

enum class LoginReasonType(val code:Int) {
    None(0),
    WaitingForNetwork(1),
    /**
     * From here on, codes rise by exactly one per entry with no gaps, ending at 1031.
     */
    TokenExpired(1000),
    TokenRequired(1001),
    Deactivated(1002),
    UpdateVersionRequired(1003),
    UserNameAndPasswordRequired(1004),
    RequestOtp(1005),
    RequestOtpUserToken(1006),
    RequestOtpAccessToken(1007),
    RequestOtpNetwork(1008),
    OtpUserProfile(1009),
    UserNotExist(1010),
    GetUserProfile(1011),




    /**
     * Blank lines above do not break the numbering; this continues directly after 1011.
     */
    OtpTooManyRetries(1012),
    AuthenticateEmptyResult(1013),
    Authentication(1014),
    AuthenticationException(1015),
    AuthenticationUnhandledCode(1016),
    AuthenticationEmptyUserId(1017),
    InvalidPhoneNumber(1018),
    InvalidVerificationCode(1019),
    EmptyResult(1020),
    WrongData(1021),
    InappropriateLoginAutoMethod(1022),
    UnknownResponseCode(1023),
    FailedRefreshing(1024),
    InappropriateLoginSmsMethod(1025),




    ServiceUnavailable(1026),
    UnknownHostException(1027),
    
    /**
     * Keeps the sequence going after UnknownHostException's 1027.
     */
    OAUthExceptionInvalidGrant(1028),
    Retrying(1029),
    MissingTokenURI(1030),
    MissingURLs(1031),

}
