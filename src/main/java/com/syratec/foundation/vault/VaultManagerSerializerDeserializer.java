/*
 * Its four static helpers are package-private and come in pairs, each read side undoing its write
 * side. The KeyStore API throws checked exceptions, and key store failures surface here as
 * IllegalStateException.
 */
package com.syratec.foundation.vault;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

/**
 * Turns the secrets that the vault managers store into bytes and back: strings as UTF-8, key
 * stores as PKCS12 with an empty store password. Null stays null.
 */
final class VaultManagerSerializerDeserializer {

    /**
     * The same empty password is used for both store and load, so stored bytes reopen only with
     * it.
     */
    private static final char[] STORE_PASSWORD = new char[0];

    private VaultManagerSerializerDeserializer() {
    }

    static byte[] stringToBytes(String value) {
        return value == null ? null : value.getBytes(StandardCharsets.UTF_8);
    }

    static String bytesToString(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    static byte[] keystoreToBytes(KeyStore keyStore) {
        if (keyStore == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Writes the store in its own type, protected by the empty password.
            keyStore.store(out, STORE_PASSWORD);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot serialize key store", e);
        }
    }

    static KeyStore bytesToKeyStore(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        try {
            // Always reads back as PKCS12, the type FoundationTest.keyStoreWith also builds.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(bytes), STORE_PASSWORD);
            return keyStore;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot deserialize key store", e);
        }
    }
}
