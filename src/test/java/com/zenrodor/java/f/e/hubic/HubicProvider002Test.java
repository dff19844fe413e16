package com.zenrodor.java.f.e.hubic;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.CloudProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.exception.CloudStorageException;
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
 * file (encrypted by 002's service) as 002's LegacyCloudFacade does it, listing, download (decrypts
 * to the same bytes), and through the adapter's names copyFile = copy file, renameFile = rename file,
 * moveFile = move file, deleteFile / deleteFolder = delete file / folder.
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
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        CancellationToken token = new CancellationToken();
        byte[] data = new byte[15_000];
        new Random(17).nextBytes(data);
        String folder = provider.createFolder(provider.getRootId(), "work002", token);

        provider.uploadFile(null, folder, EncryptedFiles.encrypt002(local, "f", data).toString(), null, token);

        var items = provider.listChildren(folder, token);
        assertEquals(List.of("f.bc"), names(folder));
        assertArrayEquals(data, EncryptedFiles.decrypt002(provider.download(items.get(0), null, token)));
        assertArrayEquals(data, EncryptedFiles.decrypt002(standIn.root.resolve("work002/f.bc").toString()));

        String sub = provider.createFolder(folder, "sub", token);
        provider.copyFile(null, sub, items.get(0).getId(), token);
        provider.renameFile(items.get(0).getId(), "g.bc", token);
        provider.moveFile(null, sub, folder + "g.bc", token);
        assertEquals(List.of("sub"), names(folder));
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        provider.deleteFile(sub + "g.bc", token);
        provider.deleteFolder(sub, token);
        assertEquals(List.of(), names(folder));
    }

    private List<String> names(String folder) throws Exception {
        return provider.listChildren(folder, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void cancellingADownloadUnderWayStopsIt() throws Exception {
        CancellationToken token = new CancellationToken();
        String folder = provider.createFolder(provider.getRootId(), "cancel002", token);
        provider.uploadFile(null, folder, Files.write(local.resolve("big.bin"), new byte[100_000]).toString(), null, token);
        CloudItem item = provider.listChildren(folder, token).get(0);
        CancellationToken cancel = new CancellationToken();

        assertThrows(CancelledException.class, () -> provider.download(item, written -> cancel.cancel(), cancel));
    }

    @Test
    void aReplyErrorEndsInTheProvidersException() {
        assertThrows(CloudStorageException.class, () -> provider.deleteFile("none.bin", new CancellationToken()));
    }
}
