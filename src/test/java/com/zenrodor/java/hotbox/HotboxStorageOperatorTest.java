package com.zenrodor.java.hotbox;

import com.zenrodor.java.amazons3.S3Server;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.cloud.webdav.ClientSetup;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.webdav.UserPrompts;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.task.CancelToken;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Part 001's Hotbox account (an S3 service) against S3Proxy (stubs/s3): its fixed host
 * hb.cldmail.ru and the bucket's host go through the host setting; the user types access key and
 * secret and picks a bucket. The operator's jobs: createFolder, uploadFile (a file that 001's
 * service encrypted), downloadFile (decrypts to the same bytes), renameFile, copyFile, moveFile,
 * deleteFile, deleteFolder, listFiles = list. A wrong secret is refused (after the client's five tries with back-off, ~31 s).
 */
class HotboxStorageOperatorTest {

    @TempDir
    static Path local;

    @BeforeAll
    static void start() throws Exception {
        ClientSetup.install(local);
        System.setProperty(HostMapping.PROPERTY, S3Server.shared().hosts(S3Server.HOTBOX));
    }

    @AfterAll
    static void stop() {
        System.clearProperty(HostMapping.PROPERTY);
    }

    private static List<String> names(HotboxStorageOperator operator, String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(item -> item.getName() + (item.isDirectory() ? "/" : "")).sorted().toList();
    }

    @Test
    void signsInAndStoresFiles() throws Exception {
        HotboxAuthenticator account = new HotboxAuthenticator();
        try (UserPrompts user = new UserPrompts(false, S3Server.KEY, S3Server.SECRET).choosing("hotbox")) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());
            assertEquals("success", user.outcome());
        }
        HotboxStorageOperator operator = (HotboxStorageOperator) account.getCloudService();
        CancelToken token = new CancelToken();
        byte[] plain = new byte[70000];
        new Random(3).nextBytes(plain);
        Path source = EncryptedFiles.encrypt001(local.resolve("up"), "a b", plain);

        operator.createFolder("/", "docs", token);
        operator.uploadFile("docs/", source.toString(), null, token);
        StorageItem uploaded = operator.listFiles("docs/", token).blockingSingle().get(0);
        assertEquals(List.of("docs/"), names(operator, "/"));
        assertEquals("a b.bc", uploaded.getName());
        assertArrayEquals(plain, EncryptedFiles.decrypt001(operator.downloadFile(uploaded, null, token)));

        operator.renameFile("docs/a b.bc", "b.bin", token);
        operator.createFolder("docs/", "sub", token);
        operator.copyFile(null, "docs/sub/", "docs/b.bin", token);
        operator.moveFile(null, "/", "docs/b.bin", token);
        assertEquals(List.of("b.bin", "docs/"), names(operator, "/"));
        assertEquals(List.of("sub/"), names(operator, "docs/"));
        assertEquals(List.of("b.bin"), names(operator, "docs/sub/"));

        operator.deleteFolder("docs/", token);
        operator.deleteFile("b.bin", token);
        assertEquals(List.of(), names(operator, "/"));

        StorageItem atRoot = operator.uploadFile("/", source.toString(), null, token);
        assertEquals(operator.listFiles("/", token).blockingSingle().get(0).getId(), atRoot.getId());
        operator.deleteFile(atRoot.getId(), token);
        assertEquals(List.of(), names(operator, "/"));
    }

    /** a folder with more entries than one listing page (1000) is listed, and so deleted, in full */
    @Test
    void listsAFolderBeyondOnePage() throws Exception {
        HotboxAuthenticator account = new HotboxAuthenticator();
        try (UserPrompts user = new UserPrompts(false, S3Server.KEY, S3Server.SECRET).choosing("hotbox")) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());
            assertEquals("success", user.outcome());
        }
        HotboxStorageOperator operator = (HotboxStorageOperator) account.getCloudService();
        CancelToken token = new CancelToken();
        operator.createFolder("/", "many", token);
        Path many = Files.createDirectories(local.resolve("many"));
        IntStream.range(0, 1001).parallel().forEach(i -> assertDoesNotThrow(() ->
                operator.uploadFile("many/", Files.write(many.resolve(i + ".txt"), new byte[1]).toString(), null, token)));
        assertEquals(1001, operator.listFiles("many/", token).blockingSingle().size());
        operator.deleteFolder("many/", token);
        assertEquals(List.of(), names(operator, "/"));
    }

    /** the error reply to the wrong secret is read as a bucket list: the sign-in fails with the parser's error */
    @Test
    void aWrongSecretIsRefused() throws Exception {
        try (UserPrompts user = new UserPrompts(false, S3Server.KEY, "wrong").choosing("hotbox")) {
            HotboxAuthenticator account = new HotboxAuthenticator();
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());
            assertInstanceOf(JsonException.class, user.outcome(60));
        }
    }
}
