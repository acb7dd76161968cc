/*
 * Immutable payment outcome, created through three factories that fix which fields are set.
 * approved sets FINISHED with the transaction id and order reference and no error data.
 * notFinished stores the status, ids and raw codes it is given. failed sets FAILED with only a
 * category and a raw error code. Both non-approved factories turn a null category into UNKNOWN.
 */
package hu.sysaro.kassza.softpos;

/**
 * Delivered to {@link SoftPosClient.PaymentCallback}.
 */
public final class SoftPosPaymentResult {

    public final SoftPosStatus status;
    public final Long transactionId;
    public final String orderRef;
    public final SoftPosErrorCategory category;
    public final String rawResponseCode;
    public final Integer rawErrorCode;

    private SoftPosPaymentResult(SoftPosStatus status, Long transactionId, String orderRef,
                                 SoftPosErrorCategory category, String rawResponseCode,
                                 Integer rawErrorCode) {
        this.status = status;
        this.transactionId = transactionId;
        this.orderRef = orderRef;
        this.category = category;
        this.rawResponseCode = rawResponseCode;
        this.rawErrorCode = rawErrorCode;
    }

    public static SoftPosPaymentResult approved(Long transactionId, String orderRef) {
        return new SoftPosPaymentResult(SoftPosStatus.FINISHED, transactionId, orderRef,
                null, null, null);
    }

    public static SoftPosPaymentResult notFinished(SoftPosStatus status, Long transactionId,
                                                   String orderRef,
                                                   SoftPosErrorCategory category,
                                                   String rawResponseCode, Integer rawErrorCode) {
        // The status is stored unchecked, so isApproved on this result depends solely on the
        // status the caller passes.
        return new SoftPosPaymentResult(status, transactionId, orderRef,
                category == null ? SoftPosErrorCategory.UNKNOWN : category,
                rawResponseCode, rawErrorCode);
    }

    public static SoftPosPaymentResult failed(SoftPosErrorCategory category, Integer rawErrorCode) {
        return new SoftPosPaymentResult(SoftPosStatus.FAILED, null, null,
                category == null ? SoftPosErrorCategory.UNKNOWN : category,
                null, rawErrorCode);
    }

    /**
     * Only FINISHED counts as approved; PENDING or REVERSED, for example, return false.
     */
    public boolean isApproved() {
        return status == SoftPosStatus.FINISHED;
    }
}
