package com.zenrodor.java.magenta;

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
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 001's MagentaCLOUD client against the HiDrive stand-in (stubs/providers-b/HiDriveServer.java):
 * the Telekom IDM sign-in (authorize page, code, IDM tokens, the compact token) and its exchange
 * for the HiDrive token, then the HiDrive jobs on the user's home through the operator
 * (createFolder, uploadFile of a file 001's service encrypted, downloadFile, renameFile, copyFile,
 * moveFile, deleteFile); a missing folder ends in the operator's StorageException.
 */
class MagentaCloudAuthenticatorTest {

    static ProviderStandIn platform;
    static Process hiDrive;
    static Path root;
    static MagentaCloudAuthenticator authenticator;
    static MagentaCloudOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        platform = ProviderStandIn.start();
        root = Files.createTempDirectory("magenta-stand-in");
        hiDrive = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File("stubs/providers-b/HiDriveServer.java").getAbsolutePath(), "--port", "0", "--root", root.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(hiDrive.getInputStream(), StandardCharsets.UTF_8));
        reader.readLine();
        System.setProperty(HostMapping.PROPERTY, System.getProperty(HostMapping.PROPERTY) + "," + reader.readLine().substring("-Dzenrodor.hosts=".length()));
        for (String key : new String[]{"idm_client_id", "idm_client_secret", "magenta_client_id", "magenta_client_secret"}) {
            System.setProperty(CredentialSettings.PREFIX + "telekom." + key, key + "-value");
        }

        authenticator = new MagentaCloudAuthenticator();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        authenticator.setAuthCompletionListener(outcome);
        authenticator.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (MagentaCloudOperator) authenticator.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        hiDrive.destroy();
        hiDrive.waitFor();
        platform.stop();
        for (String key : new String[]{"idm_client_id", "idm_client_secret", "magenta_client_id", "magenta_client_secret"}) {
            System.clearProperty(CredentialSettings.PREFIX + "telekom." + key);
        }
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private List<String> names(String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInThroughTheTelekomIdmAndDoesTheJobsOfALocation() throws Exception {
        assertTrue(platform.authorizeUrls.get(0).contains("/hidrive/idm/oauth2/auth?response_type=code&client_id=idm_client_id-value"));
        String home = operator.getRootId();
        assertEquals("/users/zenrodor", home);
        byte[] data = new byte[20_000];
        new Random(12).nextBytes(data);

        String folder = operator.createFolder(home, "work", new CancelToken());
        StorageItem item = operator.uploadFile(folder, EncryptedFiles.encrypt001(local, "f", data).toString(), null, new CancelToken());
        assertEquals(List.of("f.bc"), names(folder));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));

        operator.renameFile(item.getId(), "g.bc", new CancelToken());
        String sub = operator.createFolder(folder, "sub", new CancelToken());
        operator.copyFile(null, sub, folder + "/g.bc", new CancelToken());
        operator.moveFile(null, home, sub + "/g.bc", new CancelToken());
        assertEquals(List.of("g.bc", "sub"), names(folder));
        assertEquals(List.of("g.bc", "work"), names(home));
        operator.deleteFile(folder + "/g.bc", new CancelToken());
        operator.deleteFile(home + "/g.bc", new CancelToken());
        assertEquals(List.of("sub"), names(folder));
    }

    @Test
    void aMissingFolderEndsInTheOperatorsStorageException() {
        Throwable listing = operator.listFiles("/users/zenrodor/none", new CancelToken()).test().errors().get(0);
        assertEquals("MSG_FolderNotFound", ((StorageException) listing).getErrorMessageId());
    }
}
