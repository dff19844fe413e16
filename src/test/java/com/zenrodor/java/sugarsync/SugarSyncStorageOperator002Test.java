package com.zenrodor.java.sugarsync;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.CredentialSettings;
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
 * 002's SugarSync client against the providers' stand-in: the sign-in with user name and password
 * (app-authorization, authorization), then the operator's jobs through its own names
 * (createFolder = new folder, uploadFile = upload, copyFile = copy file, moveFile = move file,
 * renameFile = rename file, deleteFile = delete file).
 * The file uploaded is one that 002's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 * A missing folder ends in NotExistException.
 */
class SugarSyncStorageOperator002Test {

    static ProviderStandIn standIn;
    static SugarSyncStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        for (String key : new String[]{"access_key_id", "private_access_key", "application"}) {
            System.setProperty(CredentialSettings.PREFIX + "sugarsync." + key, key + "-value");
        }
        ServiceLocator.instance = new ProviderConfig();
        SugarSyncAuthenticator authenticator = new SugarSyncAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false, "stand-in@sugarsync.example", "secret")) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
        }
        operator = (SugarSyncStorageOperator) authenticator.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
        for (String key : new String[]{"access_key_id", "private_access_key", "application"}) {
            System.clearProperty(CredentialSettings.PREFIX + "sugarsync." + key);
        }
    }

    private List<String> names(String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        String root = operator.getRootId();
        byte[] data = new byte[25_000];
        new Random(15).nextBytes(data);

        String work = operator.createFolder(root, "work", new CancellationToken());
        String sub = operator.createFolder(work, "sub", new CancellationToken());
        var item = operator.uploadFile(null, work, EncryptedFiles.encrypt002(local, "f", data).toString(), null, new CancellationToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertArrayEquals(data, EncryptedFiles.decrypt002(operator.download(item, null, new CancellationToken())));

        operator.copyFile(null, sub, item.getId(), new CancellationToken());
        operator.renameFile(item.getId(), "g.bc", new CancellationToken());
        operator.moveFile(null, sub, item.getId(), new CancellationToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        assertArrayEquals(data, EncryptedFiles.decrypt002(standIn.root.resolve("work/sub/g.bc").toString()));

        operator.deleteFile(item.getId(), new CancellationToken());
        assertEquals(List.of("f.bc"), names(sub));
    }

    @Test
    void aMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> operator.listChildren(operator.getRootId() + "none", new CancellationToken()));
    }
}
