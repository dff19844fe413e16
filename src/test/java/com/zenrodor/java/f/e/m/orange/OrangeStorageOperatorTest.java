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
 * operator's jobs (createFolder, uploadFile, updateFile = upload over an existing file,
 * downloadFile, renameFile, renameFolder, copyFile, moveFile, deleteFile).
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

        String work = operator.createFolder("Lw", "work", new CancelToken());
        String sub = operator.createFolder(work, "sub", new CancelToken());
        StorageItem item = operator.uploadFile(work, file.toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertEquals(List.of("work"), names("Lw"));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));
        // a new version: the service stores it under a free name, the operator puts it in place
        Files.write(file, new byte[]{1, 2, 3});
        item = operator.updateFile(item.getId(), work, file.toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(standIn.root.resolve("work/f.bc")));

        operator.copyFile(null, sub, item.getId(), new CancelToken());
        operator.renameFile(item.getId(), "g.bc", new CancelToken());
        operator.moveFile(null, sub, item.getId(), new CancelToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        operator.renameFolder(sub, "renamed", new CancelToken());
        assertEquals(List.of("renamed"), names(work));

        String copy = operator.listFiles(sub, new CancelToken()).blockingSingle().stream().filter(i -> i.getName().equals("f.bc")).findFirst().get().getId();
        operator.deleteFile(copy, new CancelToken());
        assertEquals(List.of("g.bc"), names(sub));
    }

    @Test
    void replyErrorsEndInTheOperatorsExceptions() throws Exception {
        operator.createFolder("Lw", "twice", new CancelToken());
        StorageConflictException conflict = assertThrows(StorageConflictException.class,
                () -> operator.createFolder("Lw", "twice", new CancelToken()));
        assertEquals("MSG_FolderToCreateAlreadyExists", conflict.getErrorMessageId());

        Throwable listing = operator.listFiles("none", new CancelToken()).test().awaitDone(10, TimeUnit.SECONDS).errors().get(0);
        assertEquals("MSG_FolderNotFound", ((StorageException) listing).getErrorMessageId());
    }
}
