/*
 * 001's file encryption service: a file encrypted for the user decrypts to the same bytes at the
 * chunk edges, the stored bytes are a bc01 container and not the plain bytes; a user who holds no
 * key of the file, the holder's id with other keys, a changed header MAC and a damaged last chunk
 * are refused; file names encrypt to Base4K names with the .bc extension and back, and a foreign
 * name is refused; a file and a name in an encrypted folder take the folder key file's holder.
 */
package com.zenrodor.java.fileencryption;

import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.c.i.service.SyncService;
import com.zenrodor.java.container.file.header.FileHeader;
import com.zenrodor.java.container.file.header.Header;
import com.zenrodor.java.container.file.header.HeaderException;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.TestKeyHolders;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.filename.Base4K;
import com.zenrodor.java.filename.CipherException;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.util.local.LocalPathFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class FileEncryptionServiceImplTest {

    private static User user;
    private static User otherUser;
    private static User otherKeysSameId;

    @TempDir
    Path temp;

    @BeforeAll
    static void keys() throws Exception {
        LocalFile.fileFactory = new LocalPathFactory();
        KeyHolder keys = TestKeyHolders.newKeyHolder("secret");
        user = TestKeyHolders.user("u1", keys);
        KeyHolder otherKeys = TestKeyHolders.newKeyHolder("other");
        otherUser = TestKeyHolders.user("u2", otherKeys);
        otherKeysSameId = TestKeyHolders.user("u1", otherKeys);
    }

    /** The program's service for the given user, as the unlocked session builds it. */
    public static FileEncryptionServiceImpl serviceOf(User current) {
        SyncService session = (SyncService) Proxy.newProxyInstance(SyncService.class.getClassLoader(),
                new Class<?>[]{SyncService.class}, (proxy, method, args) -> current);
        return new FileEncryptionServiceImpl(new DefaultEncryptionService(), session);
    }

    public static byte[] plain(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    private LocalFile file(String name) {
        return LocalFile.fromPath(temp.resolve(name).toString());
    }

    private LocalFile encrypted(byte[] plain) throws Exception {
        Files.write(temp.resolve("plain.bin"), plain);
        serviceOf(user).encryptFile(null, file("plain.bin"), file("plain.bin.bc"), null, new CancelToken());
        return file("plain.bin.bc");
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 100, 4080, 4096, 10000})
    void decryptsWhatItEncryptedAtTheChunkEdges(int size) throws Exception {
        byte[] plain = plain(size);
        LocalFile encrypted = encrypted(plain);

        byte[] stored = Files.readAllBytes(Path.of(encrypted.getPath()));
        assertEquals("bc01", new String(stored, 0, 4, StandardCharsets.US_ASCII));
        if (size > 0) {
            int headerLength = stored.length - (size / 4096 * 4096) - (size % 4096 == 0 ? 0 : size % 4096 + 16 - size % 16);
            byte[] data = Arrays.copyOfRange(stored, headerLength, stored.length);
            assertFalse(Arrays.equals(plain, Arrays.copyOf(data, size)));
        }

        serviceOf(user).decryptFile(encrypted, file("out.bin"), null, new CancelToken());
        assertArrayEquals(plain, Files.readAllBytes(temp.resolve("out.bin")));
    }

    @Test
    void wrongKeyHolderIsRefused() throws Exception {
        LocalFile encrypted = encrypted(plain(100));
        assertThrows(AccessDeniedException.class,
                () -> serviceOf(otherUser).decryptFile(encrypted, file("out.bin"), null, new CancelToken()));
        // the holder's id with other keys: the file key does not unwrap
        assertThrows(HeaderException.class,
                () -> serviceOf(otherKeysSameId).decryptFile(encrypted, file("out.bin"), null, new CancelToken()));
    }

    @Test
    void changedHeaderMacIsRefused() throws Exception {
        LocalFile encrypted = encrypted(plain(100));
        Path path = Path.of(encrypted.getPath());
        byte[] stored = Files.readAllBytes(path);
        stored[16] ^= 1;
        Files.write(path, stored);
        assertThrows(HeaderException.class,
                () -> serviceOf(user).decryptFile(encrypted, file("out.bin"), null, new CancelToken()));
    }

    @Test
    void damagedLastChunkIsRefused() throws Exception {
        LocalFile encrypted = encrypted(plain(100));
        Path path = Path.of(encrypted.getPath());
        byte[] stored = Files.readAllBytes(path);
        // the last data byte of the second-to-last AES block: turns the pad byte 12 into 13
        stored[stored.length - 17] ^= 1;
        Files.write(path, stored);
        assertThrows(ConnectionException.class,
                () -> serviceOf(user).decryptFile(encrypted, file("out.bin"), null, new CancelToken()));
    }

    @Test
    void fileNamesEncryptToBase4KAndBack() throws Exception {
        FileEncryptionServiceImpl service = serviceOf(user);
        String stored = service.encryptFilename("report 2026.pdf", null, false);
        assertTrue(stored.endsWith(".bc"));
        assertTrue(Base4K.isBase4K(stored.substring(0, stored.length() - 3)));
        assertTrue(service.isValidHeaderString(stored));
        assertFalse(service.isValidHeaderString("report 2026.pdf.bc"));
        assertEquals("report 2026.pdf", service.decryptFilename(stored));

        String folder = service.encryptFilename("photos", null, true);
        assertFalse(folder.endsWith(".bc"));
        assertEquals("photos", service.decryptFilename(folder));

        assertThrows(CipherException.class, () -> serviceOf(otherUser).decryptFilename(stored));
    }

    @Test
    void headerMarksTheStoredNameAsEncryptedOrPlain() throws Exception {
        FileEncryptionServiceImpl service = serviceOf(user);
        Files.write(temp.resolve("report.pdf"), plain(10));
        String cipherName = service.encryptFilename("report.pdf", null, false);
        Header named = service.encryptFile(null, file("report.pdf"), file(cipherName), null, new CancelToken());
        assertTrue(named.isNameEncrypted());
        Header plainNamed = service.encryptFile(null, file("report.pdf"), file("report.pdf.bc"), null, new CancelToken());
        assertFalse(plainNamed.isNameEncrypted());
    }

    @Test
    void fileInAnEncryptedFolderTakesTheFolderKeyHolder() throws Exception {
        FileEncryptionServiceImpl service = serviceOf(user);
        try (java.io.OutputStream out = Files.newOutputStream(temp.resolve("FolderKey.bch"))) {
            FileHeader.create(user).write(out);
        }
        Header folder = service.readFolderHeader(file("FolderKey.bch"));

        byte[] plain = plain(5000);
        Files.write(temp.resolve("plain.bin"), plain);
        Header used = service.encryptFile(folder, file("plain.bin"), file("in-folder.bc"), null, new CancelToken());
        // a new file key, wrapped for the folder's key holder
        assertFalse(Arrays.equals(folder.getFileKey().getBytes(), used.getFileKey().getBytes()));
        service.decryptFile(file("in-folder.bc"), file("out.bin"), null, new CancelToken());
        assertArrayEquals(plain, Files.readAllBytes(temp.resolve("out.bin")));

        String name = service.encryptFilename("in folder.txt", folder, false);
        assertEquals("in folder.txt", service.decryptFilename(name));
        assertEquals("renamed.txt", service.decryptFilename(service.reencryptFilename(name, "renamed.txt", false)));
    }
}
