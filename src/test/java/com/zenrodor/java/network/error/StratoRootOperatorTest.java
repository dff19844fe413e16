package com.zenrodor.java.network.error;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.storage.CredentialSettings;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.task.CancelToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 001's HiDrive client (StratoAccount's sign-in and its StratoRootOperator) against the HiDrive
 * stand-in (stubs/providers-b/HiDriveServer.java), through the operator's jobs (createFolder,
 * uploadFile of a file 001's service encrypted, downloadFile, renameFile, copyFile, moveFile,
 * deleteFile / deleteFolder).
 */
class StratoRootOperatorTest {

    static final String HOME = "/users/zenrodor";

    static ProviderStandIn platform;
    static Process hiDrive;
    static Path root;
    static StratoAccount account;
    static StratoRootOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void start() throws Exception {
        // the shared provider stand-in brings the test platform (settings database, cache folder)
        platform = ProviderStandIn.start();
        root = Files.createTempDirectory("hidrive-stand-in");
        hiDrive = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File("stubs/providers-b/HiDriveServer.java").getAbsolutePath(), "--port", "0", "--root", root.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(hiDrive.getInputStream(), StandardCharsets.UTF_8));
        reader.readLine();
        String hosts = reader.readLine().substring("-Dzenrodor.hosts=".length());
        System.setProperty(HostMapping.PROPERTY, System.getProperty(HostMapping.PROPERTY) + "," + hosts);

        System.setProperty(CredentialSettings.PREFIX + "strato.client_id", "strato-client");
        System.setProperty(CredentialSettings.PREFIX + "strato.client_secret", "strato-secret");
        System.setProperty(CredentialSettings.PREFIX + "strato.redirect_uri", ProviderStandIn.REDIRECT_URI);

        // the program's own sign-in: no refresh token yet, so the authorize page, the code
        // exchange and the home folder lookup
        account = new StratoAccount();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        account.setAuthCompletionListener(outcome);
        account.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (StratoRootOperator) account.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        hiDrive.destroy();
        hiDrive.waitFor();
        platform.stop();
        for (String key : new String[]{"client_id", "client_secret", "redirect_uri"}) {
            System.clearProperty(CredentialSettings.PREFIX + "strato." + key);
        }
        try (var paths = Files.walk(root)) {
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private List<String> names(String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void signInOpensTheAuthorizePageAndTakesTheHomeAsRoot() {
        assertTrue(platform.authorizeUrls.get(0).contains("/oauth2/authorize?response_type=code&client_id=strato-client&scope=user,rw"));
        assertEquals(HOME, account.getRootId());
    }

    @Test
    void createsListsUploadsAnEncryptedFileRenamesCopiesMovesAndDeletes() throws Exception {
        byte[] data = new byte[70_000];
        new Random(9).nextBytes(data);

        String folder = operator.createFolder(HOME, "work", new CancelToken());
        assertEquals(HOME + "/work", folder);
        Path encrypted = EncryptedFiles.encrypt001(local, "f", data);
        StorageItem item = operator.uploadFile(folder, encrypted.toString(), null, new CancelToken());

        assertArrayEquals(Files.readAllBytes(encrypted), Files.readAllBytes(root.resolve("users/zenrodor/work/f.bc")));
        assertEquals(List.of("f.bc"), names(folder));
        // the home listing gains the Public entry of the root operator
        assertEquals(List.of("Public", "work"), names(HOME));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));

        operator.renameFile(item.getId(), "g.bc", new CancelToken());
        String a = operator.createFolder(folder, "a", new CancelToken());
        String b = operator.createFolder(folder, "b", new CancelToken());
        operator.copyFile(null, a, folder + "/g.bc", new CancelToken());
        operator.moveFile(null, b, folder + "/g.bc", new CancelToken());
        assertEquals(List.of("a", "b"), names(folder));
        assertEquals(List.of("g.bc"), names(a));
        assertEquals(List.of("g.bc"), names(b));

        operator.deleteFile(b + "/g.bc", new CancelToken());
        operator.deleteFolder(a, new CancelToken());
        assertFalse(Files.exists(root.resolve("users/zenrodor/work/b/g.bc")));
        assertEquals(List.of("b"), names(folder));
        assertEquals(List.of(), names(b));
    }

    @Test
    void replyErrorsEndInTheOperatorsStorageException() throws Exception {
        String folder = operator.createFolder(HOME, "errors", new CancelToken());
        String source = Files.writeString(local.resolve("doc.txt"), "x").toString();
        operator.uploadFile(folder, source, null, new CancelToken());

        StorageException conflict = assertThrows(StorageException.class,
                () -> operator.uploadFile(folder, source, null, new CancelToken()));
        assertEquals("MSG_Conflict", conflict.getErrorMessageId());

        Throwable listing = operator.listFiles(HOME + "/none", new CancelToken()).test().errors().get(0);
        assertEquals("MSG_FolderNotFound", ((StorageException) listing).getErrorMessageId());
        StorageException notFound = assertThrows(StorageException.class,
                () -> operator.deleteFile(folder + "/none.txt", new CancelToken()));
        assertEquals("MSG_FileToDeleteNotFound", notFound.getErrorMessageId());
    }
}
