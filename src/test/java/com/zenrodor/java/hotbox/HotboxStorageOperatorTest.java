package com.zenrodor.java.hotbox;

import com.zenrodor.java.amazons3.S3Server;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.cloud.webdav.ClientSetup;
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

import static org.junit.jupiter.api.Assertions.*;

/*
 * Part 001's Hotbox account (an S3 service) against S3Proxy (stubs/s3): its fixed host
 * hb.cldmail.ru and the bucket's host go through the host setting; the user types access key and
 * secret and picks a bucket. The operator's names: getUploadUrl = new folder, createFolder =
 * upload, getShareLink = download, createDir = rename a file, renameFile = copy a file,
 * moveFile = move a file, trashFile = delete a file, restoreFile = delete a folder,
 * listFiles = list. (A wrong secret takes the client's five tries with back-off, ~31 s: it is
 * tried for the Amazon S3 accounts, which share this sign-in path, in amazons3/AmazonS3Test.)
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
        byte[] bytes = new byte[70000];
        new Random(3).nextBytes(bytes);
        Path source = Files.write(Files.createDirectories(local.resolve("up")).resolve("a b.bin"), bytes);

        operator.getUploadUrl("/", "docs", token);
        operator.createFolder("docs/", source.toString(), null, token);
        StorageItem uploaded = operator.listFiles("docs/", token).blockingSingle().get(0);
        assertEquals(List.of("docs/"), names(operator, "/"));
        assertEquals("a b.bin", uploaded.getName());
        assertArrayEquals(bytes, Files.readAllBytes(Path.of(operator.getShareLink(uploaded, null, token))));

        operator.createDir("docs/a b.bin", "b.bin", token);
        operator.getUploadUrl("docs/", "sub", token);
        operator.renameFile(null, "docs/sub/", "docs/b.bin", token);
        operator.moveFile(null, "/", "docs/b.bin", token);
        assertEquals(List.of("b.bin", "docs/"), names(operator, "/"));
        assertEquals(List.of("sub/"), names(operator, "docs/"));
        assertEquals(List.of("b.bin"), names(operator, "docs/sub/"));

        operator.restoreFile("docs/", token);
        operator.trashFile("b.bin", token);
        assertEquals(List.of(), names(operator, "/"));
    }
}
