/*
 * Manages RSA key pairs kept in the Android key store under a caller-chosen alias. The lazily
 * created singleton loads the key store once. getKeyPair looks a pair up by alias, and
 * generateKeyPair creates a new pair inside the key store. Failures are printed and reported as
 * null, so callers check for null; MasterKeyStore, for example, generates a pair when lookup
 * fails.
 */
package com.brilator.licensing.crypto;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

public class KeyStoreHelper {

    private static KeyStoreHelper instance;
    /**
     * Null if the provider could not be obtained; getKeyPair then always returns null.
     */
    private KeyStore keyStore;

    private KeyStoreHelper() {
        keyStore = loadKeyStore();
    }

    public static KeyStoreHelper getInstance() {
        if (instance == null) {
            instance = new KeyStoreHelper();
        }
        return instance;
    }

    private KeyStore loadKeyStore() {
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            if (keyStore != null) {
                try {
                    // An AndroidKeyStore instance must be loaded before it can be queried. It
                    // takes no stream or password because its entries live in system storage.
                    keyStore.load(null);
                } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                    e.printStackTrace();
                }
            }
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        return keyStore;
    }

    public KeyPair generateKeyPair(Context context, String alias) {
        KeyPairGenerator generator = null;
        try {
            generator = KeyPairGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
            // KeyGenParameterSpec requires Android M (API 23), so alias, purposes and padding are
            // set only from that level on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                configureGenerator(generator, alias);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            e.printStackTrace();
        }

        // Null when the generator could not be created. Generating also stores the new pair under
        // the alias, so getKeyPair finds it later.
        return (generator != null) ? generator.generateKeyPair() : null;
    }

    private void configureGenerator(KeyPairGenerator generator, String alias) {
        KeyGenParameterSpec.Builder specBuilder;
        // These settings must match how CipherHelper uses the key, RSA/ECB/PKCS1Padding for both
        // encrypt and decrypt. Otherwise the key store refuses to initialise the cipher with this
        // key.
        specBuilder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
        try {
            generator.initialize(specBuilder.build());
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        }
    }

    public KeyPair getKeyPair(final String alias) {
        PrivateKey privateKey;
        PublicKey publicKey;
        if (keyStore != null) {
            try {
                // AndroidKeyStore entries take no password, hence null. The public key is read
                // from the certificate stored with the pair.
                privateKey = (PrivateKey) keyStore.getKey(alias, null);
                Certificate certificate = keyStore.getCertificate(alias);
                publicKey = (certificate != null) ? certificate.getPublicKey() : null;
                // A half-present entry, such as a key without a certificate, counts as not found.
                if (privateKey != null && publicKey != null) {
                    return new KeyPair(publicKey, privateKey);
                }
            } catch (KeyStoreException | UnrecoverableKeyException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
