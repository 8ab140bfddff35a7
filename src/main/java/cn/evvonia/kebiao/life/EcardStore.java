/*
 * Keeps the e-card session and cached card data in a private SharedPreferences file. The openid,
 * cookie and idserial are encrypted with AES-GCM under a key held in the Android Keystore. Each is
 * stored as Base64 ciphertext under its name, with its IV under name + ".iv". Balance, profile
 * fields and the bound flag are stored in plain form. Secret getters return "" when a value is
 * absent or cannot be decrypted, so callers treat an empty string as not set.
 */
package cn.evvonia.kebiao.life;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class EcardStore {
    /**
     * The keystore alias for the key; a different alias would mean a new key, and existing secrets
     * would then fail to decrypt and be removed.
     */
    private static final String ALIAS = "ecard_session_v1";
    private final SharedPreferences prefs;

    EcardStore(Context context) { this(context, "ecard"); }
    /**
     * A store over another preferences file, sharing the same key; SessionStore keeps its token in
     * one.
     */
    EcardStore(Context context, String file) { prefs = context.getSharedPreferences(file, Context.MODE_PRIVATE); }

    /**
     * Creates the AES-GCM key on first use and loads the same key afterwards, so every secret
     * shares one key.
     */
    private SecretKey key() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(
                    ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            return generator.generateKey();
        }
        return (SecretKey) keyStore.getKey(ALIAS, null);
    }

    /**
     * The cipher picks a fresh IV on each encryption, and the IV and ciphertext are written in one
     * edit so they stay paired. A null value is stored as an encrypted empty string. If encryption
     * fails, the old entry is removed rather than left alongside a newer value.
     */
    void putSecret(String name, String value) {
        try {
            String text = value == null ? "" : value;
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            prefs.edit()
                    .putString(name + ".iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .putString(name, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
        } catch (Exception exception) {
            prefs.edit().remove(name).remove(name + ".iv").apply();
        }
    }

    /**
     * Uses a 128-bit GCM tag. A missing or mismatched IV, or altered ciphertext, makes doFinal
     * throw and leads to the catch.
     */
    String getSecret(String name) {
        String value = prefs.getString(name, "");
        if (value == null || value.isEmpty()) return "";
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128,
                    Base64.decode(prefs.getString(name + ".iv", ""), Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(value, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception exception) {
            // Data that can no longer be decrypted is discarded.
            prefs.edit().remove(name).remove(name + ".iv").apply();
            return "";
        }
    }

    String openid() { return getSecret("openid"); }
    void setOpenid(String value) { putSecret("openid", value); }
    String cookie() { return getSecret("cookie"); }
    void setCookie(String value) { putSecret("cookie", value); }
    String idserial() { return getSecret("idserial"); }
    void setIdserial(String value) { putSecret("idserial", value); }
    /**
     * Derived from the decrypted openid being non-empty, not from the flag written by setBound.
     */
    boolean bound() { return !openid().isEmpty(); }
    void setBound(boolean value) { prefs.edit().putBoolean("bound", value).apply(); }
    /**
     * The balance is stored as raw long bits so a double survives the round trip exactly. NaN is
     * returned when no balance has ever been saved.
     */
    double balance() { return Double.longBitsToDouble(prefs.getLong("balanceBits", Double.doubleToLongBits(Double.NaN))); }
    long balanceAt() { return prefs.getLong("balanceAt", 0L); }
    /**
     * Stamps balanceAt with the device clock at save time; EcardPublic reports it as "at".
     */
    void saveBalance(double value) { prefs.edit().putLong("balanceBits", Double.doubleToLongBits(value)).putLong("balanceAt", System.currentTimeMillis()).apply(); }
    String name() { return prefs.getString("name", ""); }
    String cardNo() { return prefs.getString("cardNo", ""); }
    String accStatus() { return prefs.getString("accStatus", ""); }
    void saveProfile(String name, String cardNo, String accStatus) {
        prefs.edit()
                .putString("name", name == null ? "" : name)
                .putString("cardNo", cardNo == null ? "" : cardNo)
                .putString("accStatus", accStatus == null ? "" : accStatus)
                .apply();
    }
    /**
     * Removes every stored value, including ciphertexts and IVs; the keystore key itself stays.
     */
    void clear() { prefs.edit().clear().apply(); }
}
