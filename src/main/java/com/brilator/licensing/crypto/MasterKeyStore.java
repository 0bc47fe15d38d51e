/*
 * Holds the app's AES master key, built once through the singleton. On first run a random 16-byte
 * key is wrapped with the RSA public key from KeyStoreHelper and saved in private shared
 * preferences; later runs unwrap it with the private key. encrypt and decrypt then apply AES
 * through CipherHelper. Both return null whenever no master key could be set up.
 */
package com.brilator.licensing.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import app.licensing.client.logging.Logger;

import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class MasterKeyStore {

    private static String LOG_TAG = "c";
    private static MasterKeyStore instance;
    /**
     * Stays null when no key pair could be obtained, which makes encrypt and decrypt return null.
     */
    private SecretKey masterKey = null;

    private MasterKeyStore(Context context) {
        initMasterKey(context);
    }

    private void initMasterKey(Context context) {
        KeyStoreHelper keyStoreHelper = KeyStoreHelper.getInstance();
        // The alias must stay the same on every run, or the saved wrapped key can no longer be
        // unwrapped.
        String alias = "versa"; // do not change!
        KeyPair keyPair = keyStoreHelper.getKeyPair(alias);
        if (keyPair == null) { // if not found create new RSA key
            keyPair = keyStoreHelper.generateKeyPair(context, alias);
        }

        // Returning here leaves masterKey null instead of throwing.
        if (keyPair == null) {
            Logger.logErrorMessage(LOG_TAG, "Create new keypair failed. Aborting!!!");
            return;
        }

        byte[] key;
        String encryptedKey = readEncryptedKey(context);
        if (encryptedKey == null) {
            // 16 random bytes give an AES-128 key.
            key = generateRandomKey();
            String cipherText = CipherHelper.getInstance().encryptRsa(key, keyPair.getPublic());
            // If wrapping fails, the new key is still used for this run but is not saved, so the
            // next run generates another key.
            if (cipherText != null) {
                saveEncryptedKey(context, cipherText);
            } else {
                Logger.logErrorMessage(LOG_TAG, "Unable to encryptWithPublicKey");
            }
        } else {
            // This gives null, for example, when the RSA pair was missing and had to be
            // regenerated, since the saved key was wrapped with the earlier pair. A null leads to
            // the reset branch below.
            key = CipherHelper.getInstance().decryptRsa(encryptedKey, keyPair.getPrivate());
        }

        if (key != null) {
            masterKey = new SecretKeySpec(key, "AES");
        } else {
            //the stored master key could not be decrypted:
            //clear the shared prefs that were encrypted with it
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("ts_pref_key");
            // Besides ts_pref_key, every default preference whose name ends in -rt is removed.
            Map<String, ?> keys = sharedPreferences.getAll();
            for (Map.Entry<String, ?> entry : keys.entrySet()) {
                if (entry.getKey().endsWith("-rt")) {
                    editor.remove(entry.getKey());
                    Logger.logDebug(LOG_TAG, entry.getKey() + " SharedPref deleted.");
                }
            }
            editor.apply();

            //also clear the stored master key and start over with a new one
            String prefStore = "secure_pref";
            String prefKey = "encrypted_master_pref_key";
            SharedPreferences.Editor spe = context
                    .getSharedPreferences(prefStore, Context.MODE_PRIVATE).edit();
            spe.remove(prefKey);
            spe.apply();

            // The retry finds no saved key and takes the generate branch, which always yields a
            // key. The recursion therefore ends after one level, or returns early if no key pair
            // can be obtained.
            initMasterKey(context);
        }
    }

    /**
     * Built with the first context passed in; contexts passed later are ignored.
     */
    public static MasterKeyStore getInstance(Context context) {
        if (instance == null) {
            instance = new MasterKeyStore(context);
        }
        return instance;
    }

    private String readEncryptedKey(Context context) {
        String prefStore = "secure_pref";
        String prefKey = "encrypted_master_pref_key";
        SharedPreferences sp = context
                .getSharedPreferences(prefStore, Context.MODE_PRIVATE);
        // Null when nothing has been saved yet, which initMasterKey treats as a first run.
        return sp.getString(prefKey, null);
    }

    public String encrypt(String text) {
        if (masterKey != null) {
            return CipherHelper.getInstance().encryptAes(text, masterKey);
        }
        return null;
    }

    private byte[] generateRandomKey() {
        SecureRandom sr = new SecureRandom();
        byte[] key = new byte[16];
        sr.nextBytes(key);
        return key;
    }

    private void saveEncryptedKey(Context context, String cipherText) {
        String prefStore = "secure_pref";
        String prefKey = "encrypted_master_pref_key";
        SharedPreferences.Editor spe = context
                .getSharedPreferences(prefStore, Context.MODE_PRIVATE).edit();
        spe.putString(prefKey, cipherText);
        spe.apply();
    }

    /**
     * Expects text produced by encrypt under the same master key; other input makes CipherHelper
     * return null.
     */
    public String decrypt(String cipherText) {
        if (masterKey != null) {
            return CipherHelper.getInstance().decryptAes(cipherText, masterKey);
        }
        return null;
    }
}
