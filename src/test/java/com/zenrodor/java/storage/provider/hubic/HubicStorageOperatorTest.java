package com.zenrodor.java.storage.provider.hubic;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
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
 * 001's hubiC client (002 reaches it through HubicProvider) against the providers' stand-in: a
 * new account signs in through the authorize page, takes its Swift credentials and works on the
 * Swift container through the operator's jobs (createFolder, uploadFile, downloadFile,
 * renameFile, renameFolder, copyFile, copyFolder, moveFile, deleteFile, deleteFolder).
 * The file uploaded is one that 001's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 */
class HubicStorageOperatorTest {

    static ProviderStandIn standIn;
    static HubicStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        HubicStorage storage = new HubicStorage();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        storage.setAuthCompletionListener(outcome);
        storage.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (HubicStorageOperator) storage.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        assertTrue(standIn.authorizeUrls.get(0).contains("/hubic/api/oauth/auth/?response_type=code&client_id=hubic-client"));
        assertEquals("Stand In", operator.getClient(new CancelToken()).getName());
        byte[] data = new byte[20_000];
        new Random(7).nextBytes(data);
        String root = operator.getRootId();

        String work = operator.createFolder(root, "work", new CancelToken());
        String sub = operator.createFolder(work, "sub", new CancelToken());
        assertEquals("work/sub/", sub);
        StorageItem item = operator.uploadFile(work, EncryptedFiles.encrypt001(local, "f", data).toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertEquals(List.of("work"), names(root));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));

        operator.copyFile(null, sub, item.getId(), new CancelToken());
        operator.renameFile(item.getId(), "g.bc", new CancelToken());
        operator.moveFile(null, sub, "work/g.bc", new CancelToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        operator.copyFolder(null, root, sub, new CancelToken());
        operator.renameFolder(sub, "renamed", new CancelToken());
        assertEquals(List.of("renamed"), names(work));
        assertEquals(List.of("f.bc", "g.bc"), names("sub/"));
        assertArrayEquals(data, EncryptedFiles.decrypt001(standIn.root.resolve("work/renamed/g.bc").toString()));

        operator.deleteFile("work/renamed/f.bc", new CancelToken());
        operator.deleteFolder("sub/", new CancelToken());
        assertEquals(List.of("g.bc"), names("work/renamed/"));
        assertEquals(List.of("work"), names(root));

        StorageItem atRoot = operator.uploadFile(root, EncryptedFiles.encrypt001(local, "r", data).toString(), null, new CancelToken());
        assertTrue(operator.listFiles(root, new CancelToken()).blockingSingle().stream().anyMatch(i -> i.getId().equals(atRoot.getId())));
        operator.deleteFile(atRoot.getId(), new CancelToken());
        assertEquals(List.of("work"), names(root));
    }

    @Test
    void replyErrorsEndInTheOperatorsExceptions() {
        StorageException missing = assertThrows(StorageException.class, () -> operator.deleteFile("none.bin", new CancelToken()));
        assertEquals("MSG_FileToDeleteNotFound", missing.getErrorMessageId());
    }
}
