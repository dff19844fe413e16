package com.zenrodor.java.onedrive2;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.task.CancelToken;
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
 * 001's SharePoint Online against the providers' stand-in: the sign-in through the authorize page
 * in a web view, discovery (the tenant's -my host becomes its sites host), the site search and sub
 * site list, the choice of a site in the window's list and the site's drive; then the site's root
 * is listed, a folder made, an encrypted file uploaded and downloaded to the same bytes. Rename,
 * copy, move and delete are the Business item provider's (OneDriveBusinessAccountTest).
 */
class SharePointOnlineAuthenticatorTest {

    static ProviderStandIn standIn;
    static SharePointOnlineOperator operator;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        SharePointOnlineAuthenticator authenticator = new SharePointOnlineAuthenticator();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        authenticator.setAuthCompletionListener(outcome);
        authenticator.login(new CancelToken());
        assertEquals("success", outcome.await());
        assertTrue(standIn.authorizeUrls.get(0).contains("client_id=sharepointonline-client"), standIn.authorizeUrls.get(0));
        operator = (SharePointOnlineOperator) authenticator.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @Test
    void listsTheSiteMakesAFolderAndStoresAnEncryptedFile(@TempDir Path local) throws Exception {
        Files.createDirectories(standIn.root.resolve("shared"));
        byte[] data = new byte[50_000];
        new Random(12).nextBytes(data);

        assertTrue(operator.listFiles(operator.getRootId(), new CancelToken()).blockingSingle().stream().anyMatch(i -> i.getName().equals("shared")));
        String folder = operator.createFolder(operator.getRootId(), "site-up", new CancelToken());
        Path encrypted = standIn.encrypt(Files.write(local.resolve("doc.bin"), data));
        StorageItem uploaded = operator.uploadFile(folder, encrypted.toString(), null, new CancelToken());

        assertEquals(List.of("doc.bin.bc"), operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).collect(Collectors.toList()));
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.downloadFile(uploaded, null, new CancelToken()))));
    }
}
