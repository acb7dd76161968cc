/*
 * Collects every sign of a rooted or test-signed device into one Verdict. check runs three
 * independent probes, each adding a tagged reason, and the verdict is tampered exactly when at
 * least one reason was found.
 */
package hu.sysaro.kassza.security;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks of the device the app runs on: a test-keys build, an su binary in Android's usual
 * places, or an installed root manager each make it tampered.
 */
public final class IntegrityGuard {

    private static final String[] SU_PATHS = {
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/data/local/xbin/su", "/data/local/bin/su"
    };
    private static final String[] ROOT_PACKAGES = { "com.topjohnwu.magisk", "eu.chainfire.supersu" };

    private IntegrityGuard() {}

    public static final class Verdict {
        public final boolean tampered;
        private final List<String> reasons;

        Verdict(List<String> reasons) {
            this.reasons = reasons;
            // Derived from the list, so tampered and reasonList always agree: an empty list gives
            // false and an empty string.
            this.tampered = !reasons.isEmpty();
        }

        public String reasonList() { return String.join(",", reasons); }
    }

    public static Verdict check(Context ctx) {
        List<String> reasons = new ArrayList<>();
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) reasons.add("test-keys");
        // Each path found adds its own reason, e.g. "su:/sbin/su", so several hits all show in
        // reasonList.
        for (String p : SU_PATHS) if (new File(p).exists()) reasons.add("su:" + p);
        PackageManager pm = ctx.getPackageManager();
        for (String p : ROOT_PACKAGES) {
            try {
                // Returns only if the package is installed; NameNotFoundException means absent and
                // adds nothing.
                pm.getPackageInfo(p, 0);
                reasons.add("pkg:" + p);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        return new Verdict(reasons);
    }
}
