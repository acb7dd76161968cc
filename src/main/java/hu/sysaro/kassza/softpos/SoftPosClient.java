package hu.sysaro.kassza.softpos;

/**
 * Entry point for SoftPOS operations.
 */
public interface SoftPosClient {

    /**
     * Returns true if SoftPOS payments can be started.
     */
    boolean isAvailable();

    /**
     * Authenticate the device with the given credentials.
     *
     * @param credentials the device credentials
     * @param callback    called with the result
     */
    void login(SoftPosDeviceCredentials credentials, DeviceCallback callback);

    /**
     * Register a new device.
     *
     * @param credentials the device credentials
     * @param deviceName  free-text name for this device
     * @param callback    called with the result
     */
    void registerDevice(SoftPosDeviceCredentials credentials, String deviceName,
                        DeviceCallback callback);

    /**
     * Start a payment. The result is delivered to {@code callback}.
     *
     * <p>Approved result is {@code SoftPosStatus.FINISHED}. Any other status is not a completed
     * payment.</p>
     *
     * @param request  payment parameters
     * @param callback result callback
     */
    void startPayment(SoftPosPaymentRequest request, PaymentCallback callback);

    /**
     * Start a refund for a previous SoftPOS payment. The result is delivered to {@code callback}.
     * Approved result is {@code SoftPosStatus.FINISHED}.
     */
    void startRefund(SoftPosRefundRequest request, RefundCallback callback);

    /**
     * Shared by login and registerDevice. Check result.success before reading merchantId or
     * deviceName, because failed results leave both null.
     */
    interface DeviceCallback {
        void onResult(SoftPosDeviceResult result);
    }

    /**
     * Treat a payment as completed only when result.isApproved() is true. PENDING, UNKNOWN and
     * every other status are not a completed payment.
     */
    interface PaymentCallback {
        void onResult(SoftPosPaymentResult result);
    }

    /**
     * As with payments, only a FINISHED refund result counts as a completed refund.
     */
    interface RefundCallback {
        void onResult(SoftPosRefundResult result);
    }
}
