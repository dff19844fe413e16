package com.zenrodor.java.onedrive2;

import com.zenrodor.java.api.StorageItem;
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
 * 001's OneDrive for Business against the providers' stand-in: a new account signs in through the
 * authorize page in a web view, the code is exchanged for the discovery resource, me/services
 * names the service endpoint, the tokens are renewed for it and its one drive is taken; then the
 * item provider's jobs (uploadFile, downloadFile, createFolder, renameFolder, copyFile, moveFile,
 * deleteFile/deleteFolder).
 */
class OneDriveBusinessAccountTest {

    static ProviderStandIn standIn;
    static OneDriveBusinessItemProvider operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        OneDriveBusinessAccount account = new OneDriveBusinessAccount();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        account.setAuthCompletionListener(outcome);
        account.login(new CancelToken());
        assertEquals("success", outcome.await());
        assertTrue(standIn.authorizeUrls.get(0).contains("client_id=onedrivebusiness-client"), standIn.authorizeUrls.get(0));
        operator = (OneDriveBusinessItemProvider) account.getCloudService();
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
    void uploadsAnEncryptedFileListsAndDownloadsItToTheSameBytes() throws Exception {
        byte[] data = new byte[70_000];
        new Random(9).nextBytes(data);
        String folder = operator.createFolder(operator.getRootId(), "up", new CancelToken());
        Path encrypted = standIn.encrypt(Files.write(local.resolve("doc.bin"), data));

        StorageItem uploaded = operator.uploadFile(folder, encrypted.toString(), null, new CancelToken());

        assertEquals(List.of("doc.bin.bc"), names(folder));
        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("up/doc.bin.bc")));
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.downloadFile(uploaded, null, new CancelToken()))));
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
    void creatingAFolderThatExistsEndsInConflict() throws Exception {
        operator.createFolder(operator.getRootId(), "twice", new CancelToken());

        StorageException e = assertThrows(StorageException.class, () -> operator.createFolder(operator.getRootId(), "twice", new CancelToken()));

        assertEquals(HttpStatus.Conflict, e.getStatus());
        assertEquals("MSG_FolderToCreateAlreadyExists", e.getErrorMessageId());
    }
}
