package com.zenrodor.java.f.onedrive;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.provider.CloudProvider;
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
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 002's OneDrive for Business against the providers' stand-in: the sign-in through the authorize
 * page in a web view, discovery of the service endpoint and its drive, then the operator's jobs
 * under its own names (createFolder = new folder, uploadFile = upload, renameFile = rename,
 * copyFile = copy, moveFile = move, deleteFile = delete).
 */
class OneDriveBusinessAuthenticator002Test {

    static ProviderStandIn standIn;
    static CloudProvider operator;
    final CancellationToken token = new CancellationToken();

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        ServiceLocator.instance = new ProviderConfig();
        OneDriveBusinessAuthenticator authenticator = new OneDriveBusinessAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome(20));
        }
        assertTrue(standIn.authorizeUrls.get(0).contains("/common/oauth2/authorize?response_type=code&client_id=onedrivebusiness-client"),
                standIn.authorizeUrls.get(0));
        operator = authenticator.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folderId) throws Exception {
        return operator.listChildren(folderId, token).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void uploadsAnEncryptedFileListsAndDownloadsItToTheSameBytes() throws Exception {
        byte[] data = new byte[40_000];
        new Random(21).nextBytes(data);
        String folder = operator.createFolder(operator.getRootId(), "up002", token);
        Path encrypted = standIn.encrypt(Files.write(local.resolve("f.bin"), data));

        operator.uploadFile(null, folder, encrypted.toString(), null, token);

        var items = operator.listChildren(folder, token);
        assertEquals(List.of("f.bin.bc"), items.stream().map(i -> i.getName()).collect(Collectors.toList()));
        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("up002/f.bin.bc")));
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.download(items.get(0), null, token))));
    }

    @Test
    void createsRenamesCopiesMovesAndDeletes() throws Exception {
        String work = operator.createFolder(operator.getRootId(), "work002", token);
        String inner = operator.createFolder(work, "inner", token);
        String file = operator.uploadFile(null, inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, token).getId();

        operator.renameFile(inner, "renamed", token);
        operator.copyFile(null, work, file, token);
        operator.moveFile(null, operator.getRootId(), file, token);

        assertEquals(List.of("f.txt", "renamed"), names(work));
        assertEquals("data", Files.readString(standIn.root.resolve("f.txt")));
        operator.deleteFile(file, token);
        operator.deleteFolder(work, token);
        assertFalse(Files.exists(standIn.root.resolve("f.txt")));
        assertFalse(Files.exists(standIn.root.resolve("work002")));
    }

    @Test
    void listingADeletedFolderEndsInNotExist() throws Exception {
        String gone = operator.createFolder(operator.getRootId(), "gone002", token);
        operator.deleteFolder(gone, token);

        assertThrows(NotExistException.class, () -> operator.listChildren(gone, token));
    }
}
