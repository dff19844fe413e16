package com.zenrodor.java.settings;

import com.zenrodor.java.common.json.JsonMapper;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UserSettingsTest {

    private static class CountingStore implements SettingsStore {
        int saves;

        @Override
        public void saveAsync() {
            saves++;
        }
    }

    @Test
    void settersSaveTheAttachedStoreButResetsDoNot() {
        UserSettings settings = new UserSettings();
        CountingStore store = new CountingStore();
        settings.attach(store);

        settings.setUserEmail("a@example.org");
        settings.setEncryptedKey("key");
        settings.setRememberLogin(true);
        assertEquals(3, store.saves);
        assertEquals("key", settings.getPassphraseKey());

        settings.resetSession();
        assertNull(settings.getPassphraseKeyString());
        assertEquals("a@example.org", settings.getEmail());
        settings.resetUser();
        assertNull(settings.getUserEmail());
        assertEquals(3, store.saves);
    }

    @Test
    void jsonKeepsThePersistedFieldsOnly() throws Exception {
        UserSettings settings = new UserSettings();
        settings.setUserEmail("a@example.org");
        settings.setPassphraseKey("key");
        settings.setRememberLogin(true);
        settings.setFilenameEncryption(false);

        String json = JsonMapper.JsonSerializer.write(settings);
        Map<String, Object> map = JsonMapper.JsonSerializer.parse(json);
        assertEquals(Map.of("userEmail", "a@example.org", "passphraseKeyString", "key",
                "filenameEncryptionEnabled", false, "rememberLogin", true), map);

        UserSettings restored = JsonMapper.JsonSerializer.read(json, UserSettings.class);
        assertEquals("key", restored.getPassphraseKeyString());
        assertTrue(restored.isRememberLogin());
        assertFalse(restored.isFilenameEncryptionEnabled());
    }
}
