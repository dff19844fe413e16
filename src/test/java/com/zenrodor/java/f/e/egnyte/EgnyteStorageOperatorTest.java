package com.zenrodor.java.f.e.egnyte;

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
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 001's Egnyte client against the providers' stand-in: the sign-in asks for the domain and takes
 * the token from the implicit grant's redirect; then the operator's jobs (createFolder,
 * uploadFile, downloadFile, renameFile, renameFolder, copyFile, moveFile, deleteFile).
 * The file uploaded is one that 001's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 */
class EgnyteStorageOperatorTest {

    static ProviderStandIn standIn;
    static EgnyteAuth auth;
    static EgnyteStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        standIn.input = "https://zenrodor.egnyte.com/";
        auth = new EgnyteAuth();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        auth.setAuthCompletionListener(outcome);
        auth.logout(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (EgnyteStorageOperator) auth.getCloudService();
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
        assertTrue(standIn.authorizeUrls.get(0).endsWith("/egnyte/puboauth/token?client_id=egnyte-client&redirect_uri=" + ProviderStandIn.REDIRECT_URI + "&mobile=1"));
        byte[] data = new byte[50_000];
        new Random(3).nextBytes(data);

        String work = operator.createFolder("/", "work", new CancelToken());
        String sub = operator.createFolder(work, "sub", new CancelToken());
        assertEquals("/work/sub/", sub);
        StorageItem item = operator.uploadFile(work, EncryptedFiles.encrypt001(local, "f", data).toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertTrue(names("/").contains("work"));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));

        operator.copyFile(item.getId(), sub, item.getId(), new CancelToken());
        operator.renameFile(item.getId(), "g.bc", new CancelToken());
        operator.moveFile("/work/g.bc", sub, "/work/g.bc", new CancelToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        operator.renameFolder(sub, "renamed", new CancelToken());
        assertEquals(List.of("renamed"), names(work));
        assertArrayEquals(data, EncryptedFiles.decrypt001(standIn.root.resolve("work/renamed/g.bc").toString()));

        operator.deleteFile("/work/renamed/f.bc", new CancelToken());
        assertEquals(List.of("g.bc"), names("/work/renamed/"));
    }

    @Test
    void replyErrorsEndInTheOperatorsExceptions() throws Exception {
        operator.createFolder("/", "twice", new CancelToken());
        StorageConflictException conflict = assertThrows(StorageConflictException.class,
                () -> operator.createFolder("/", "twice", new CancelToken()));
        assertEquals("MSG_FolderToCreateAlreadyExists", conflict.getErrorMessageId());

        Throwable listing = operator.listFiles("/none/", new CancelToken()).test().awaitDone(10, java.util.concurrent.TimeUnit.SECONDS).errors().get(0);
        assertEquals("MSG_FolderNotFound", ((StorageException) listing).getErrorMessageId());
    }
}
