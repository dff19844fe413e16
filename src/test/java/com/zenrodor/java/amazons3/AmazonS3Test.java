package com.zenrodor.java.amazons3;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.webdav.ClientSetup;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.webdav.UserPrompts;
import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.task.CancelToken;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import static org.junit.jupiter.api.Assertions.*;

/*
 * The Amazon S3 accounts of both parts against S3Proxy (stubs/s3): the fixed AWS hosts go through
 * the host setting; the user types access key and secret and picks a bucket (one per part).
 * Each part uploads a file its own service encrypted and decrypts the download to the same bytes.
 * Part 001's operator jobs: createFolder, uploadFile, downloadFile, renameFile, copyFile,
 * moveFile, deleteFile, deleteFolder, listFiles = list.
 * Part 002's: createFolder = new folder, uploadFile = upload, download, renameFile = rename a
 * file, copyFile = copy a file, moveFile = move a file, deleteFile = delete a file,
 * deleteFolder = delete a folder, listChildren = list.
 */
class AmazonS3Test {

    @TempDir
    static Path local;

    @BeforeAll
    static void start() throws Exception {
        ClientSetup.install(local);
        PlatformProvider platform = TestPlatform.of(Map.of("isDebug", args -> false,
                "getTempDirectory", args -> local.toString()));
        AppInfo.provider = platform;
        Platform2.environment = platform;
        System.setProperty(HostMapping.PROPERTY, S3Server.shared().hosts(S3Server.AMAZON));
    }

    @AfterAll
    static void stop() {
        System.clearProperty(HostMapping.PROPERTY);
    }

    private static UserPrompts signIn001(AmazonS3Authenticator account, String secret) {
        UserPrompts user = new UserPrompts(false, S3Server.KEY, secret).choosing("s3-001");
        account.setAuthCompletionListener(user);
        account.login(new CancelToken());
        return user;
    }

    private static ProviderPrompts signIn002(AmazonS3Storage account, String secret) {
        ProviderPrompts user = new ProviderPrompts(false, S3Server.KEY, secret).choosing("s3-002");
        account.setListener(user);
        account.initialize(new CancellationToken());
        return user;
    }

    private static List<String> names001(AmazonS3StorageOperator operator, String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(item -> item.getName() + (item.isDirectory() ? "/" : "")).sorted().toList();
    }

    private static List<String> names002(S3StorageOperator operator, String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream()
                .map(item -> item.getName() + (item.isDirectory() ? "/" : "")).sorted().toList();
    }

    @Test
    void part001SignsInAndStoresFiles() throws Exception {
        AmazonS3Authenticator account = new AmazonS3Authenticator();
        try (UserPrompts user = signIn001(account, S3Server.SECRET)) {
            assertEquals("success", user.outcome());
        }
        AmazonS3StorageOperator operator = (AmazonS3StorageOperator) account.getCloudService();
        CancelToken token = new CancelToken();
        byte[] plain = new byte[70000];
        new Random(1).nextBytes(plain);
        Path source = EncryptedFiles.encrypt001(local.resolve("up001"), "a b", plain);

        operator.createFolder("/", "docs", token);
        operator.uploadFile("docs/", source.toString(), null, token);
        StorageItem uploaded = operator.listFiles("docs/", token).blockingSingle().get(0);
        assertEquals(List.of("docs/"), names001(operator, "/"));
        assertEquals("a b.bc", uploaded.getName());
        assertArrayEquals(plain, EncryptedFiles.decrypt001(operator.downloadFile(uploaded, null, token)));

        operator.renameFile("docs/a b.bc", "b.bin", token);
        operator.createFolder("docs/", "sub", token);
        operator.copyFile(null, "docs/sub/", "docs/b.bin", token);
        operator.moveFile(null, "/", "docs/b.bin", token);
        assertEquals(List.of("b.bin", "docs/"), names001(operator, "/"));
        assertEquals(List.of("sub/"), names001(operator, "docs/"));
        assertEquals(List.of("b.bin"), names001(operator, "docs/sub/"));

        operator.deleteFolder("docs/", token);
        operator.deleteFile("b.bin", token);
        assertEquals(List.of(), names001(operator, "/"));

        // a file uploaded to the root is named by its key, as the listing names it
        StorageItem atRoot = operator.uploadFile("/", source.toString(), null, token);
        assertEquals(names001(operator, "/").get(0), atRoot.getId());
        assertArrayEquals(plain, EncryptedFiles.decrypt001(operator.downloadFile(atRoot, null, token)));
        operator.deleteFile(atRoot.getId(), token);
        assertEquals(List.of(), names001(operator, "/"));
    }

