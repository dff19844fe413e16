package com.zenrodor.java.storage.services.dropbox;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.exception.ConflictException;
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
 * 002's Dropbox (its authenticator, and its provider that hands the jobs to 001's Dropbox
 * operator) against the providers' stand-in: the sign-in through the authorize page in a web view,
 * then the jobs under the provider's own names (createFolder = new folder, uploadFile = upload,
 * renameFolder = rename folder, copyFolder = copy, moveFile = move, deleteFile/deleteFolder = delete).
 */
class DropboxAuthenticator002Test {

    static ProviderStandIn standIn;
    static CloudProvider provider;
    final CancellationToken token = new CancellationToken();

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        ServiceLocator.instance = new ProviderConfig();
        DropboxAuthenticator authenticator = new DropboxAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome(20));
        }
        assertTrue(standIn.authorizeUrls.get(0).contains("/oauth2/authorize?response_type=code&client_id=dropbox-client"),
                standIn.authorizeUrls.get(0));
        provider = authenticator.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folderId) throws Exception {
        return provider.listChildren(folderId, token).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void uploadsAnEncryptedFileListsAndDownloadsItToTheSameBytes() throws Exception {
        byte[] data = new byte[30_000];
        new Random(22).nextBytes(data);
        String folder = provider.createFolder(provider.getRootId(), "up002", token);
        Path encrypted = standIn.encrypt(Files.write(local.resolve("f.bin"), data));

        provider.uploadFile(null, folder, encrypted.toString(), null, token);

        var items = provider.listChildren(folder, token);
        assertEquals(List.of("f.bin.bc"), items.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("up002/f.bin.bc")));
        assertArrayEquals(data, standIn.decrypt(Path.of(provider.download(items.get(0), null, token))));
    }

    @Test
    void createsRenamesCopiesMovesAndDeletes() throws Exception {
        String work = provider.createFolder(provider.getRootId(), "work002", token);
        String inner = provider.createFolder(work, "inner", token);
        String file = provider.uploadFile(null, inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, token).getId();

        provider.renameFolder(inner, "renamed", token);
        provider.copyFolder(null, provider.getRootId(), "/work002/renamed", token);
        provider.moveFile(null, work, "/renamed/f.txt", token);

        assertEquals(List.of("f.txt", "renamed"), names(work));
        assertEquals(List.of("f.txt"), names("/work002/renamed"));
        provider.deleteFile("/work002/f.txt", token);
        provider.deleteFolder(work, token);
        assertFalse(Files.exists(standIn.root.resolve("work002")));
        assertEquals(List.of(), names("/renamed"));
    }

    @Test
    void creatingAFolderThatExistsEndsInConflict() throws Exception {
        provider.createFolder(provider.getRootId(), "twice002", token);

        assertThrows(ConflictException.class, () -> provider.createFolder(provider.getRootId(), "twice002", token));
    }

    @Test
    void cancellingADownloadUnderWayStopsIt() throws Exception {
        String folder = provider.createFolder(provider.getRootId(), "cancel002", token);
        provider.uploadFile(null, folder, Files.write(local.resolve("big.bin"), new byte[100_000]).toString(), null, token);
        CloudItem item = provider.listChildren(folder, token).get(0);
        CancellationToken cancel = new CancellationToken();

        assertThrows(CancelledException.class, () -> provider.download(item, written -> cancel.cancel(), cancel));
    }
}
