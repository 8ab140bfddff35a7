/*
 * Keeps a login credential encrypted under the Android Keystore key, in its own preferences file,
 * through EcardStore's secret storage: the laundry token in "session", the Taobao cookie header in
 * TAOBAO, so neither login replaces the other.
 */
package cn.evvonia.kebiao.life;

import android.content.Context;

final class SessionStore {
    static final String TAOBAO = "session_taobao";
    private final EcardStore secrets;

    SessionStore(Context context) { this(context, "session"); }
    SessionStore(Context context, String file) { secrets = new EcardStore(context, file); }

    /**
     * Never null: "" when nothing is stored or the stored value cannot be decrypted.
     */
    String token() { return secrets.getSecret("token"); }
    void save(String token) { secrets.putSecret("token", token); }
    void clear() { secrets.clear(); }
}
