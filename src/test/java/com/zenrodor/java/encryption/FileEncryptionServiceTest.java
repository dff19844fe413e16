/*
 * 002's file encryption service: a file it encrypts decrypts to the same bytes at the chunk
 * edges; both parts share one container format, so what 001's service encrypts 002's decrypts and
 * the other way round, and a file name encrypted by one part decrypts in the other; a user who
 * holds no key of the file, the holder's id with other keys and a changed header MAC are refused;
 * a foreign file name is refused.
 */
package com.zenrodor.java.encryption;

import com.zenrodor.java.core.encryption.filename.CipherException;
import com.zenrodor.java.crypto.DefaultCryptoProvider;
import com.zenrodor.java.crypto.TestKeyHolders;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.fileencryption.FileEncryptionServiceImpl;
import com.zenrodor.java.fileencryption.FileEncryptionServiceImplTest;
import com.zenrodor.java.header.FileHeaderView;
import com.zenrodor.java.header.HeaderException;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.util.local.LocalPathFactory;
import com.zenrodor.java.usermanagement.UserManagementService;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileEncryptionServiceTest {

    private static com.zenrodor.java.keyholder2.User user001;
    private static User user;
    private static User otherUser;
    private static User otherKeysSameId;

    @TempDir
    Path temp;

    @BeforeAll
    static void keys() throws Exception {
        LocalFile.fileFactory = new LocalPathFactory();
        KeyHolder keys = TestKeyHolders.newKeyHolder("secret");
        user001 = TestKeyHolders.user("u1", keys);
        user = TestKeyHolders.user002("u1", "secret", keys);
        KeyHolder otherKeys = TestKeyHolders.newKeyHolder("other");
        otherUser = TestKeyHolders.user002("u2", "other", otherKeys);
        otherKeysSameId = TestKeyHolders.user002("u1", "other", otherKeys);
    }

    /** The program's service for the given signed-in user. */
    private static FileEncryptionService serviceOf(User current) {
        UserManagementService accounts = (UserManagementService) Proxy.newProxyInstance(UserManagementService.class.getClassLoader(),
                new Class<?>[]{UserManagementService.class}, (proxy, method, args) -> current);
        return new FileEncryptionService(new DefaultCryptoProvider(), accounts);
    }

    private File file(String name) {
        return temp.resolve(name).toFile();
    }

    private File encrypted(byte[] plain) throws Exception {
        Files.write(temp.resolve("plain.bin"), plain);
        serviceOf(user).encryptFile(null, file("plain.bin"), file("plain.bin.bc"), null, new CancellationToken());
        return file("plain.bin.bc");
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 100, 4080, 4096, 10000})
    void decryptsWhatItEncryptedAtTheChunkEdges(int size) throws Exception {
        byte[] plain = FileEncryptionServiceImplTest.plain(size);
        File encrypted = encrypted(plain);
        assertEquals("bc01", new String(Files.readAllBytes(encrypted.toPath()), 0, 4, StandardCharsets.US_ASCII));

        serviceOf(user).decryptFile(encrypted, file("out.bin"), null, new CancellationToken());
        assertArrayEquals(plain, Files.readAllBytes(temp.resolve("out.bin")));
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 100, 4080, 4096, 10000})
    void eachPartDecryptsWhatTheOtherEncrypted(int size) throws Exception {
        byte[] plain = FileEncryptionServiceImplTest.plain(size);
        FileEncryptionServiceImpl service001 = FileEncryptionServiceImplTest.serviceOf(user001);

        File by002 = encrypted(plain);
        service001.decryptFile(LocalFile.fromPath(by002.getPath()), LocalFile.fromPath(file("out001.bin").getPath()), null, new CancelToken());
        assertArrayEquals(plain, Files.readAllBytes(temp.resolve("out001.bin")));

        service001.encryptFile(null, LocalFile.fromPath(file("plain.bin").getPath()), LocalFile.fromPath(file("by001.bc").getPath()), null, new CancelToken());
        serviceOf(user).decryptFile(file("by001.bc"), file("out002.bin"), null, new CancellationToken());
        assertArrayEquals(plain, Files.readAllBytes(temp.resolve("out002.bin")));
    }

    @Test
    void wrongKeyHolderIsRefused() throws Exception {
        File encrypted = encrypted(FileEncryptionServiceImplTest.plain(100));
        assertThrows(NoAccessException.class,
                () -> serviceOf(otherUser).decryptFile(encrypted, file("out.bin"), null, new CancellationToken()));
        assertThrows(HeaderException.class,
                () -> serviceOf(otherKeysSameId).decryptFile(encrypted, file("out.bin"), null, new CancellationToken()));
    }

    @Test
    void changedHeaderMacIsRefused() throws Exception {
        File encrypted = encrypted(FileEncryptionServiceImplTest.plain(100));
        byte[] stored = Files.readAllBytes(encrypted.toPath());
        stored[16] ^= 1;
        Files.write(encrypted.toPath(), stored);
        assertThrows(HeaderException.class,
                () -> serviceOf(user).decryptFile(encrypted, file("out.bin"), null, new CancellationToken()));
    }

    @Test
    void fileNamesEncryptAndDecryptInBothParts() throws Exception {
        FileEncryptionService service = serviceOf(user);
        String stored = service.encryptFilename("report 2026.pdf", null, false);
        assertTrue(stored.endsWith(".bc"));
        assertEquals("report 2026.pdf", service.decryptFilename(stored));
        assertEquals("report 2026.pdf", FileEncryptionServiceImplTest.serviceOf(user001).decryptFilename(stored));
        String folder = FileEncryptionServiceImplTest.serviceOf(user001).encryptFilename("photos", null, true);
        assertFalse(folder.endsWith(".bc"));
        assertEquals("photos", service.decryptFilename(folder));

        assertThrows(CipherException.class, () -> serviceOf(otherUser).decryptFilename(stored));
    }
}
