/*
 * Classifies integer codes into SoftPosErrorCategory values using two static lookup tables that
 * are filled once in the static initializer and only read afterwards. forErrorCode looks an int up
 * directly in the error table. forResponseCode turns a string into an int before it looks in the
 * separate response table. Neither method ever returns null. Because the two tables are
 * independent, the same number can fall into different categories depending on which method is
 * called.
 */
package hu.sysaro.kassza.softpos.simplepay;

import hu.sysaro.kassza.softpos.SoftPosErrorCategory;

import java.util.HashMap;
import java.util.Map;

/**
 * SimplePay SoftPOS hibakód → {@link SoftPosErrorCategory} leképezés.
 *
 * A {@code errorCode} vagy a tranzakciós {@code responseCode} alapján sorolható kategóriába.
 * Az ismeretlen vagy nem számként értelmezhető kód {@link SoftPosErrorCategory#UNKNOWN} lesz.
 */
final class SimplePayErrorCodes {

    /**
     * Keyed by the raw errorCode value. The map is private and filled only during class
     * initialization, so the set of entries is fixed once the class is loaded. A second put with
     * the same key would replace the earlier category, so each code should be put exactly once.
     */
    private static final Map<Integer, SoftPosErrorCategory> ERROR_CODES = new HashMap<>();
    /**
     * Separate table for transaction response codes; keys here are matched only by
     * forResponseCode, never by forErrorCode.
     */
    private static final Map<Integer, SoftPosErrorCategory> RESPONSE_CODES = new HashMap<>();

