package com.zenrodor.java.onedrive2;

import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.exception.ConflictException;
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
 * Personal OneDrive as 002 reaches it (its registry's OneDriveStorage is 001's
 * OneDriveAuthenticator, handing out 001's operator through the 002 provider adapter): sign-in
 * through the authorize page in a web view, new folder, upload of a new encrypted file as 002's
 * LegacyCloudFacade does it, listing and download; rename (renameFolder), copy (copyFile), move (moveFile),
 * delete (deleteFile/deleteFolder); a copy onto a name in use ends in 002's conflict.
 */
class OneDriveAuthenticator002Test {

    static ProviderStandIn standIn;
    static CloudProvider provider;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        com.zenrodor.java.cloud.provider.Authenticator authenticator = new OneDriveAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome(20));
        }
        provider = authenticator.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @Test
    void signsInCreatesUploadsListsAndDownloads() throws Exception {
        byte[] data = new byte[15_000];
        new Random(19).nextBytes(data);
        String folder = provider.createFolder(provider.getRootId(), "work002", new CancellationToken());

        Path encrypted = standIn.encrypt(Files.write(local.resolve("f.bin"), data));

        provider.uploadFile(null, folder, encrypted.toString(), null, new CancellationToken());

        var items = provider.listChildren(folder, new CancellationToken());
        assertEquals(List.of("f.bin.bc"), items.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("work002/f.bin.bc")));
        assertArrayEquals(data, standIn.decrypt(Path.of(provider.download(items.get(0), null, new CancellationToken()))));
    }

    private List<String> names(String folderId) throws Exception {
        return provider.listChildren(folderId, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void renamesCopiesMovesAndDeletes() throws Exception {
        CancellationToken token = new CancellationToken();
        String work = provider.createFolder(provider.getRootId(), "jobs002", token);
        String inner = provider.createFolder(work, "inner", token);
        String file = provider.uploadFile(null, inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, token).getId();

        provider.renameFolder(inner, "renamed", token);
        provider.copyFile(null, work, file, token);
        provider.moveFile(null, provider.getRootId(), file, token);

        assertEquals(List.of("f.txt", "renamed"), names(work));
        assertEquals("data", Files.readString(standIn.root.resolve("f.txt")));
        provider.deleteFile(file, token);
        provider.deleteFolder(work, token);
        assertFalse(Files.exists(standIn.root.resolve("f.txt")));
        assertFalse(Files.exists(standIn.root.resolve("jobs002")));
    }

    @Test
    void copyingOntoANameInUseEndsInConflict() throws Exception {
        CancellationToken token = new CancellationToken();
        String a = provider.createFolder(provider.getRootId(), "a002", token);
        String b = provider.createFolder(provider.getRootId(), "b002", token);
        provider.createFolder(b, "a002", token);

        assertThrows(ConflictException.class, () -> provider.copyFolder(null, b, a, token));
    }
}
