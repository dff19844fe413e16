/*
 * Key holders made from a password: the password's key opens what the program wrote (private
 * key, wrapping key, key map, account key); another password is refused.
 */
package com.zenrodor.java.crypto;

import com.zenrodor.java.crypto.error.ReadException;
import com.zenrodor.java.crypto.key.BaseKey;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.key.KeyNames;
import com.zenrodor.java.crypto.key.StringKeyFormat;
import com.zenrodor.java.task.CancelToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DefaultEncryptionServiceTest {

    private final DefaultEncryptionService service = new DefaultEncryptionService();

    @BeforeAll
    static void platform() {
        TestKeyHolders.platform();
    }

    @Test
    void passwordKeyOpensTheKeyHolderItWrote() throws Exception {
        byte[] salt = "salt of this account, 24".getBytes(StandardCharsets.US_ASCII);
        KeyHolder written = service.createEncryptedKeyFromPassword("correct horse", salt, 10000, new CancelToken());
        byte[] accountKey = written.getSymmetricKey().getBytes();
        assertEquals(64, accountKey.length);

        // only the stored (wrapped) forms are read back
        StringKeyFormat privateKey = new StringKeyFormat(written.getEncryptedPrivateKey().getValue());
        BaseKey wrappingKey = new BaseKey(written.getSecondarySymmetricKey().getValue());
        KeyMap keys = new KeyMap(written.getKeyMap().toMap());
        BaseKey aesKey = new BaseKey(written.getSymmetricKey().getValue());

        SymmetricCipher passwordCipher = service.createCipherFromPassword("correct horse", salt, 10000);
        privateKey.decrypt(passwordCipher, new CancelToken());
        aesKey.unwrap(service.createKeyWrapper(privateKey), new CancelToken());
        assertArrayEquals(accountKey, aesKey.getBytes());

        wrappingKey.decrypt(passwordCipher, new CancelToken());
        BaseKey masterKey = (BaseKey) keys.get(KeyNames.ENCRYPTED_ACCOUNT_KEY);
        masterKey.decrypt(service.createCipherFromKey(wrappingKey), new CancelToken());
        assertArrayEquals(accountKey, masterKey.getBytes());

        SymmetricCipher wrongCipher = service.createCipherFromPassword("wrong horse", salt, 10000);
        assertThrows(ReadException.class, () -> new StringKeyFormat(privateKey.getValue()).decrypt(wrongCipher, new CancelToken()));
        assertThrows(ReadException.class, () -> new BaseKey(wrappingKey.getValue()).decrypt(wrongCipher, new CancelToken()));
    }
}
