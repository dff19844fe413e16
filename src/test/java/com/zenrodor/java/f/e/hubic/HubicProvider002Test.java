package com.zenrodor.java.f.e.hubic;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.ProviderStandIn;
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
 * 002's hubiC: its authenticator signs in (authorize page, tokens, Swift credentials) and its
 * HubicProvider hands the work to 001's operator on the Swift endpoint: new folder, upload of a new
 * file as 002's LegacyCloudFacade does it, listing and download.
 */
class HubicProvider002Test {

    static ProviderStandIn standIn;
    static CloudProvider provider;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        ServiceLocator.instance = new ProviderConfig();
        HubicAuthenticator authenticator = new HubicAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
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
        new Random(17).nextBytes(data);
        String folder = provider.getThumbnail(provider.getRootId(), "work002", new CancellationToken());

        provider.createFolder(null, folder, Files.write(local.resolve("f.bin"), data).toString(), null, new CancellationToken());

        var items = provider.listChildren(folder, new CancellationToken());
        assertEquals(List.of("f.bin"), items.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertArrayEquals(data, Files.readAllBytes(Path.of(provider.download(items.get(0), null, new CancellationToken()))));
        assertArrayEquals(data, Files.readAllBytes(standIn.root.resolve("work002/f.bin")));
    }
}
