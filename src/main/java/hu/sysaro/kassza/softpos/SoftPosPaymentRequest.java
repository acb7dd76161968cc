/*
 * Immutable payment parameters, checked on construction; the short constructor means no email, no
 * receipt and language HU.
 */
package hu.sysaro.kassza.softpos;

public final class SoftPosPaymentRequest {
    public final long amount;
    public final String reference;
    public final String customerEmail;
    public final boolean needsReceipt;
    public final String language;

    public SoftPosPaymentRequest(long amount, String reference) {
        this(amount, reference, null, false, "HU");
    }

    public SoftPosPaymentRequest(long amount, String reference, String customerEmail,
                                 boolean needsReceipt, String language) {
        // Rejecting zero and negative amounts here means every instance carries a positive amount.
        if (amount <= 0) throw new IllegalArgumentException("amount must be > 0");
        this.amount = amount;
        // A null reference is stored as the empty string, never null.
        this.reference = reference == null ? "" : reference;
        this.customerEmail = customerEmail;
        this.needsReceipt = needsReceipt;
        // " en " becomes "EN"; a null or blank language falls back to "HU".
        this.language = (language == null || language.trim().isEmpty())
                ? "HU"
                : language.trim().toUpperCase();
    }
}