    /** a folder or file at the root has the path "/" + its name: it must reach the bucket as a key without a leading slash */
    @Test
    void part002SignsInAndStoresFiles() throws Exception {
        AmazonS3Storage account = new AmazonS3Storage();
        try (ProviderPrompts user = signIn002(account, S3Server.SECRET)) {
            assertEquals("success", user.outcome());
        }
        S3StorageOperator operator = (S3StorageOperator) account.getProvider();
        CancellationToken token = new CancellationToken();
        byte[] plain = new byte[70000];
        new Random(2).nextBytes(plain);
        Path source = EncryptedFiles.encrypt002(local.resolve("up002"), "a b", plain);

        operator.createFolder("/", "docs", token);
        operator.uploadFile("a b.bc", "docs/", source.toString(), null, token);
        CloudItem uploaded = operator.listChildren("docs/", token).get(0);
        assertEquals(List.of("docs/"), names002(operator, "/"));
        assertEquals("a b.bc", uploaded.getName());
        assertArrayEquals(plain, EncryptedFiles.decrypt002(operator.download(uploaded, null, token)));

        operator.renameFile("docs/a b.bc", "b.bin", token);
        operator.createFolder("docs/", "sub", token);
        operator.copyFile(null, "docs/sub/", "docs/b.bin", token);
        operator.moveFile(null, "/", "docs/b.bin", token);
        assertEquals(List.of("b.bin", "docs/"), names002(operator, "/"));
        assertEquals(List.of("sub/"), names002(operator, "docs/"));
        assertEquals(List.of("b.bin"), names002(operator, "docs/sub/"));

        operator.deleteFolder("docs/", token);
        operator.deleteFile("b.bin", token);
        assertEquals(List.of(), names002(operator, "/"));
    }

    /** a folder with more entries than one listing page (1000) is listed, and so deleted, in full */
    @Test
    void part001ListsAFolderBeyondOnePage() throws Exception {
        AmazonS3Authenticator account = new AmazonS3Authenticator();
        try (UserPrompts user = signIn001(account, S3Server.SECRET)) {
            assertEquals("success", user.outcome());
        }
        AmazonS3StorageOperator operator = (AmazonS3StorageOperator) account.getCloudService();
        CancelToken token = new CancelToken();
        operator.createFolder("/", "many", token);
        Path many = Files.createDirectories(local.resolve("many"));
        IntStream.range(0, 1001).parallel().forEach(i -> assertDoesNotThrow(() ->
                operator.uploadFile("many/", Files.write(many.resolve(i + ".txt"), new byte[1]).toString(), null, token)));
        assertEquals(1001, operator.listFiles("many/", token).blockingSingle().size());
        operator.deleteFolder("many/", token);
        assertEquals(List.of(), names001(operator, "/"));
    }

    /** a folder with more entries than one listing page (1000) is listed, and so deleted, in full */
    @Test
    void part002ListsAFolderBeyondOnePage() throws Exception {
        AmazonS3Storage account = new AmazonS3Storage();
        try (ProviderPrompts user = signIn002(account, S3Server.SECRET)) {
            assertEquals("success", user.outcome());
        }
        S3StorageOperator operator = (S3StorageOperator) account.getProvider();
        CancellationToken token = new CancellationToken();
        operator.createFolder("/", "many", token);
        for (int i = 0; i < 1001; i++) {
            operator.createFolder("many/", "f" + i, token);
        }
        assertEquals(1001, operator.listChildren("many/", token).size());
        operator.deleteFolder("many/", token);
        assertEquals(List.of(), names002(operator, "/"));
    }

    /** signing in again on an account whose bucket is chosen lists the buckets from the service host */
    @Test
    void aSignedInAccountSignsInAgain() throws Exception {
        AmazonS3Authenticator account001 = new AmazonS3Authenticator();
        AmazonS3Storage account002 = new AmazonS3Storage();
        for (int i = 0; i < 2; i++) {
            try (UserPrompts user001 = signIn001(account001, S3Server.SECRET);
                 ProviderPrompts user002 = signIn002(account002, S3Server.SECRET)) {
                assertEquals("success", user001.outcome());
                assertEquals("success", user002.outcome());
            }
        }
    }

    /**
     * Both parts at once, since each client backs off and retries the 403 five times (~31 s):
     * the error reply is then read as a bucket list and the sign-in fails with the parser's error.
     */
    @Test
    void aWrongSecretIsRefused() throws Exception {
        try (UserPrompts user001 = signIn001(new AmazonS3Authenticator(), "wrong");
             ProviderPrompts user002 = signIn002(new AmazonS3Storage(), "wrong")) {
            assertInstanceOf(JsonException.class, user001.outcome(60));
            assertInstanceOf(JsonException.class, user002.outcome(60));
        }
    }
}