    static {
        // ─── Hibakódok (errorCode) ───

        ERROR_CODES.put(-2, SoftPosErrorCategory.NETWORK);
        // Code 0 is NETWORK here but DECLINED in RESPONSE_CODES. Because the tables are
        // independent, the result for 0 depends on which method the caller uses.
        ERROR_CODES.put(0, SoftPosErrorCategory.NETWORK);

        /* HTTP status alapú hibakódok */
        ERROR_CODES.put(401, SoftPosErrorCategory.LOGIN_REQUIRED);
        // 401 and 403 both lead to LOGIN_REQUIRED, so callers cannot tell them apart from the
        // category alone.
        ERROR_CODES.put(403, SoftPosErrorCategory.LOGIN_REQUIRED);
        ERROR_CODES.put(408, SoftPosErrorCategory.TIMEOUT);

        // An explicit UNKNOWN entry gives the same forErrorCode result as an absent key. Removing
        // 5000, 6000, 7500, 5027, 6047 or 7709 would change nothing a caller sees.
        ERROR_CODES.put(5000, SoftPosErrorCategory.UNKNOWN);
        ERROR_CODES.put(6000, SoftPosErrorCategory.UNKNOWN);
        ERROR_CODES.put(7500, SoftPosErrorCategory.UNKNOWN);
        ERROR_CODES.put(6666, SoftPosErrorCategory.NETWORK);
        ERROR_CODES.put(5305, SoftPosErrorCategory.NETWORK);

        /* 20xx sorozat */
        ERROR_CODES.put(2013, SoftPosErrorCategory.INSUFFICIENT_FUNDS);
        // 2013, 2063, 2064 and 2066 also appear in RESPONSE_CODES with the same categories. 2071
        // to 2074 appear only in this table, so forResponseCode("2071") yields UNKNOWN.
        ERROR_CODES.put(2063, SoftPosErrorCategory.INVALID_CARD);
        ERROR_CODES.put(2064, SoftPosErrorCategory.INVALID_CARD);
        ERROR_CODES.put(2074, SoftPosErrorCategory.INVALID_CARD);
        ERROR_CODES.put(2071, SoftPosErrorCategory.INVALID_CARD);
        ERROR_CODES.put(2072, SoftPosErrorCategory.INVALID_CARD);
        ERROR_CODES.put(2073, SoftPosErrorCategory.INVALID_CARD);
        ERROR_CODES.put(2066, SoftPosErrorCategory.LIMIT);

        /* 50xx–58xx */
        ERROR_CODES.put(5042, SoftPosErrorCategory.INVALID_CARD);
        ERROR_CODES.put(5813, SoftPosErrorCategory.DECLINED);
        ERROR_CODES.put(5011, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5013, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5014, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5015, SoftPosErrorCategory.ALREADY_IN_PROGRESS);
        ERROR_CODES.put(5016, SoftPosErrorCategory.TIMEOUT);
        ERROR_CODES.put(5017, SoftPosErrorCategory.CANCELLED);
        ERROR_CODES.put(5018, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5020, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5022, SoftPosErrorCategory.DECLINED);
        ERROR_CODES.put(5023, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5024, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5026, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5027, SoftPosErrorCategory.UNKNOWN);
        ERROR_CODES.put(5029, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5030, SoftPosErrorCategory.SOFTPOS_NOT_ENABLED);
        ERROR_CODES.put(5110, SoftPosErrorCategory.LIMIT);
        ERROR_CODES.put(5201, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5228, SoftPosErrorCategory.LIMIT);
        ERROR_CODES.put(5229, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5314, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5234, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5354, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(5359, SoftPosErrorCategory.NETWORK);
        ERROR_CODES.put(5372, SoftPosErrorCategory.DECLINED);

        /* 60xx */
        ERROR_CODES.put(6001, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6002, SoftPosErrorCategory.DEVICE_NOT_REGISTERED);
        ERROR_CODES.put(6011, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6012, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6024, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6025, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6026, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6028, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6029, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6031, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6032, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6035, SoftPosErrorCategory.DEVICE_NOT_REGISTERED);
        ERROR_CODES.put(6036, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6037, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6041, SoftPosErrorCategory.ALREADY_IN_PROGRESS);
        ERROR_CODES.put(6043, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6045, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6047, SoftPosErrorCategory.UNKNOWN);
        ERROR_CODES.put(6048, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(6063, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6064, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6065, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6068, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6070, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6071, SoftPosErrorCategory.SOFTPOS_NOT_ENABLED);
        ERROR_CODES.put(6074, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(6075, SoftPosErrorCategory.SOFTPOS_NOT_ENABLED);
        ERROR_CODES.put(6084, SoftPosErrorCategory.NETWORK);
        ERROR_CODES.put(6090, SoftPosErrorCategory.DEVICE_NOT_REGISTERED);

        /* 75xx–77xx */
        ERROR_CODES.put(7501, SoftPosErrorCategory.INVALID_REQUEST);
        // The run from 7501 to 7533 skips 7532, and 7600 to 7612 skips 7604. Those codes fall
        // through to UNKNOWN.
        ERROR_CODES.put(7502, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7503, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7504, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7505, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7506, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7507, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7508, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7509, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7510, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7511, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7512, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7513, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7514, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7515, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7516, SoftPosErrorCategory.LIMIT);
        ERROR_CODES.put(7517, SoftPosErrorCategory.ALREADY_IN_PROGRESS);
        ERROR_CODES.put(7518, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(7519, SoftPosErrorCategory.APP_NOT_AVAILABLE);
        ERROR_CODES.put(7520, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7521, SoftPosErrorCategory.LOGIN_REQUIRED);
        ERROR_CODES.put(7522, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7523, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7524, SoftPosErrorCategory.SOFTPOS_NOT_ENABLED);
        ERROR_CODES.put(7525, SoftPosErrorCategory.LIMIT);
        ERROR_CODES.put(7526, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7527, SoftPosErrorCategory.SOFTPOS_NOT_ENABLED);
        ERROR_CODES.put(7528, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7529, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7530, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(7531, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7533, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7600, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7601, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7602, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7603, SoftPosErrorCategory.ALREADY_IN_PROGRESS);
        ERROR_CODES.put(7605, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7606, SoftPosErrorCategory.ALREADY_IN_PROGRESS);
        ERROR_CODES.put(7607, SoftPosErrorCategory.ALREADY_IN_PROGRESS);
        ERROR_CODES.put(7608, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7609, SoftPosErrorCategory.INVALID_REQUEST);
        ERROR_CODES.put(7610, SoftPosErrorCategory.ALREADY_IN_PROGRESS);
        ERROR_CODES.put(7611, SoftPosErrorCategory.TERMINAL_NOT_ACTIVE);
        ERROR_CODES.put(7612, SoftPosErrorCategory.DEVICE_NOT_REGISTERED);
        // 7708 and 5017 are the only error codes that map to CANCELLED.
        ERROR_CODES.put(7708, SoftPosErrorCategory.CANCELLED);
        ERROR_CODES.put(7709, SoftPosErrorCategory.UNKNOWN);
        ERROR_CODES.put(7777, SoftPosErrorCategory.SOFTPOS_NOT_ENABLED);
        ERROR_CODES.put(7778, SoftPosErrorCategory.SOFTPOS_NOT_ENABLED);

        // ─── Tranzakciós válaszkódok (responseCode) ───

        RESPONSE_CODES.put(0, SoftPosErrorCategory.DECLINED);
        // 999 and 2004 map to UNKNOWN explicitly, which forResponseCode would return for them
        // anyway.
        RESPONSE_CODES.put(999, SoftPosErrorCategory.UNKNOWN);
        RESPONSE_CODES.put(1529, SoftPosErrorCategory.INVALID_REQUEST);
        RESPONSE_CODES.put(1650, SoftPosErrorCategory.INVALID_REQUEST);
        RESPONSE_CODES.put(2004, SoftPosErrorCategory.UNKNOWN);
        RESPONSE_CODES.put(2010, SoftPosErrorCategory.INVALID_REQUEST);
        RESPONSE_CODES.put(2013, SoftPosErrorCategory.INSUFFICIENT_FUNDS);
        RESPONSE_CODES.put(2019, SoftPosErrorCategory.TIMEOUT);
        RESPONSE_CODES.put(2020, SoftPosErrorCategory.NETWORK);
        // AUTH_REQUIRED comes only from this response code. The error table uses LOGIN_REQUIRED
        // instead for 401, 403 and 7521.
        RESPONSE_CODES.put(2021, SoftPosErrorCategory.AUTH_REQUIRED);
        RESPONSE_CODES.put(2063, SoftPosErrorCategory.INVALID_CARD);
        RESPONSE_CODES.put(2064, SoftPosErrorCategory.INVALID_CARD);
        RESPONSE_CODES.put(2065, SoftPosErrorCategory.INVALID_CARD);
        RESPONSE_CODES.put(2066, SoftPosErrorCategory.LIMIT);
        RESPONSE_CODES.put(2068, SoftPosErrorCategory.INVALID_CARD);
        RESPONSE_CODES.put(2070, SoftPosErrorCategory.INVALID_CARD);
        RESPONSE_CODES.put(2078, SoftPosErrorCategory.DECLINED);
        RESPONSE_CODES.put(2079, SoftPosErrorCategory.NETWORK);
    }

    /**
     * The private constructor stops instantiation; all access is through the two static methods.
     */
    private SimplePayErrorCodes() { }

    /**
     * Takes a primitive int, so null is impossible here. Any int not listed, including negatives
     * other than -2, yields UNKNOWN.
     */
    static SoftPosErrorCategory forErrorCode(int errorCode) {
        // The int is autoboxed to Integer for the lookup. A missing key makes get return null
        // rather than throw.
        SoftPosErrorCategory cat = ERROR_CODES.get(errorCode);
        // Replacing null with UNKNOWN keeps the contract that a category is always returned. For
        // example, 5015 gives ALREADY_IN_PROGRESS and 1234 gives UNKNOWN.
        return cat != null ? cat : SoftPosErrorCategory.UNKNOWN;
    }

    /**
     * Accepts the code as text because it may arrive padded or non-numeric. Every failure path
     * ends in UNKNOWN rather than an exception.
     */
    static SoftPosErrorCategory forResponseCode(String responseCode) {
        // Checked before trim, which would otherwise throw NullPointerException on a null
        // argument.
        if (responseCode == null) return SoftPosErrorCategory.UNKNOWN;
        try {
            // trim removes surrounding whitespace, so " 2013 " parses to 2013 and gives
            // INSUFFICIENT_FUNDS. Leading zeros are accepted, so "00" parses to 0 and gives
            // DECLINED, and a leading plus sign is also allowed. Decimals such as "2013.0" are
            // rejected, as are values outside the int range such as "99999999999", and both raise
            // NumberFormatException.
            int c = Integer.parseInt(responseCode.trim());
            // Only RESPONSE_CODES is consulted. A value present only in ERROR_CODES, such as
            // "5015", still yields UNKNOWN here.
            SoftPosErrorCategory cat = RESPONSE_CODES.get(c);
            return cat != null ? cat : SoftPosErrorCategory.UNKNOWN;
        } catch (NumberFormatException e) {
            return SoftPosErrorCategory.UNKNOWN;
        }
    }
}
