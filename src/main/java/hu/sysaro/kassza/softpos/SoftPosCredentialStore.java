/*
 * Keeps one set of device credentials per provider string in a private SharedPreferences file,
 * with each field under the key provider plus a dot plus the field name. save and clear touch the
 * same three keys. load returns an object only when all three values exist and the constructor
 * accepts them. isRegistered simply asks whether load is non-null, so a partial set counts as
 * unregistered.
 */
package hu.sysaro.kassza.softpos;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persists SoftPOS merchant credentials locally, keyed by provider.
 * Credentials are stored in SharedPreferences; treat the secret accordingly.
 */
public final class SoftPosCredentialStore {

    private static final String PREFS = "lk_softpos_secure";

    private final SharedPreferences prefs;

    public SoftPosCredentialStore(Context ctx) {
        this.prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public void save(String provider, SoftPosDeviceCredentials c) {
        // apply updates the in-memory map at once and writes to disk in the background, so an
        // immediate load already sees the new values.
        prefs.edit()
             .putString(key(provider, "merchantEmail"), c.merchantEmail)
             .putString(key(provider, "secretKey"),     c.secretKey)
             .putString(key(provider, "merchantId"),    c.merchantId)
             .apply();
    }

    public SoftPosDeviceCredentials load(String provider) {
        String email = prefs.getString(key(provider, "merchantEmail"), null);
        String secret = prefs.getString(key(provider, "secretKey"), null);
        String merchantId = prefs.getString(key(provider, "merchantId"), null);
        if (email == null || secret == null || merchantId == null) return null;
        try {
            return new SoftPosDeviceCredentials(email, secret, merchantId);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isRegistered(String provider) {
        return load(provider) != null;
    }

    public void clear(String provider) {
        prefs.edit()
             .remove(key(provider, "merchantEmail"))
             .remove(key(provider, "secretKey"))
             .remove(key(provider, "merchantId"))
             .apply();
    }

    /**
     * Provider "x" with field "secretKey" gives "x.secretKey"; a null provider gives
     * "null.secretKey".
     */
    private static String key(String provider, String field) {
        return provider + "." + field;
    }
}
