/*
 * Immutable outcome of a device login or registration, built only through two factories. ok fills
 * merchant id and device name and leaves the error fields null. failed leaves id and name null and
 * keeps the category and the optional raw code.
 */
package hu.sysaro.kassza.softpos;

public final class SoftPosDeviceResult {
    public final boolean success;
    public final String merchantId;
    public final String deviceName;
    public final SoftPosErrorCategory category;
    public final Integer rawErrorCode;

    private SoftPosDeviceResult(boolean success, String merchantId, String deviceName,
                                SoftPosErrorCategory category, Integer rawErrorCode) {
        this.success = success;
        this.merchantId = merchantId;
        this.deviceName = deviceName;
        this.category = category;
        this.rawErrorCode = rawErrorCode;
    }

    public static SoftPosDeviceResult ok(String merchantId, String deviceName) {
        return new SoftPosDeviceResult(true, merchantId, deviceName, null, null);
    }

    public static SoftPosDeviceResult failed(SoftPosErrorCategory category, Integer rawErrorCode) {
        // A null category becomes UNKNOWN, so every failed result has a non-null category.
        return new SoftPosDeviceResult(false, null, null,
                category == null ? SoftPosErrorCategory.UNKNOWN : category, rawErrorCode);
    }
}
