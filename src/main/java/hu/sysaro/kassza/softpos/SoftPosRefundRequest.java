/*
 * Immutable refund parameters; an invalid combination throws IllegalArgumentException, so no
 * instance can exist with bad totals.
 */
package hu.sysaro.kassza.softpos;

public final class SoftPosRefundRequest {
    public final long originalTotal;
    public final long refundTotal;
    public final String orderRef;
    public final Long transactionId;

    public SoftPosRefundRequest(long originalTotal, long refundTotal, String orderRef, Long transactionId) {
        if (originalTotal <= 0) throw new IllegalArgumentException("originalTotal must be > 0");
        // With an original total of 1000, refund totals from 1 to 1000 pass, while 0 or 1001
        // throw.
        if (refundTotal <= 0 || refundTotal > originalTotal) {
            throw new IllegalArgumentException("refundTotal must be > 0 and <= originalTotal");
        }
        // A non-blank order reference or a transaction id must be present; when transactionId is
        // given, a null or blank orderRef is stored as it is.
        if ((orderRef == null || orderRef.trim().isEmpty()) && transactionId == null) {
            throw new IllegalArgumentException("orderRef or transactionId is required");
        }
        this.originalTotal = originalTotal;
        this.refundTotal = refundTotal;
        this.orderRef = orderRef;
        this.transactionId = transactionId;
    }
}
