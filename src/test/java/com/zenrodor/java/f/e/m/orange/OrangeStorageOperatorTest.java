package com.zenrodor.java.f.e.m.orange;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageConflictException;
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
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 001's Orange client (002 reaches the same classes) against the providers' stand-in: a new
 * account has no refresh token, so the sign-in goes through the authorize page; then the
 * operator's jobs through its own names (getUploadUrl = new folder, createFolder = upload,
 * uploadFile = upload over an existing file, getShareLink = download, createDir = rename file,
 * removeDir = rename folder, renameFile = copy file, moveFile = move file, trashFile = delete).
 * The file uploaded is one that 001's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 */
class OrangeStorageOperatorTest {

    static ProviderStandIn standIn;
    static OrangeStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        OrangeStorage storage = new OrangeStorage();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        storage.setAuthCompletionListener(outcome);
        storage.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (OrangeStorageOperator) storage.getCloudService();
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
        assertTrue(standIn.authorizeUrls.get(0).contains("/orange/api/oauth/v2/authorize?"));
        assertEquals("Stand In", operator.getClient(new CancelToken()).getName());
        byte[] data = new byte[30_000];
        new Random(6).nextBytes(data);
        Path file = EncryptedFiles.encrypt001(local, "f", data);

        String work = operator.getUploadUrl("Lw", "work", new CancelToken());
        String sub = operator.getUploadUrl(work, "sub", new CancelToken());
        StorageItem item = operator.createFolder(work, file.toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertEquals(List.of("work"), names("Lw"));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.getShareLink(item, null, new CancelToken())));
        // a new version: the service stores it under a free name, the operator puts it in place
        Files.write(file, new byte[]{1, 2, 3});
        item = operator.uploadFile(item.getId(), work, file.toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(standIn.root.resolve("work/f.bc")));

        operator.renameFile(null, sub, item.getId(), new CancelToken());
        operator.createDir(item.getId(), "g.bc", new CancelToken());
        operator.moveFile(null, sub, item.getId(), new CancelToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        operator.removeDir(sub, "renamed", new CancelToken());
        assertEquals(List.of("renamed"), names(work));

        String copy = operator.listFiles(sub, new CancelToken()).blockingSingle().stream().filter(i -> i.getName().equals("f.bc")).findFirst().get().getId();
        operator.trashFile(copy, new CancelToken());
        assertEquals(List.of("g.bc"), names(sub));
    }

    @Test
    void replyErrorsEndInTheOperatorsExceptions() throws Exception {
        operator.getUploadUrl("Lw", "twice", new CancelToken());
        StorageConflictException conflict = assertThrows(StorageConflictException.class,
                () -> operator.getUploadUrl("Lw", "twice", new CancelToken()));
        assertEquals("MSG_FolderToCreateAlreadyExists", conflict.getErrorMessageId());

        Throwable listing = operator.listFiles("none", new CancelToken()).test().awaitDone(10, TimeUnit.SECONDS).errors().get(0);
        assertEquals("MSG_FolderNotFound", ((StorageException) listing).getErrorMessageId());
    }
}
