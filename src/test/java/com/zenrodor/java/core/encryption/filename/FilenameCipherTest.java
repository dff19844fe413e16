/*
 * File name encryption of both parts: a name comes back as it went in, in either part's
 * cipher; a name made under another key, or no encrypted name at all (also a short plain name
 * that reads as Base4K), is refused.
 */
package com.zenrodor.java.core.encryption.filename;

import com.zenrodor.java.crypto.DefaultCryptoProvider;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.TestKeyHolders;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.keyholder2.User;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FilenameCipherTest {

    /** Longer than the 64-byte chunks the cipher reverses, with non-ASCII characters. */
    private static final String NAME = "Quartalsbericht März – Übersicht der Änderungen, Entwurf 3 (final).docx";

    private static User user;
    private static User otherKeysSameId;
    private static com.zenrodor.java.keyserver.membership.User user002;
    private static FilenameCipher cipher;

    @BeforeAll
    static void keys() throws Exception {
        KeyHolder keys = TestKeyHolders.newKeyHolder("secret");
        user = TestKeyHolders.user("u1", keys);
        user002 = TestKeyHolders.user002("u1", "secret", keys);
        otherKeysSameId = TestKeyHolders.user("u1", TestKeyHolders.newKeyHolder("other"));
        cipher = new FilenameCipher(new DefaultCryptoProvider());
    }

    @Test
    void nameRoundTripsInBothParts() throws Exception {
        String encrypted = cipher.encryptName(user, NAME);
        assertNotEquals(NAME, encrypted);
        assertTrue(FilenameCipher.isCiphertext(encrypted + FilenameCipher.FILE_EXTENSION));
        assertEquals(NAME, cipher.decryptName(encrypted + ".bc", user002));

        com.zenrodor.java.filename.FilenameCipher cipher001 =
                new com.zenrodor.java.filename.FilenameCipher(new DefaultEncryptionService());
        assertEquals(NAME, cipher001.decryptName(encrypted, user).getPlainName());
        String encrypted001 = cipher001.encryptName(user, NAME).getEncryptedName();
        assertEquals(encrypted, encrypted001);
    }

    @Test
    void foreignNameIsRefused() throws Exception {
        String foreign = cipher.encryptName(otherKeysSameId, NAME);
        assertThrows(CipherException.class, () -> cipher.decryptName(foreign, user002));
        assertThrows(com.zenrodor.java.filename.CipherException.class,
                () -> new com.zenrodor.java.filename.FilenameCipher(new DefaultEncryptionService()).decryptName(foreign, user));
        assertFalse(FilenameCipher.isCiphertext(NAME));
        assertThrows(CipherException.class, () -> cipher.decryptName(NAME, user002));

        // a plain folder name of two CJK characters reads as Base4K of three bytes with the tag
        String shortName = "\u6012\u6c14";
        assertThrows(CipherException.class, () -> cipher.decryptName(shortName, user002));
        assertThrows(com.zenrodor.java.filename.CipherException.class,
                () -> new com.zenrodor.java.filename.FilenameCipher(new DefaultEncryptionService()).decryptName(shortName, user));
    }
}
