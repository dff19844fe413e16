package com.zenrodor.java.onedrive;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.model.StorageType;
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
 * 001's Microsoft Graph session (OneDrive through graph.microsoft.com, and its SharePoint form that
 * also looks at the root site and its sub sites) against the providers' stand-in: the sign-in
 * through the authorize page in a web view, the code exchange and the choice of the one drive;
 * then the operator's jobs (uploadFile, downloadFile, createFolder, renameFolder, copyFile,
 * moveFile, deleteFile/deleteFolder).
 */
class GraphSessionTest {

    static ProviderStandIn standIn;
    static MicrosoftGraphStorageOperator operator;

    @TempDir
    Path local;

    static GraphSession signIn(StorageType type) throws Exception {
        GraphSession session = new GraphSession(type);
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        session.setAuthCompletionListener(outcome);
        session.login(new CancelToken());
        assertEquals("success", outcome.await());
        return session;
    }

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        operator = (MicrosoftGraphStorageOperator) signIn(StorageType.GRAPH).getCloudService();
        assertTrue(standIn.authorizeUrls.get(0).contains("client_id=microsoftgraph-client"), standIn.authorizeUrls.get(0));
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folderId) {
        return operator.listFiles(folderId, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void uploadsAnEncryptedFileListsAndDownloadsItToTheSameBytes() throws Exception {
        byte[] data = new byte[60_000];
        new Random(11).nextBytes(data);
        String folder = operator.createFolder(operator.getRootId(), "up", new CancelToken());
        Path encrypted = standIn.encrypt(Files.write(local.resolve("doc.bin"), data));

        StorageItem uploaded = operator.uploadFile(folder, encrypted.toString(), null, new CancelToken());

        assertEquals(List.of("doc.bin.bc"), names(folder));
        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(standIn.root.resolve("up/doc.bin.bc")));
        assertArrayEquals(data, standIn.decrypt(Path.of(operator.downloadFile(uploaded, null, new CancelToken()))));
    }

    @Test
    void createsRenamesCopiesMovesAndDeletes() throws Exception {
        String work = operator.createFolder(operator.getRootId(), "work", new CancelToken());
        String inner = operator.createFolder(work, "inner", new CancelToken());
        StorageItem file = operator.uploadFile(inner, Files.writeString(local.resolve("f.txt"), "data").toString(), null, new CancelToken());

        operator.renameFolder(inner, "renamed", new CancelToken());
        operator.copyFile(null, work, file.getId(), new CancelToken());
        operator.moveFile(null, operator.getRootId(), file.getId(), new CancelToken());

        assertEquals(List.of("f.txt", "renamed"), names(work));
        assertEquals("data", Files.readString(standIn.root.resolve("f.txt")));
        operator.deleteFile(file.getId(), new CancelToken());
        operator.deleteFolder(work, new CancelToken());
        assertFalse(Files.exists(standIn.root.resolve("f.txt")));
        assertFalse(Files.exists(standIn.root.resolve("work")));
    }

    @Test
    void creatingAFolderThatExistsEndsInConflict() throws Exception {
        operator.createFolder(operator.getRootId(), "twice", new CancelToken());

        StorageException e = assertThrows(StorageException.class, () -> operator.createFolder(operator.getRootId(), "twice", new CancelToken()));

        assertEquals(HttpStatus.Conflict, e.getStatus());
    }

    @Test
    void aChunkedUploadCancelledWhileTheSessionCancelFailsEndsCancelled() throws Exception {
        String[] tokens = standIn.storedTokens();
        GraphSession offlineOnDelete = new GraphSession(StorageType.GRAPH, null, null, tokens[1], tokens[0]) {
            @Override
            public void authorizeRequest(HttpRequest request) {
                if (request.getMethod() == HttpMethod.DELETE) {
                    throw new IllegalStateException("network down");
                }
                super.authorizeRequest(request);
            }
        };
        CancelToken cancel = new CancelToken();
        String big = Files.write(local.resolve("big.bin"), new byte[4 * 1024 * 1024]).toString();

        assertThrows(CancelledException.class, () -> offlineOnDelete.getCloudService()
                .uploadFile(operator.getRootId(), big, progress -> cancel.cancel(), cancel));
    }

    @Test
    void aSessionNotSignedInYetWritesItsState() {
        assertTrue(new GraphSession(StorageType.GRAPH).toString().contains("\"storageType\":\"GRAPH\""));
    }

    @Test
    void theSharePointFormTakesTheSiteDriveAndListsIt() throws Exception {
        Files.createDirectories(standIn.root.resolve("site-folder"));

        MicrosoftGraphStorageOperator sharePoint = (MicrosoftGraphStorageOperator) signIn(StorageType.GRAPH_SHAREPOINT).getCloudService();

        assertTrue(sharePoint.listFiles(sharePoint.getRootId(), new CancelToken()).blockingSingle().stream()
                .anyMatch(i -> i.getName().equals("site-folder")));
    }
}
