package com.zenrodor.java.f.e.yandex;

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
 * 001's Yandex Disk client (REST) against the providers' stand-in: the code sign-in, then the
 * operator's jobs (createFolder, uploadFile, downloadFile, renameFile, renameFolder, copyFile,
 * moveFile, deleteFile).
 * The file uploaded is one that 001's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 */
class YandexStorageOperatorTest {

    static ProviderStandIn standIn;
    static YandexStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        YandexAuthenticator authenticator = new YandexAuthenticator();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        authenticator.setAuthCompletionListener(outcome);
        authenticator.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (YandexStorageOperator) authenticator.getCloudService();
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
        assertTrue(standIn.authorizeUrls.get(0).contains("/oauth/authorize?response_type=code&client_id=yandex-client&redirect_uri="));
        assertEquals("Stand In", operator.getClient(new CancelToken()).getName());
        byte[] data = new byte[60_000];
        new Random(5).nextBytes(data);

        String work = operator.createFolder("disk:/", "work", new CancelToken());
        String sub = operator.createFolder(work, "sub", new CancelToken());
        assertEquals("disk:/work/sub", sub);
        StorageItem item = operator.uploadFile(work, EncryptedFiles.encrypt001(local, "f", data).toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertEquals(List.of("work"), names("disk:/"));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));

        operator.copyFile(item.getId(), sub, item.getId(), new CancelToken());
        operator.renameFile(item.getId(), "g.bc", new CancelToken());
        operator.moveFile("disk:/work/g.bc", sub, "disk:/work/g.bc", new CancelToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        operator.renameFolder(sub, "renamed", new CancelToken());
        assertEquals(List.of("renamed"), names(work));
        assertArrayEquals(data, EncryptedFiles.decrypt001(standIn.root.resolve("work/renamed/g.bc").toString()));

        operator.deleteFile("disk:/work/renamed/f.bc", new CancelToken());
        assertEquals(List.of("g.bc"), names("disk:/work/renamed"));
    }

    @Test
    void replyErrorsEndInTheOperatorsExceptions() throws Exception {
        operator.createFolder("disk:/", "twice", new CancelToken());
        StorageConflictException conflict = assertThrows(StorageConflictException.class,
                () -> operator.createFolder("disk:/", "twice", new CancelToken()));
        assertEquals("MSG_FolderToCreateAlreadyExists", conflict.getErrorMessageId());

        Throwable listing = operator.listFiles("disk:/none", new CancelToken()).test().awaitDone(10, TimeUnit.SECONDS).errors().get(0);
        assertEquals("MSG_FolderNotFound", ((StorageException) listing).getErrorMessageId());
    }
}
