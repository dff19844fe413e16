/*
 * The 002 engine's stored login (core.ZenrodorSettings): what a session changes is written
 * encrypted through the settings store and comes back on the next start; the account-server
 * address and client given by the builder are not taken from the store; signing out clears it.
 */
package com.zenrodor.java.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class ZenrodorSettingsTest {

    /** The settings store of the app, in memory. */
    static class MemoryStore implements SettingsDao {
        String data;

        @Override
        public String getSettingsData() {
            return data;
        }

        @Override
        public void setSettingsData(String settingsData) {
            data = settingsData;
        }

        @Override
        public void clear() {
            data = null;
        }
    }

    @BeforeAll
    static void platform() {
        AppInfo.provider = TestPlatform.release();
    }

    private static ZenrodorSettings start(MemoryStore store) {
        ZenrodorSettings settings = new ZenrodorSettings(store, Runnable::run);
        settings.load();
        return settings;
    }

    @Test
    void theLoginIsStoredEncryptedAndRestoredButTheBuildersServerIsNot() {
        MemoryStore store = new MemoryStore();
        ZenrodorSettings first = start(store);
        first.getKeyServerSettings().setBaseUrl("https://elsewhere.example/v0/");
        first.getUserSettings().setUserEmail("ada@example.org");
        first.getKeyServerSettings().setAccessToken("access-1");
        first.getKeyServerSettings().setRefreshToken("refresh-1");

        assertNotNull(store.data);
        String stored = new String(Base64.getDecoder().decode(store.data), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("ada@example.org"));
        assertFalse(stored.contains("refresh-1"));

        ZenrodorSettings next = start(store);
        assertEquals("ada@example.org", next.getUserSettings().getEmail());
        assertEquals("access-1", next.getKeyServerSettings().getAccessToken());
        assertEquals("refresh-1", next.getKeyServerSettings().getRefreshToken());
        assertNull(next.getKeyServerSettings().getBaseUrl());
    }

    @Test
    void resettingTheUserClearsTheStoredLoginForTheNextStart() {
        MemoryStore store = new MemoryStore();
        ZenrodorSettings first = start(store);
        first.getUserSettings().setUserEmail("ada@example.org");
        first.getKeyServerSettings().setLocalKeyFilePath("/keys/ada.bckey");
        first.getKeyServerSettings().setRefreshToken("refresh-1");

        first.resetUserSettings();

        ZenrodorSettings next = start(store);
        assertNull(next.getUserSettings().getEmail());
        assertNull(next.getKeyServerSettings().getLocalKeyFilePath());
        assertNull(next.getKeyServerSettings().getRefreshToken());
    }
}
