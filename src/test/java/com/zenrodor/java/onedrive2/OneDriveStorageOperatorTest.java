package com.zenrodor.java.onedrive2;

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
 * 001's OneDrive client (item API with upload sessions and the async copy) against the providers'
 * stand-in, through the operator's jobs (uploadFile, downloadFile, createFolder, renameFolder,
 * copyFile, copyFolder, moveFile, deleteFile/deleteFolder).
 */
class OneDriveStorageOperatorTest {

    static ProviderStandIn standIn;
    static OneDriveStorageOperator operator;

    @TempDir
    Path local;

    /* a new account: no refresh token yet, so the sign-in goes through the authorize page */
    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        OneDriveAuthenticator authenticator = new OneDriveAuthenticator();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        authenticator.setAuthCompletionListener(outcome);
        authenticator.login(new CancelToken());
        assertEquals("success", outcome.await());
        assertTrue(standIn.authorizeUrls.get(0).contains("/oauth/oauth20_authorize.srf?response_type=code&client_id=skydrive-client"));
        operator = (OneDriveStorageOperator) authenticator.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folderId) {
        return operator.listFiles(folderId, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void uploadsAnEncryptedFileInSessionChunksListsAndDownloadsItToTheSameBytes() throws Exception {
        byte[] data = new byte[4 * 1024 * 1024 + 100];
        new Random(8).nextBytes(data);
        String folder = operator.createFolder(operator.getRootId(), "up", new CancelToken());
        Path encrypted = standIn.encrypt(Files.write(local.resolve("doc.bin"), data));

        StorageItem uploaded = operator.uploadFile(folder, encrypted.toString(), null, new CancelToken());

        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("up/doc.bin.bc")));
        assertEquals(List.of("doc.bin.bc"), names(folder));
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.downloadFile(uploaded, null, new CancelToken()))));
    }

    @Test
    void uploadOfAnExistingNameEndsInConflict() throws Exception {
        String folder = operator.createFolder(operator.getRootId(), "conflict", new CancelToken());
        String source = Files.writeString(local.resolve("doc.txt"), "new").toString();
        operator.uploadFile(folder, source, null, new CancelToken());

        StorageConflictException e = assertThrows(StorageConflictException.class,
                () -> operator.uploadFile(folder, source, null, new CancelToken()));

        assertEquals("MSG_FileToUploadAlreadyExists", e.getErrorMessageId());
    }

    @Test
    void createsRenamesCopiesMovesAndDeletes() throws Exception {
        String work = operator.createFolder(operator.getRootId(), "work", new CancelToken());
        String inner = operator.createFolder(work, "inner", new CancelToken());
        StorageItem file = operator.uploadFile(inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, new CancelToken());

        operator.renameFolder(inner, "renamed", new CancelToken());
        operator.copyFile(null, work, file.getId(), new CancelToken());
        operator.moveFile(null, operator.getRootId(), file.getId(), new CancelToken());

        assertEquals(List.of("f.txt", "renamed"), names(work));
        assertEquals("data", Files.readString(standIn.root.resolve("f.txt")));
        operator.deleteFile(file.getId(), new CancelToken());
        operator.deleteFolder(work, new CancelToken());
        assertFalse(Files.exists(standIn.root.resolve("f.txt")));
        assertFalse(Files.exists(standIn.root.resolve("work")));
    }

    @Test
    void copyingOntoAnExistingNameEndsInConflict() throws Exception {
        String a = operator.createFolder(operator.getRootId(), "a", new CancelToken());
        String b = operator.createFolder(operator.getRootId(), "b", new CancelToken());
        operator.createFolder(b, "a", new CancelToken());

        StorageConflictException e = assertThrows(StorageConflictException.class,
                () -> operator.copyFolder(null, b, a, new CancelToken()));

        assertEquals("MSG_CopyFolderAlreadyExists", e.getErrorMessageId());
    }

    @Test
    void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        standIn.expireTokens();

        assertEquals("Stand In", operator.getClient(new CancelToken()).getName());
    }

    @Test
    void downloadingADeletedFileEndsInNotFound() throws Exception {
        String folder = operator.createFolder(operator.getRootId(), "gone", new CancelToken());
        StorageItem file = operator.uploadFile(folder, Files.writeString(local.resolve("g.txt"), "x").toString(), null, new CancelToken());
        operator.deleteFile(file.getId(), new CancelToken());

        StorageException e = assertThrows(StorageException.class, () -> operator.downloadFile(file, null, new CancelToken()));

        assertEquals(HttpStatus.NotFound, e.getStatus());
        assertEquals("MSG_FileToDownloadNotFound", e.getErrorMessageId());
    }
}
