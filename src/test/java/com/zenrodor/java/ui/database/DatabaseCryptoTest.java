package com.zenrodor.java.ui.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrodor.java.ui.UiTestPlatform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The codec of the values kept in zenrodor.db (settings, proxy): what one start stores, the next
 * start reads back.
 */
class DatabaseCryptoTest {

    @BeforeAll
    static void platform() {
        UiTestPlatform.install();
    }

    @Test
    void aValueStoredByOneInstanceIsReadByAnother() throws Exception {
        String stored = new DatabaseCrypto().encode("{\"languageSettings\":\"de-DE\",\"size\":\"ü\"}");

        assertNotEquals("{\"languageSettings\":\"de-DE\",\"size\":\"ü\"}", stored);
        assertEquals("{\"languageSettings\":\"de-DE\",\"size\":\"ü\"}", new DatabaseCrypto().decode(stored));
    }

    @Test
    void nullStaysNull() throws Exception {
        assertNull(new DatabaseCrypto().encode(null));
        assertNull(new DatabaseCrypto().decode(null));
    }
}
