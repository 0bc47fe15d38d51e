// Robolectric shadow standing in for the native crypto-lib behind CryptoManager, which cannot be
// had here. It holds no key and signs nothing: signMessage gives a plain hash of the message,
// and validateMessage never accepts, so no licence signature ever passes.
package com.brilator.licensing.crypto;

import com.brilator.licensing.crypto.encoding.ByteHexEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Robolectric routes CryptoManager's static initializer and marked methods here, so tests load no
 * native code; signMessage builds on sha512n's digest.
 */
@Implements(CryptoManager.class)
public class ShadowCryptoManager {

    /** Skips System.loadLibrary("crypto-lib") and the native init. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void init() {
    }

    /** Not a signature: the hex SHA-512 of the message. */
    @Implementation
    protected String signMessage(String body) {
        return ByteHexEncoder.encode(sha512n(body));
    }

    /** Never accepts. */
    @Implementation
    protected boolean validateMessage(String body, String signedBody) {
        return false;
    }

    /** SHA-512 of the text's UTF-8 bytes. */
    @Implementation
    protected byte[] sha512n(String text) {
        try {
            return MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
