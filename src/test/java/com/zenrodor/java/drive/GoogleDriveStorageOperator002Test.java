package com.zenrodor.java.drive;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.ui.util.platform.ProviderConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 002's Google Drive client (Drive v2) against the providers' stand-in: the sign-in through the
 * authorize page in a web view, then new folder (createFolder), multipart upload of a new
 * encrypted file (uploadFile), listing and download, rename (renameFile), copy of a file (copyFile)
 * and of a folder (copyFolder), move (moveFile), delete (deleteFile); a missing folder; an upload
 * over a file whose name has an apostrophe, and a noon modification date in the listing.
 */
class GoogleDriveStorageOperator002Test {

    static ProviderStandIn standIn;
    static GoogleDriveStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        ServiceLocator.instance = new ProviderConfig();
        GoogleDriveStorage storage = new GoogleDriveStorage();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            storage.setListener(prompts);
            storage.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome(20));
        }
        operator = (GoogleDriveStorageOperator) storage.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @Test
    void signsInCreatesUploadsListsAndDownloads() throws Exception {
        byte[] data = new byte[15_000];
        new Random(18).nextBytes(data);
        String folder = operator.createFolder(operator.getRootId(), "work002", new CancellationToken());

        Path encrypted = standIn.encrypt(Files.write(local.resolve("f.bin"), data));

        operator.uploadFile(null, folder, encrypted.toString(), null, new CancellationToken());

        var items = operator.listChildren(folder, new CancellationToken());
        assertEquals(List.of("f.bin.bc"), items.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("work002/f.bin.bc")));
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.download(items.get(0), null, new CancellationToken()))));
    }

    private List<String> names(String folderId) throws Exception {
        return operator.listChildren(folderId, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void renamesCopiesMovesAndDeletes() throws Exception {
        CancellationToken token = new CancellationToken();
        String work = operator.createFolder(operator.getRootId(), "jobs002", token);
        String inner = operator.createFolder(work, "inner", token);
        String other = operator.createFolder(work, "other", token);
        String file = operator.uploadFile(null, inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, token).getId();

        operator.renameFile(inner, "renamed", token);
        operator.copyFile(null, other, file, token);
        operator.copyFolder(null, operator.getRootId(), inner, token);
        operator.moveFile(null, work, file, token);

        assertEquals(List.of("f.txt", "other", "renamed"), names(work));
        assertEquals(List.of("f.txt"), names(other));
        assertEquals("data", Files.readString(standIn.root.resolve("renamed/f.txt")));
        operator.deleteFile(file, token);
        operator.deleteFolder(work, token);
        assertFalse(Files.exists(standIn.root.resolve("jobs002")));
    }

    @Test
    void overwritesAFileWhoseNameHasAnApostropheAndListsItsNoonDate() throws Exception {
        CancellationToken token = new CancellationToken();
        String folder = operator.createFolder(operator.getRootId(), "quote002", token);
        operator.uploadFile(null, folder, Files.writeString(local.resolve("it's.txt"), "one").toString(), null, token);
        operator.uploadFile(null, folder, Files.writeString(local.resolve("it's.txt"), "two").toString(), null, token);
        assertEquals(List.of("it's.txt"), names(folder));
        assertEquals("two", Files.readString(standIn.root.resolve("quote002/it's.txt")));

        long noon = java.time.Instant.parse("2024-01-15T12:30:00Z").toEpochMilli();
        Files.setLastModifiedTime(standIn.root.resolve("quote002/it's.txt"), java.nio.file.attribute.FileTime.fromMillis(noon));
        assertEquals(noon, operator.listChildren(folder, token).get(0).getLastModified().getTime());
    }

    @Test
    void listingAMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> operator.listChildren("999999", new CancellationToken()));
    }
}
