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
 * 002's Box client against the providers' stand-in, for an account linked earlier (its tokens as
 * the program stores them), through the operator's own names (getThumbnail = new folder,
 * listChildren = list, createFolder = upload, download).
 */
class BoxStorageOperator002Test {

    static ProviderStandIn standIn;
    static BoxStorageOperator operator;

    @BeforeAll
    static void restoreAccount() throws Exception {
        standIn = ProviderStandIn.start();
        ServiceLocator.instance = new ProviderConfig();
        String[] tokens = standIn.storedTokens();
        BoxAuthentication authentication = new BoxAuthentication();
        authentication.setAccessToken(tokens[0]);
        authentication.setRefreshToken(tokens[1]);
        // the location listens to its authenticator (a refresh reports to it)
        authentication.setListener(new ProviderPrompts(false));
        operator = new BoxStorageOperator(authentication);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @Test
    void createsAFolderUploadsIntoItAndDownloads(@TempDir Path local) throws Exception {
        String folder = operator.getThumbnail("0", "made002", new CancellationToken());

        var item = operator.listChildren("0", new CancellationToken()).stream().filter(i -> i.getName().equals("made002")).findFirst().get();
        assertEquals(folder, item.getId());
        assertTrue(Files.isDirectory(standIn.root.resolve("made002")));

        byte[] data = new byte[25_000];
        new Random(2).nextBytes(data);
        var file = operator.createFolder(null, folder, Files.write(local.resolve("f.bin"), data).toString(), null, new CancellationToken());
        assertArrayEquals(data, Files.readAllBytes(standIn.root.resolve("made002/f.bin")));
        assertArrayEquals(data, Files.readAllBytes(Path.of(operator.download(file, null, new CancellationToken()))));
    }

    @Test
    void listingAMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> operator.listChildren("999999", new CancellationToken()));
    }

    @Test
    void anExpiredTokenIsRefreshedAndTheCallRepeated() throws Exception {
        standIn.expireTokens();

        assertEquals("Stand In", operator.getAccountInfo(new CancellationToken()).getName());
    }
}
