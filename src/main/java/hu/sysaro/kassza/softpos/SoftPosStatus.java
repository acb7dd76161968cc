/*
 * Maps the provider's status strings onto a smaller set, ignoring surrounding spaces and letter
 * case.
 */
package hu.sysaro.kassza.softpos;

/**
 * Transaction status, mapped from SimplePay status strings.
 */
public enum SoftPosStatus {
    FINISHED,
    PENDING,
    CANCELLED,
    NOTAUTHORIZED,
    TIMEOUT,
    REVERSED,
    FAILED,
    UNKNOWN;

    public static SoftPosStatus fromSimplePay(String s) {
        if (s == null) return UNKNOWN;
        // INIT, INPAYMENT, INFRAUD and AUTHORIZED all become PENDING; any unlisted string gives
        // UNKNOWN, and FAILED never comes from this mapping.
        switch (s.trim().toUpperCase()) {
            case "FINISHED": return FINISHED;
            case "INIT":
            case "INPAYMENT":
            case "INFRAUD":
            case "AUTHORIZED": return PENDING;
            case "CANCELLED": return CANCELLED;
            case "NOTAUTHORIZED": return NOTAUTHORIZED;
            case "TIMEOUT": return TIMEOUT;
            case "REVERSED": return REVERSED;
            default: return UNKNOWN;
        }
    }

    public boolean isSuccess() {
        return this == FINISHED;
    }
}
