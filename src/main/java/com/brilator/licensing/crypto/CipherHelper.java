/*
 * Wraps two javax.crypto Cipher objects, one RSA with PKCS1 padding and one AES in CBC mode, and
 * converts between raw bytes and Base64 text around them. The RSA methods wrap or unwrap a short
 * key with a key pair, and the AES methods encrypt and decrypt strings with a SecretKey. Each
 * method initialises its cipher again before use. Every caught crypto failure is printed and
 * turned into a null return.
 */
package com.brilator.licensing.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class CipherHelper {

    /**
     * Created lazily and shared. The constructor is also public, so separate instances can exist.
     */
    private static CipherHelper instance;
    private Cipher rsaCipher;
    private Cipher aesCipher;

    public CipherHelper() {
        try {
            // If either algorithm is unavailable the exception is only printed and the field stays
            // null, so later calls on it throw NullPointerException.
            rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            e.printStackTrace();
        }
    }

    public static CipherHelper getInstance() {
        if (instance == null) {
            instance = new CipherHelper();
        }
        return instance;
    }

    public String encryptRsa(byte[] key, Key publicKey) {
        try {
            // init runs on every call because one Cipher object serves both directions, and its
            // mode must match the current call.
            rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cipherText = rsaCipher.doFinal(key);
            // Base64.DEFAULT may insert line breaks; decryptRsa decodes with the same flag.
            return Base64.encodeToString(cipherText, Base64.DEFAULT);
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] decryptRsa(String cipherText, Key privateKey) {
        try {
            rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] cipher = Base64.decode(cipherText, Base64.DEFAULT);
            // A wrong private key or damaged text usually ends as BadPaddingException and a null
            // result.
            return rsaCipher.doFinal(cipher);
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String encryptAes(String text, SecretKey key) {
        try {
            aesCipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            // PKCS5 pads to a multiple of 16 bytes, so a 20-byte string becomes 32 bytes of
            // ciphertext before Base64 encoding.
            return Base64
                    .encodeToString(aesCipher.doFinal(text.getBytes()), Base64.DEFAULT);
        } catch (InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }
    }

    public String decryptAes(String encryptedText, SecretKey key) {
        try {
            aesCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
            byte[] cipher = Base64.decode(encryptedText, Base64.NO_WRAP);
            // The plaintext bytes are read back as UTF-8. Any failure, including a wrong key,
            // gives null instead of an exception.
            return new String(aesCipher.doFinal(cipher), "UTF-8");
        } catch (InvalidKeyException | BadPaddingException | UnsupportedEncodingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            return null;
        }
    }
}
