package com.zenrodor.java.cloud.webdav;

import com.zenrodor.java.crypto.DefaultCryptoProvider;
import com.zenrodor.java.crypto.TestKeyHolders;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.encryption.FileEncryptionService;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.fileencryption.FileEncryptionServiceImplTest;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.util.local.LocalPathFactory;
import com.zenrodor.java.usermanagement.UserManagementService;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The encrypted files that the provider tests upload: a file encrypted by each part's own file
 * encryption service for one test user (what a location's encrypt job stores), and the bytes
 * that service decrypts a downloaded copy to.
 */
public final class EncryptedFiles {
    private static KeyHolder keys;

    private EncryptedFiles() {
    }

    private static synchronized KeyHolder keys() throws Exception {
        if (keys == null) {
            keys = TestKeyHolders.newKeyHolder("secret");
        }
        return keys;
    }

    private static FileEncryptionService service002() throws Exception {
        var user = TestKeyHolders.user002("u1", "secret", keys());
        UserManagementService accounts = (UserManagementService) Proxy.newProxyInstance(UserManagementService.class.getClassLoader(),
                new Class<?>[]{UserManagementService.class}, (proxy, method, args) -> user);
        return new FileEncryptionService(new DefaultCryptoProvider(), accounts);
    }

    /** plain, encrypted by part 001's service into folder/name.bc (name.plain holds the plain bytes) */
    public static Path encrypt001(Path folder, String name, byte[] plain) throws Exception {
        LocalFile.fileFactory = new LocalPathFactory();
        Path source = Files.write(Files.createDirectories(folder).resolve(name + ".plain"), plain);
        Path target = folder.resolve(name + ".bc");
        FileEncryptionServiceImplTest.serviceOf(TestKeyHolders.user("u1", keys()))
                .encryptFile(null, LocalFile.fromPath(source.toString()), LocalFile.fromPath(target.toString()), null, new CancelToken());
        return target;
    }

    /** the bytes part 001's service decrypts the (downloaded) file to */
    public static byte[] decrypt001(String encrypted) throws Exception {
        Path out = Files.createTempFile("decrypted", ".bin");
        FileEncryptionServiceImplTest.serviceOf(TestKeyHolders.user("u1", keys()))
                .decryptFile(LocalFile.fromPath(encrypted), LocalFile.fromPath(out.toString()), null, new CancelToken());
        return Files.readAllBytes(out);
    }

    /** plain, encrypted by part 002's service into folder/name.bc */
    public static Path encrypt002(Path folder, String name, byte[] plain) throws Exception {
        Path source = Files.write(Files.createDirectories(folder).resolve(name + ".plain"), plain);
        Path target = folder.resolve(name + ".bc");
        service002().encryptFile(null, source.toFile(), target.toFile(), null, new CancellationToken());
        return target;
    }

    /** the bytes part 002's service decrypts the (downloaded) file to */
    public static byte[] decrypt002(String encrypted) throws Exception {
        Path out = Files.createTempFile("decrypted", ".bin");
        service002().decryptFile(Path.of(encrypted).toFile(), out.toFile(), null, new CancellationToken());
        return Files.readAllBytes(out);
    }
}
