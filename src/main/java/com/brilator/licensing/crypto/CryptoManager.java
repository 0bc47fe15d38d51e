/*
 * Entry point for licensing crypto. Signing, validation and SHA-512 hashing run in the native
 * crypto library, which is loaded and initialised when the class loads. encrypt and decrypt
 * delegate to the shared MasterKeyStore obtained on construction.
 */
package com.brilator.licensing.crypto;

import android.content.Context;

import com.brilator.licensing.crypto.encoding.ByteHexEncoder;

public class CryptoManager {

    static {
        System.loadLibrary("crypto-lib");
        init();
    }

    private MasterKeyStore masterKeyStore;

    public CryptoManager(Context context) {
        masterKeyStore = MasterKeyStore.getInstance(context);
    }

    private static native void init();

    public native String signMessage(String body);

    public native boolean validateMessage(String body, String signedBody);

    public native byte[] sha512n(String text);

    public String encrypt(String raw) {
        return masterKeyStore.encrypt(raw);
    }

    public String decrypt(String encrypted) {
        return masterKeyStore.decrypt(encrypted);
    }

    public String hashSha512(String text) {
        // sha512n returns the raw digest bytes, which ByteHexEncoder turns into text.
        return ByteHexEncoder.encode(sha512n(text));
    }
}
