package com.zenrodor.java.cloud.client;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.CredentialSettings;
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
 * 001's SugarSync client against the providers' stand-in: a new account asks for the user name and
 * password, takes a refresh token (app-authorization) and an access token (authorization); then
 * the operator's jobs (createFolder, uploadFile, downloadFile, copyFile, moveFile, renameFile,
 * renameFolder, deleteFile).
 * The file uploaded is one that 001's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 */
class SugarSyncOperatorTest {

    static ProviderStandIn standIn;
    static SugarSyncOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        standIn.credentials = new String[]{"stand-in@sugarsync.example", "secret"};
        System.setProperty(CredentialSettings.PREFIX + "sugarsync.accesKeyId", "key-id");
        System.setProperty(CredentialSettings.PREFIX + "sugarsync.privateAccessKey", "private-key");
        System.setProperty(CredentialSettings.PREFIX + "sugarsync.appId", "app-id");
        SugarSyncAccount account = new SugarSyncAccount();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        account.setAuthCompletionListener(outcome);
        account.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (SugarSyncOperator) account.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
        for (String key : new String[]{"accesKeyId", "privateAccessKey", "appId"}) {
            System.clearProperty(CredentialSettings.PREFIX + "sugarsync." + key);
        }
    }

    private List<String> names(String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    private String id(String folder, String name) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .filter(i -> i.getName().equals(name)).findFirst().get().getId();
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        String root = operator.getRootId();
        byte[] data = new byte[25_000];
        new Random(14).nextBytes(data);

        String work = operator.createFolder(root, "work", new CancelToken());
        String sub = operator.createFolder(work, "sub", new CancelToken());
        StorageItem item = operator.uploadFile(work, EncryptedFiles.encrypt001(local, "f", data).toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertEquals(List.of("work"), names(root));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));

        operator.copyFile(work, sub, item.getId(), new CancelToken());
        operator.renameFile(item.getId(), "g.bc", new CancelToken());
        operator.moveFile(work, sub, item.getId(), new CancelToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        operator.renameFolder(sub, "renamed", new CancelToken());
        assertEquals(List.of("renamed"), names(work));
        assertArrayEquals(data, EncryptedFiles.decrypt001(standIn.root.resolve("work/renamed/g.bc").toString()));

        operator.deleteFile(id(sub, "f.bc"), new CancelToken());
        assertEquals(List.of("g.bc"), names(sub));
    }

    @Test
    void replyErrorsEndInTheOperatorsExceptions() {
        Throwable listing = operator.listFiles(operator.getRootId().replace("user/1/folders", "folder/:sc:1:999999"), new CancelToken())
                .test().awaitDone(10, TimeUnit.SECONDS).errors().get(0);
        assertEquals("MSG_FolderNotFound", ((StorageException) listing).getErrorMessageId());
    }
}
