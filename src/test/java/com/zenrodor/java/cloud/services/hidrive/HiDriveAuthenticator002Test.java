package com.zenrodor.java.cloud.services.hidrive;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.network.HostMapping;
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
 * 002's HiDrive sign-in against the HiDrive stand-in (stubs/providers-b/HiDriveServer.java, with
 * the app's registered redirect URI, since the authorize URL names none): the code, the tokens and
 * the home folder as root; its operator (shared with MagentaCLOUD, see MagentaCloudStorage002Test)
 * then works there through its own names (createFolder = new folder, uploadFile = upload of a
 * file 002's service encrypted, download, renameFile = rename file, copyFile = copy file, moveFile =
 * move file, deleteFile / deleteFolder = delete file / folder); a missing folder ends in
 * NotExistException.
 */
class HiDriveAuthenticator002Test {

    static ProviderStandIn platform;
    static Process hiDrive;
    static Path root;
    static HiDriveAuthenticator authenticator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        platform = ProviderStandIn.start();
        root = Files.createTempDirectory("hidrive-stand-in");
        hiDrive = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File("stubs/providers-b/HiDriveServer.java").getAbsolutePath(), "--port", "0", "--root", root.toString(),
                "--redirect-uri", ProviderStandIn.REDIRECT_URI).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(hiDrive.getInputStream(), StandardCharsets.UTF_8));
        reader.readLine();
        System.setProperty(HostMapping.PROPERTY, System.getProperty(HostMapping.PROPERTY) + "," + reader.readLine().substring("-Dzenrodor.hosts=".length()));
        ServiceLocator.instance = new ProviderConfig();

        authenticator = new HiDriveAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
        }
    }

    @AfterAll
    static void stop() throws Exception {
        hiDrive.destroy();
        hiDrive.waitFor();
        platform.stop();
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private static List<String> names(HiDriveStorageOperator operator, String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        assertTrue(platform.authorizeUrls.get(0).contains("/hidrive/oauth/oauth2/authorize?client_id=strato-client&response_type=code&scope=user,rw"));
        HiDriveStorageOperator operator = (HiDriveStorageOperator) authenticator.getProvider();
        assertEquals("/users/zenrodor", operator.getRootId());
        CancellationToken token = new CancellationToken();
        byte[] data = new byte[30_000];
        new Random(14).nextBytes(data);

        String folder = operator.createFolder(operator.getRootId(), "work", token);
        assertEquals(List.of("work"), names(operator, operator.getRootId()));
        assertTrue(Files.isDirectory(root.resolve(folder.substring(1))));
        var item = operator.uploadFile(null, folder, EncryptedFiles.encrypt002(local, "f", data).toString(), null, token);
        assertEquals(List.of("f.bc"), names(operator, folder));
        assertArrayEquals(data, EncryptedFiles.decrypt002(operator.download(item, null, token)));

        operator.renameFile(item.getId(), "g.bc", token);
        String a = operator.createFolder(folder, "a", token);
        String b = operator.createFolder(folder, "b", token);
        operator.copyFile(null, a, folder + "/g.bc", token);
        operator.moveFile(null, b, folder + "/g.bc", token);
        assertEquals(List.of("a", "b"), names(operator, folder));
        assertEquals(List.of("g.bc"), names(operator, a));
        assertEquals(List.of("g.bc"), names(operator, b));

        operator.deleteFile(b + "/g.bc", token);
        operator.deleteFolder(a, token);
        assertEquals(List.of("b"), names(operator, folder));
        assertEquals(List.of(), names(operator, b));
    }

    @Test
    void aMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> authenticator.getProvider().listChildren("/users/zenrodor/none", new CancellationToken()));
    }
}
