package com.zenrodor.java.drive;

import com.zenrodor.java.cloud.ServiceLocator;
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
 * 002's Google Drive client (Drive v2) against the providers' stand-in: the sign-in through the
 * authorize page, then new folder (getThumbnail), multipart upload of a new file (createFolder),
 * listing and download.
 */
class GoogleDriveStorageOperator002Test {

    static ProviderStandIn standIn;
    static GoogleDriveStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        ServiceLocator.instance = new ProviderConfig();
        GoogleDriveStorage storage = new GoogleDriveStorage();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            storage.setListener(prompts);
            storage.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
        }
        operator = (GoogleDriveStorageOperator) storage.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @Test
    void signsInCreatesUploadsListsAndDownloads() throws Exception {
        byte[] data = new byte[15_000];
        new Random(18).nextBytes(data);
        String folder = operator.getThumbnail(operator.getRootId(), "work002", new CancellationToken());

        operator.createFolder(null, folder, Files.write(local.resolve("f.bin"), data).toString(), null, new CancellationToken());

        var items = operator.listChildren(folder, new CancellationToken());
        assertEquals(List.of("f.bin"), items.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertArrayEquals(data, Files.readAllBytes(standIn.root.resolve("work002/f.bin")));
        assertArrayEquals(data, Files.readAllBytes(Path.of(operator.download(items.get(0), null, new CancellationToken()))));
    }
}
