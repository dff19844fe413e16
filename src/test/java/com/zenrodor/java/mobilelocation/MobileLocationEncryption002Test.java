package com.zenrodor.java.mobilelocation;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 002's MobileLocation on a local folder with a signed-in local key-file account: an encrypted
 * folder holds its key file, a file uploaded into it is stored encrypted and comes back as it
 * was; a file is encrypted and decrypted in place.
 */
class MobileLocationEncryption002Test {

    @TempDir
    Path temp;

    private Path root;
    private MobileLocation location;

    @BeforeEach
    void setUp() throws Exception {
        root = Files.createDirectories(temp.resolve("root"));
        location = TestLocations.local(temp, root, TestLocations.signedIn(temp, temp.resolve("account.bckey"), "a long pass phrase 42"));
    }

    private AbstractMobileLocationTask last() throws InterruptedException {
        List<AbstractMobileLocationTask> tasks = location.getTasks();
        return TestLocations.await(tasks.get(tasks.size() - 1));
    }

    private MobileLocationItem child(MobileLocationItem folder, String name) {
        return location.getChildren(folder).stream().filter(item -> item.getDisplayName().equals(name)).findFirst().orElse(null);
    }

    @Test
    void uploadsIntoAnEncryptedFolderEncryptedAndDownloadsThePlainFile() throws Exception {
        byte[] plain = "a secret line\n".repeat(300).getBytes("UTF-8");
        Path source = Files.write(temp.resolve("secret.txt"), plain);
        Path out = Files.createDirectories(temp.resolve("out"));

        location.createFolder(location.getRootFolder(), "vault", true);
        assertTrue(last().isFinished());
        assertTrue(Files.exists(root.resolve("vault/FolderKey.bch")));
        MobileLocationItem vault = child(location.getRootFolder(), "vault");

        location.uploadFile(vault, "secret.txt", source.toString(), true);
        assertTrue(last().isFinished());
        byte[] stored = Files.readAllBytes(root.resolve("vault/secret.txt.bc"));
        assertFalse(new String(stored, "UTF-8").contains("a secret line"));

        location.setLocalPath(child(vault, "secret.txt"), out.toString());
        assertTrue(last().isFinished());
        assertArrayEquals(plain, Files.readAllBytes(out.resolve("secret.txt")));

        // the downloaded (opened) file renamed: stored under the new name, still encrypted
        location.renameItem(child(vault, "secret.txt"), "renamed.txt");
        assertTrue(last().isFinished());
        assertTrue(Files.exists(root.resolve("vault/renamed.txt.bc")));
    }

    @Test
    void encryptsAFileInPlaceAndDecryptsItAgain() throws Exception {
        byte[] plain = "plain words".getBytes("UTF-8");
        Path source = Files.write(temp.resolve("note.txt"), plain);
        location.uploadFile(location.getRootFolder(), "note.txt", source.toString(), false);
        assertTrue(last().isFinished());

        location.restoreItem(child(location.getRootFolder(), "note.txt"));
        assertTrue(last().isFinished());
        assertFalse(Files.exists(root.resolve("note.txt")));
        assertFalse(new String(Files.readAllBytes(root.resolve("note.txt.bc")), "UTF-8").contains("plain words"));

        location.removeItem(child(location.getRootFolder(), "note.txt"));
        assertTrue(last().isFinished());
        assertFalse(Files.exists(root.resolve("note.txt.bc")));
        assertArrayEquals(plain, Files.readAllBytes(root.resolve("note.txt")));
    }
}
