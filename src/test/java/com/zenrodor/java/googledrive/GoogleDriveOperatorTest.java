package com.zenrodor.java.googledrive;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageConflictException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.task.CancelToken;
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
 * 001's Google Drive (v3) client against the providers' stand-in, through the operator's jobs
 * (uploadFile, downloadFile, createFolder, renameFolder, copyFile, moveFolder,
 * deleteFile/deleteFolder). The
 * stand-in keeps one name per folder on disk, so a second item of the same name is its conflict.
 */
class GoogleDriveOperatorTest {

    static ProviderStandIn standIn;
    static GoogleDriveOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        GoogleDriveAuthenticator authenticator = new GoogleDriveAuthenticator();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        authenticator.setAuthCompletionListener(outcome);
        authenticator.login(new CancelToken());
        assertEquals("success", outcome.await());
        assertTrue(standIn.authorizeUrls.get(0).contains("client_id=gdrive-client"));
        operator = (GoogleDriveOperator) authenticator.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folderId) {
        return operator.listFiles(folderId, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    private StorageItem find(String folderId, String name) {
        return operator.listFiles(folderId, new CancelToken()).blockingSingle().stream()
                .filter(i -> i.getName().equals(name)).findFirst().get();
    }

    @Test
    void uploadsAnEncryptedFileListsAndDownloadsItToTheSameBytes() throws Exception {
        byte[] data = new byte[70000];
        new Random(8).nextBytes(data);
        String folder = operator.createFolder("root", "up", new CancelToken());

        Path encrypted = standIn.encrypt(Files.write(local.resolve("doc.bin"), data));

        StorageItem uploaded = operator.uploadFile(folder, encrypted.toString(), null, new CancelToken());

        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("up/doc.bin.bc")));
        StorageItem listed = find(folder, "doc.bin.bc");
        assertEquals(uploaded.getId(), listed.getId());
        assertEquals(Files.size(encrypted), listed.getSize());
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.downloadFile(listed, null, new CancelToken()))));
    }

    @Test
    void uploadOfAnExistingNameEndsInConflict() throws Exception {
        String folder = operator.createFolder("root", "conflict", new CancelToken());
        String source = Files.writeString(local.resolve("doc.txt"), "new").toString();
        operator.uploadFile(folder, source, null, new CancelToken());

        StorageConflictException e = assertThrows(StorageConflictException.class,
                () -> operator.uploadFile(folder, source, null, new CancelToken()));

        assertEquals("MSG_FileToUploadAlreadyExists", e.getErrorMessageId());
    }

    @Test
    void createsRenamesCopiesMovesAndDeletes() throws Exception {
        String work = operator.createFolder("root", "work", new CancelToken());
        String inner = operator.createFolder(work, "inner", new CancelToken());
        StorageItem file = operator.uploadFile(inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, new CancelToken());

        operator.renameFolder(inner, "renamed", new CancelToken());
        operator.copyFile(inner, work, file.getId(), new CancelToken());
        operator.moveFolder(work, "root", inner, new CancelToken());
        operator.deleteFile(file.getId(), new CancelToken());

        assertEquals(List.of("f.txt"), names(work));
        assertEquals(List.of(), names(inner));
        assertTrue(Files.isDirectory(standIn.root.resolve("renamed")));
        operator.deleteFolder(work, new CancelToken());
        assertFalse(Files.exists(standIn.root.resolve("work")));
    }

    @Test
    void renamingOntoAnExistingNameEndsInConflict() throws Exception {
        String a = operator.createFolder("root", "a", new CancelToken());
        operator.createFolder("root", "b", new CancelToken());

        StorageConflictException e = assertThrows(StorageConflictException.class, () -> operator.renameFolder(a, "b", new CancelToken()));

        assertEquals("MSG_RenameFolderAlreadyExists", e.getErrorMessageId());
    }

    @Test
    void listingAMissingFolderEndsInNotFound() {
        Exception e = assertThrows(Exception.class, () -> operator.listFiles("999999", new CancelToken()).blockingSingle());

        StorageException cause = (StorageException) (e instanceof StorageException ? e : e.getCause());
        assertEquals(HttpStatus.NotFound, cause.getStatus());
        assertEquals("MSG_NotFound", cause.getErrorMessageId());
    }

    @Test
    void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        standIn.expireTokens();

        assertEquals("Stand In", operator.getClient(new CancelToken()).getName());
    }
}
