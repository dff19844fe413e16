package com.zenrodor.java.egnyte;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.ServiceLocator;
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
 * 002's Egnyte client against the providers' stand-in: the sign-in asks for the domain and takes
 * the token from the implicit grant's redirect; then the operator's jobs through its own names
 * (createFolder = new folder, uploadFile = upload, copyFile = copy file, moveFile = move file,
 * renameFile = rename file, renameFolder = rename folder, deleteFile = delete).
 * The file uploaded is one that 002's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 */
class EgnyteStorageOperator002Test {

    static ProviderStandIn standIn;
    static EgnyteStorageOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        ServiceLocator.instance = new ProviderConfig();
        standIn.input = "zenrodor.egnyte.com";
        EgnyteAuthenticator authenticator = new EgnyteAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
        }
        operator = (EgnyteStorageOperator) authenticator.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        assertTrue(standIn.authorizeUrls.get(0).endsWith("/egnyte/puboauth/token?client_id=egnyte-client&redirect_uri=https://yourapp.com&mobile=1"));
        byte[] data = new byte[40_000];
        new Random(4).nextBytes(data);

        String work = operator.createFolder("/", "work", new CancellationToken());
        String sub = operator.createFolder(work, "sub", new CancellationToken());
        operator.uploadFile("/", work, EncryptedFiles.encrypt002(local, "f", data).toString(), null, new CancellationToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        var item = operator.listChildren(work, new CancellationToken()).stream().filter(i -> i.getName().equals("f.bc")).findFirst().get();
        assertArrayEquals(data, EncryptedFiles.decrypt002(operator.download(item, null, new CancellationToken())));

        operator.copyFile("/", sub, item.getId(), new CancellationToken());
        operator.renameFile(item.getId(), "g.bc", new CancellationToken());
        operator.moveFile("/", sub, "/work/g.bc", new CancellationToken());
        assertEquals(List.of("f.bc", "g.bc"), names(sub));
        operator.renameFolder(sub, "renamed", new CancellationToken());
        assertEquals(List.of("renamed"), names(work));

        operator.deleteFile("/work/renamed/f.bc", new CancellationToken());
        assertEquals(List.of("g.bc"), names("/work/renamed/"));
        assertArrayEquals(data, EncryptedFiles.decrypt002(standIn.root.resolve("work/renamed/g.bc").toString()));
    }

    @Test
    void aMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> operator.listChildren("/none/", new CancellationToken()));
    }
}
