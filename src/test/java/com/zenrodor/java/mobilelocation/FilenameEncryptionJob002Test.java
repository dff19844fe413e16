package com.zenrodor.java.mobilelocation;

import com.zenrodor.java.core.AccountLinker;
import com.zenrodor.java.core.encryption.filename.Base4K;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * File-name encryption in 002's encrypt job: the SDK encrypts a name to the Base4K cipher name
 * with .bc and back; a local key-file account without a licence has names encryption forbidden
 * by its policy, so even with the setting on an encrypted file keeps its plain name plus .bc.
 */
class FilenameEncryptionJob002Test {

    @TempDir
    Path temp;

    private Path root;
    private AccountLinker sdk;
    private MobileLocation location;

    @BeforeEach
    void setUp() throws Exception {
        root = Files.createDirectories(temp.resolve("root"));
        sdk = TestLocations.signedIn(temp, temp.resolve("account.bckey"), "a long pass phrase 42");
        location = TestLocations.local(temp, root, sdk);
    }

    @Test
    void sdkEncryptsANameToTheCipherNameAndBack() throws Exception {
        String stored = sdk.encryptName("secret.txt", null, false);
        assertTrue(stored.endsWith(".bc"), stored);
        assertTrue(Base4K.isBase4K(stored.substring(0, stored.length() - 3)), stored);
        assertEquals("secret.txt", sdk.decryptName(stored));
        assertEquals("photos", sdk.decryptName(sdk.encryptName("photos", null, true)));

        // one sign-in a JVM: an unlicensed local account keeps the plain name with the extension
        sdk.setFilenameEncryptionEnabled(true);
        assertFalse(sdk.isFilenameEncryptionEnabled());
        Path source = Files.write(temp.resolve("secret.txt"), "secret content".getBytes("UTF-8"));

        location.uploadFile(location.getRootFolder(), "secret.txt", source.toString(), true);
        List<AbstractMobileLocationTask> tasks = location.getTasks();
        assertTrue(TestLocations.await(tasks.get(tasks.size() - 1)).isFinished());
        assertEquals(List.of("secret.txt.bc"), Files.list(root).map(p -> p.getFileName().toString()).collect(Collectors.toList()));
    }
}
