package com.zenrodor.java.f.e.m.orange;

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
 * new folder, upload of a new file as 002's LegacyCloudFacade does it, listing and download.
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
    void signsInCreatesUploadsListsAndDownloads() throws Exception {
        byte[] data = new byte[15_000];
        new Random(16).nextBytes(data);
        String folder = provider.getThumbnail(provider.getRootId(), "work002", new CancellationToken());

        provider.createFolder(null, folder, Files.write(local.resolve("f.bin"), data).toString(), null, new CancellationToken());

        var items = provider.listChildren(folder, new CancellationToken());
        assertEquals(List.of("f.bin"), items.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertArrayEquals(data, Files.readAllBytes(Path.of(provider.download(items.get(0), null, new CancellationToken()))));
    }

    @Test
    void aReplyErrorEndsInTheProvidersException() {
        assertThrows(CloudStorageException.class, () -> provider.listChildren("none", new CancellationToken()));
    }
}
