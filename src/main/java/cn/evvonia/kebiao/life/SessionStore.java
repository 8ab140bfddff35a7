/*
 * Keeps the one login credential (the laundry token, or the Taobao cookie header) encrypted under
 * the Android Keystore key, in its own preferences file, through EcardStore's secret storage.
 */
package cn.evvonia.kebiao.life;

import android.content.Context;

final class SessionStore {
    private final EcardStore secrets;

    SessionStore(Context context) { secrets = new EcardStore(context, "session"); }

    /**
     * Never null: "" when nothing is stored or the stored value cannot be decrypted.
     */
    String token() { return secrets.getSecret("token"); }
    void save(String token) { secrets.putSecret("token", token); }
    void clear() { secrets.clear(); }
}
