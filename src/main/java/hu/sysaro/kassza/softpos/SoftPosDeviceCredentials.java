/*
 * Holds the three merchant values of one SoftPOS device, each checked once in the constructor so a
 * built object never carries a missing one.
 */
package hu.sysaro.kassza.softpos;

/**
 * Merchant credentials of one SoftPOS device. Every field is required: a null or blank one throws
 * IllegalArgumentException naming it.
 */
public final class SoftPosDeviceCredentials {
    public final String merchantEmail;
    public final String secretKey;
    public final String merchantId;

    public SoftPosDeviceCredentials(String merchantEmail, String secretKey, String merchantId) {
        this.merchantEmail = required("merchantEmail", merchantEmail);
        this.secretKey = required("secretKey", secretKey);
        this.merchantId = required("merchantId", merchantId);
    }

    private static String required(String name, String value) {
        // Whitespace-only counts as blank, but a non-blank value is kept untrimmed, e.g. " M-1 "
        // stays as given.
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException(name);
        return value;
    }
}
