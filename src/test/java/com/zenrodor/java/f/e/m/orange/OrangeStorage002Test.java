package com.zenrodor.java.f.e.m.orange;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.exception.CloudStorageException;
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
 * Orange as 002 reaches it: 001's OrangeStorage is 002's authenticator and hands out 001's
 * operator through the 002 provider adapter (storage.services.dropbox.DropboxProvider); sign-in,
 * new folder, upload of a new file (encrypted by 002's service) as 002's LegacyCloudFacade does it,
 * listing, download (decrypts to the same bytes), and through the adapter's names copyFile = copy
 * file, renameFile = rename file, moveFile = move file, deleteFile = delete file.
 */
class OrangeStorage002Test {

    static ProviderStandIn standIn;
    static CloudProvider provider;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        com.zenrodor.java.cloud.provider.Authenticator storage = new OrangeStorage();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            storage.setListener(prompts);
            storage.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
        }
        provider = storage.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        CancellationToken token = new CancellationToken();
        byte[] data = new byte[15_000];
        new Random(16).nextBytes(data);
        String folder = provider.createFolder(provider.getRootId(), "work002", token);

        provider.uploadFile(null, folder, EncryptedFiles.encrypt002(local, "f", data).toString(), null, token);

        var items = provider.listChildren(folder, token);
        assertEquals(List.of("f.bc"), names(folder));
        assertArrayEquals(data, EncryptedFiles.decrypt002(provider.download(items.get(0), null, token)));

        String id = items.get(0).getId();
        String sub = provider.createFolder(folder, "sub", token);
        provider.copyFile(null, sub, id, token);
        provider.renameFile(id, "g.bc", token);
        provider.moveFile(null, sub, id, token);
        assertEquals(List.of("sub"), names(folder));
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        provider.deleteFile(id, token);
        assertEquals(List.of("f.bc"), names(sub));
    }

    private List<String> names(String folder) throws Exception {
        return provider.listChildren(folder, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void aReplyErrorEndsInTheProvidersException() {
        assertThrows(CloudStorageException.class, () -> provider.listChildren("none", new CancellationToken()));
    }
}
