package com.zenrodor.java.dropbox;

import com.zenrodor.java.api.AccountInfo;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 001's Dropbox client against the providers' stand-in, through the operator's jobs (uploadFile,
 * updateFile, downloadFile, createFolder, renameFolder, copyFolder, moveFile,
 * deleteFile/deleteFolder).
 */
class DropboxStorageOperatorTest {

    static ProviderStandIn standIn;
    static DropboxAuthenticator authenticator;
    static DropboxStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        authenticator = new DropboxAuthenticator();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        authenticator.setAuthCompletionListener(outcome);
        authenticator.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (DropboxStorageOperator) authenticator.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private Path localFile(String name, byte[] data) throws Exception {
        return Files.write(local.resolve(name), data);
    }

    private List<String> names(String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void signInOpensTheAuthorizePageWithTheAppCredentials() {
        String url = standIn.authorizeUrls.get(0);
        assertTrue(url.contains("/oauth/oauth2/authorize?response_type=code&client_id=dropbox-client"), url);
        assertTrue(url.contains("redirect_uri=" + ProviderStandIn.REDIRECT_URI), url);
    }

    @Test
    void listsAFolder() throws Exception {
        Files.createDirectories(standIn.root.resolve("list/sub"));
        Files.write(standIn.root.resolve("list/a.txt"), new byte[]{1, 2, 3});

        List<StorageItem> items = operator.listFiles("/list", new CancelToken()).blockingSingle();

        assertEquals(List.of("a.txt", "sub"), names("/list"));
        StorageItem a = items.stream().filter(i -> i.getName().equals("a.txt")).findFirst().get();
        assertEquals("/list/a.txt", a.getId());
        assertEquals(3, a.getSize());
        assertTrue(items.stream().filter(i -> i.getName().equals("sub")).findFirst().get().isDirectory());
    }

    @Test
    void uploadsAnEncryptedFileInChunksAndDownloadsItToTheSameBytes() throws Exception {
        byte[] data = new byte[5 * 1024 * 1024 + 17];
        new Random(8).nextBytes(data);
        operator.createFolder("", "up", new CancelToken());
        List<Long> progress = new ArrayList<>();
        Path encrypted = standIn.encrypt(localFile("big.bin", data));

        StorageItem item = operator.uploadFile("/up", encrypted.toString(), progress::add, new CancelToken());

        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("up/big.bin.bc")));
        // the second chunk's progress counts on from the first (the stack reports every few writes)
        assertTrue(progress.get(progress.size() - 1) > 4 * 1024 * 1024);
        String downloaded = operator.downloadFile(item, null, new CancelToken());
        assertArrayEquals(data, standIn.decrypt(Path.of(downloaded)));
    }

    @Test
    void uploadOfAnExistingNameEndsInConflictUnlessItOverwrites() throws Exception {
        Files.createDirectories(standIn.root.resolve("conflict"));
        Files.writeString(standIn.root.resolve("conflict/doc.txt"), "old");
        String source = localFile("doc.txt", "new".getBytes()).toString();

        StorageConflictException e = assertThrows(StorageConflictException.class,
                () -> operator.uploadFile("/conflict", source, null, new CancelToken()));
        assertEquals("MSG_FileToUploadAlreadyExists", e.getErrorMessageId());
        assertEquals("old", Files.readString(standIn.root.resolve("conflict/doc.txt")));

        operator.updateFile("/conflict/doc.txt", "/conflict", source, null, new CancelToken());
        assertEquals("new", Files.readString(standIn.root.resolve("conflict/doc.txt")));
    }

    @Test
    void createsRenamesCopiesMovesAndDeletes() throws Exception {
        String folder = operator.createFolder("", "work", new CancelToken());
        assertEquals("/work", folder);
        operator.createFolder("/work", "inner", new CancelToken());
        operator.uploadFile("/work/inner", localFile("f.txt", "data".getBytes()).toString(), null, new CancelToken());

        operator.renameFolder("/work/inner", "renamed", new CancelToken());
        operator.copyFolder(null, "", "/work/renamed", new CancelToken());
        operator.moveFile(null, "/work", "/renamed/f.txt", new CancelToken());
        operator.deleteFile("/work/renamed/f.txt", new CancelToken());

        assertEquals(List.of("f.txt", "renamed"), names("/work"));
        assertEquals(List.of(), names("/work/renamed"));
        assertEquals(List.of(), names("/renamed"));
        operator.deleteFolder("/renamed", new CancelToken());
        assertFalse(Files.exists(standIn.root.resolve("renamed")));
    }

    @Test
    void creatingAFolderThatExistsEndsInConflict() throws Exception {
        operator.createFolder("", "twice", new CancelToken());

        StorageConflictException e = assertThrows(StorageConflictException.class,
                () -> operator.createFolder("", "twice", new CancelToken()));

        assertEquals("MSG_FolderToCreateAlreadyExists", e.getErrorMessageId());
    }

    @Test
    void deletingAMissingFileEndsInNotFound() {
        StorageException e = assertThrows(StorageException.class, () -> operator.deleteFile("/missing.txt", new CancelToken()));

        assertEquals(HttpStatus.Conflict, e.getStatus());
        assertEquals("MSG_FileToDeleteNotFound", e.getErrorMessageId());
    }

    @Test
    void readsTheAccountAndItsQuota() throws Exception {
        Files.write(standIn.root.resolve("quota.bin"), new byte[1000]);

        AccountInfo info = operator.getClient(new CancelToken());

        assertEquals("dbid:stand-in", info.getId());
        assertEquals("Stand In", info.getName());
        assertTrue(info.getQuotaUsed() >= 1000);
    }

    @Test
    void anExpiredTokenIsRefusedAndTheAuthorizePageOpensAgain() throws Exception {
        int opened = standIn.authorizeUrls.size();
        standIn.expireTokens();

        StorageException e = assertThrows(StorageException.class, () -> operator.getClient(new CancelToken()));

        assertEquals(HttpStatus.Unauthorized, e.getStatus());
        assertEquals("MSG_Unauthorized", e.getErrorMessageId());
        // Dropbox gives no refresh token: the sign-in runs again and brings a new access token
        for (int i = 0; i < 100 && standIn.authorizeUrls.size() == opened; i++) {
            Thread.sleep(100);
        }
        assertEquals(opened + 1, standIn.authorizeUrls.size());
        AccountInfo info = null;
        for (int i = 0; i < 100 && info == null; i++) {
            try {
                info = operator.getClient(new CancelToken());
            } catch (StorageException notYet) {
                Thread.sleep(100);
            }
        }
        assertNotNull(info);
    }
}
