/*
 * Immutable refund outcome, built like the payment result but carrying a second id,
 * parentTransactionId, beside the refund's own transaction id. approved sets FINISHED with both
 * ids and no error data. notFinished stores the status, ids and raw codes as given. failed sets
 * FAILED with both ids null. The two non-approved factories turn a null category into UNKNOWN, so
 * only approved results have a null category.
 */
package hu.sysaro.kassza.softpos;

public final class SoftPosRefundResult {

    public final SoftPosStatus status;
    public final Long transactionId;
    public final Long parentTransactionId;
    public final SoftPosErrorCategory category;
    public final String rawResponseCode;
    public final Integer rawErrorCode;

    private SoftPosRefundResult(SoftPosStatus status, Long transactionId, Long parentTransactionId,
                                SoftPosErrorCategory category, String rawResponseCode,
                                Integer rawErrorCode) {
        this.status = status;
        this.transactionId = transactionId;
        this.parentTransactionId = parentTransactionId;
        this.category = category;
        this.rawResponseCode = rawResponseCode;
        this.rawErrorCode = rawErrorCode;
    }

    public static SoftPosRefundResult approved(Long transactionId, Long parentTransactionId) {
        return new SoftPosRefundResult(SoftPosStatus.FINISHED, transactionId,
                parentTransactionId, null, null, null);
    }

    public static SoftPosRefundResult notFinished(SoftPosStatus status, Long transactionId,
                                                  Long parentTransactionId,
                                                  SoftPosErrorCategory category,
                                                  String rawResponseCode, Integer rawErrorCode) {
        // The status is not checked, so any status, including FINISHED, can reach the caller
        // through this factory.
        return new SoftPosRefundResult(status, transactionId, parentTransactionId,
                category == null ? SoftPosErrorCategory.UNKNOWN : category,
                rawResponseCode, rawErrorCode);
    }

    public static SoftPosRefundResult failed(SoftPosErrorCategory category, Integer rawErrorCode) {
        return new SoftPosRefundResult(SoftPosStatus.FAILED, null, null,
                category == null ? SoftPosErrorCategory.UNKNOWN : category,
                null, rawErrorCode);
    }

    /**
     * Approval is judged by status alone; PENDING, TIMEOUT and the rest all return false.
     */
    public boolean isApproved() {
        return status == SoftPosStatus.FINISHED;
    }
}
