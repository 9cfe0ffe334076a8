package token;

import com.google.firebase.iid.FirebaseInstanceId;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * The logged-in session: the password and the 16-character device key, from which the keys and
 * the IV of every session encryption come.
 */
public class SeedToken {

    private String password;
    private String deviceKey;
    // True except while a migration reads data written under the old key.
    private boolean useNewKey = true;
    private boolean loggedIn;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    /**
     * The device key: it does not change with the password, so data can be re-encrypted under a
     * new password with the same IV. Null while no device key is set.
     */
    public String getIv() {
        return deviceKey;
    }

    /**
     * Last 32 hex characters of SHA-256 over the instance id and the password, as
     * ChangePasswordActivity.hashPassword gives.
     */
    public String getNewKey() {
        // Null while no password is set, like getOldKey; a changed instance id gives a different
        // key for the same password.
        return password == null ? null : hash(FirebaseInstanceId.getInstance().getId() + password);
    }

    /**
     * The key of data written before UPDATE_HASH: the same derivation without the instance id.
     */
    public String getOldKey() {
        return password == null ? null : hash(password);
    }

    /**
     * The key of SERVER_KEY and MOBILE_NO.
     */
    public String getKey() {
        // Which derivation is used depends on useNewKey at the moment of the call.
        return useNewKey ? getNewKey() : getOldKey();
    }

    public boolean isUseNewKey() {
        return useNewKey;
    }

    public void setUseNewKey(boolean useNewKey) {
        this.useNewKey = useNewKey;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    private static String hash(String text) {
        // A SHA-256 hex digest is 64 characters, and substring(32) keeps the last 32, i.e. 128
        // bits. getBytes uses the platform charset, which is UTF-8 on Android.
        return DigestUtils.sha256Hex(text.getBytes()).substring(32);
    }
}
