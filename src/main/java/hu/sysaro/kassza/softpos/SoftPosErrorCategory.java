/*
 * Reasons an operation did not succeed; result factories use UNKNOWN when no category is given.
 */
package hu.sysaro.kassza.softpos;

public enum SoftPosErrorCategory {
    DECLINED,
    INSUFFICIENT_FUNDS,
    INVALID_CARD,
    LIMIT,
    AUTH_REQUIRED,
    CANCELLED,
    TIMEOUT,
    NETWORK,
    DEVICE_NOT_REGISTERED,
    LOGIN_REQUIRED,
    TERMINAL_NOT_ACTIVE,
    SOFTPOS_NOT_ENABLED,
    INVALID_REQUEST,
    ALREADY_IN_PROGRESS,
    APP_NOT_AVAILABLE,
    UNKNOWN
}
