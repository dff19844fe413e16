package com.zenrodor.java.provider.magentacloud;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.storage.CredentialSettings;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.ui.util.platform.ProviderConfig;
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
 * 002's MagentaCLOUD client (its HiDrive operator) against the HiDrive stand-in
 * (stubs/providers-b/HiDriveServer.java): the Telekom IDM sign-in and the compact-token exchange,
 * then the jobs on the user's home through the operator's own names (createFolder = new folder,
 * uploadFile = upload of a file 002's service encrypted, download, renameFile = rename file,
 * copyFile = copy file, moveFile = move file, deleteFile = delete file).
 */
class MagentaCloudStorage002Test {

    static ProviderStandIn platform;
    static Process hiDrive;
    static Path root;
    static MagentaCloudStorage operator;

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
        System.setProperty(CredentialSettings.PREFIX + "telekom.compact_client_id", "compact-client");
        System.setProperty(CredentialSettings.PREFIX + "telekom.compact_client_secret", "compact-secret");
        ServiceLocator.instance = new ProviderConfig();

        MagentaCloudAuthenticator authenticator = new MagentaCloudAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
        }
        operator = (MagentaCloudStorage) authenticator.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        hiDrive.destroy();
        hiDrive.waitFor();
        platform.stop();
        System.clearProperty(CredentialSettings.PREFIX + "telekom.compact_client_id");
        System.clearProperty(CredentialSettings.PREFIX + "telekom.compact_client_secret");
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private List<String> names(String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInThroughTheTelekomIdmAndDoesTheJobsOfALocation() throws Exception {
        assertTrue(platform.authorizeUrls.get(0).contains("/hidrive/idm/oauth2/auth?display=x-mobile&client_id=telekom-client"));
        String home = operator.getRootId();
        assertEquals("/users/zenrodor", home);
        byte[] data = new byte[20_000];
        new Random(13).nextBytes(data);

        String folder = operator.createFolder(home, "work", new CancellationToken());
        var item = operator.uploadFile(null, folder, EncryptedFiles.encrypt002(local, "f", data).toString(), null, new CancellationToken());
        assertEquals(List.of("f.bc"), names(folder));
        assertArrayEquals(data, EncryptedFiles.decrypt002(operator.download(item, null, new CancellationToken())));

        operator.renameFile(item.getId(), "g.bc", new CancellationToken());
        String sub = operator.createFolder(folder, "sub", new CancellationToken());
        operator.copyFile(null, sub, folder + "/g.bc", new CancellationToken());
        operator.moveFile(null, home, sub + "/g.bc", new CancellationToken());
        assertEquals(List.of("g.bc", "sub"), names(folder));
        assertEquals(List.of("g.bc", "work"), names(home));
        operator.deleteFile(folder + "/g.bc", new CancellationToken());
        operator.deleteFile(home + "/g.bc", new CancellationToken());
        assertEquals(List.of("sub"), names(folder));
    }

    @Test
    void aMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> operator.listChildren("/users/zenrodor/none", new CancellationToken()));
    }
}
