package com.zenrodor.java.box.auth;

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
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 002's Box client against the providers' stand-in: the sign-in through the authorize page in a
 * web view, then the operator's jobs under its own names (createFolder = new folder, listChildren
 * = list, uploadFile = upload, download, renameFolder = rename folder, copyFile = copy file, moveFolder = move
 * folder, deleteFile/deleteFolder = delete file/folder).
 */
class BoxStorageOperator002Test {

    static ProviderStandIn standIn;
    static BoxStorageOperator operator;
    final CancellationToken token = new CancellationToken();

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        ServiceLocator.instance = new ProviderConfig();
        BoxAuthentication authentication = new BoxAuthentication();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authentication.setListener(prompts);
            authentication.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome(20));
        }
        assertTrue(standIn.authorizeUrls.get(0).contains("client_id=box-client"), standIn.authorizeUrls.get(0));
        operator = (BoxStorageOperator) authentication.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private java.util.List<String> names(String folderId) throws Exception {
        return operator.listChildren(folderId, token).stream().map(i -> i.getName()).sorted().collect(java.util.stream.Collectors.toList());
    }

    @Test
    void createsAFolderUploadsAnEncryptedFileIntoItAndDownloadsItToTheSameBytes(@TempDir Path local) throws Exception {
        String folder = operator.createFolder("0", "made002", token);

        var item = operator.listChildren("0", token).stream().filter(i -> i.getName().equals("made002")).findFirst().get();
        assertEquals(folder, item.getId());
        assertTrue(Files.isDirectory(standIn.root.resolve("made002")));

        byte[] data = new byte[25_000];
        new Random(2).nextBytes(data);
        Path encrypted = standIn.encrypt(Files.write(local.resolve("f.bin"), data));
        var file = operator.uploadFile(null, folder, encrypted.toString(), null, token);
        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("made002/f.bin.bc")));
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.download(file, null, token))));
    }

    @Test
    void renamesCopiesMovesAndDeletes(@TempDir Path local) throws Exception {
        String work = operator.createFolder("0", "work002", token);
        String inner = operator.createFolder(work, "inner", token);
        String file = operator.uploadFile(null, inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, token).getId();

        operator.renameFolder(inner, "renamed", token);
        operator.copyFile(null, work, file, token);
        operator.moveFolder(null, "0", inner, token);

        assertEquals(java.util.List.of("f.txt"), names(work));
        assertEquals("data", Files.readString(standIn.root.resolve("renamed/f.txt")));
        operator.deleteFile(file, token);
        operator.deleteFolder(work, token);
        assertEquals(java.util.List.of(), names(inner));
        assertFalse(Files.exists(standIn.root.resolve("work002")));
    }

    @Test
    void listingAMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> operator.listChildren("999999", token));
    }

    @Test
    void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        standIn.expireTokens();

        assertEquals("Stand In", operator.getAccountInfo(token).getName());
    }
}
