package com.zenrodor.java.ui.app.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The crypto calls of the web sign-in page (window.__secCrypto): base64 in, base64 out through
 * the callback of the same id, and every failure through the error callback instead of a throw.
 */
class CryptoBridgeTest {

    /** Records the callbacks, as the WebView wrapper hands them to the page. */
    static class Recorder extends CryptoBridge {
        final Map<String, String> results = new HashMap<>();
        final Map<String, Exception> errors = new HashMap<>();

        @Override
        protected void executeCallback(String callbackID, String... values) {
            results.put(callbackID, values[0]);
        }

        @Override
        protected void executeCallback(String callbackID, Exception error) {
            errors.put(callbackID, error);
        }
    }

    private final Recorder bridge = new Recorder();

    @Test
    void digestAndHmacAnswerInBase64() {
        bridge.digest("aGVsbG8=", "sha-256", "d");
        bridge.createHmac("a2V5", "aGVsbG8=", "sha-256", "h");

        assertEquals("LPJNul+wow4m6DsqxbninhsWHlwfp0JecwQzYpOLmCQ=", bridge.results.get("d"));
        assertEquals("kwezuRXvtRcf8U2MtV+8x5jGwO8UVtZt7RpqpyOli3s=", bridge.results.get("h"));
    }

    @Test
    void passwordKeyIsPbkdf2WithHmacSha512() {
        bridge.derivePbkdf2Bytes("cGFzc3dvcmQ=", "c2FsdA==", "1000", "64", "k");

        assertEquals("r+bFUweFtsxrHGRTOEcxvV7kMu5Un9QvtmlXea2KHFv1neacSPd078QAfVKY+QM8AkHVq2kwXntk7O642DTP7A==",
                bridge.results.get("k"));
    }

    @Test
    void aesRoundTripGivesTheDataBack() {
        String key = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
        String iv = "AAAAAAAAAAAAAAAAAAAAAA==";
        bridge.encryptAes("aGVsbG8=", key, iv, "e");
        bridge.decryptAes(bridge.results.get("e"), key, iv, "x");

        assertEquals("aGVsbG8=", bridge.results.get("x"));
    }

    @Test
    void failuresGoToTheErrorCallback() {
        bridge.digest("aGVsbG8=", "SHA-256", "upper");
        bridge.generateRandomBytes("many", "n");

        assertTrue(bridge.errors.get("upper") instanceof IllegalArgumentException);
        assertEquals("SHA-256", bridge.errors.get("upper").getMessage());
        assertTrue(bridge.errors.get("n") instanceof NumberFormatException);
        assertNull(bridge.results.get("upper"));
    }
}
