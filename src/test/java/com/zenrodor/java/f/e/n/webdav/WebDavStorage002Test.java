package com.zenrodor.java.f.e.n.webdav;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.webdav.ApacheDav;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.storage.exception.CloudStorageException;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.support.Platform2;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Part 002's generic WebDAV account against apache2 mod_dav (stubs/webdav), signed in as the user
 * does it, with Basic (/dav/) and Digest (/dav-digest/). The operator's names: createFolder = new
 * folder, uploadFile = upload (a file that 002's service encrypted; the download decrypts to
 * the same bytes), download, copyFile = copy, moveFile = move, renameFile = rename,
 * deleteFile = delete, listChildren = list.
 */
class WebDavStorage002Test {

    private static ApacheDav dav;

    @TempDir
    static Path local;

    @BeforeAll
    static void start() throws Exception {
        dav = ApacheDav.start();
        PlatformProvider platform = TestPlatform.of(Map.of("isDebug", args -> false, "getTempDirectory", args -> local.toString()));
        AppInfo.provider = platform;
        Platform2.environment = platform;
    }

    @AfterAll
    static void stop() throws Exception {
        NetworkManager.getInstance().clear();
        dav.close();
    }

    private static Object signIn(WebDavStorage account, boolean trust, String url, String password) throws Exception {
        try (ProviderPrompts user = new ProviderPrompts(trust, url, ApacheDav.USER, password)) {
            account.setListener(user);
            account.initialize(new CancellationToken());
            return user.outcome();
        }
    }

    private static AbstractWebDavStorageOperator signedIn(String location) throws Exception {
        WebDavStorage account = new WebDavStorage();
        assertEquals("success", signIn(account, false, dav.http(location), ApacheDav.PASSWORD));
        return (AbstractWebDavStorageOperator) account.getProvider();
    }

    /** creates a folder and returns its id as the listing gives it, as the browser does */
    private static String newFolder(AbstractWebDavStorageOperator operator, String parent, String name) throws Exception {
        operator.createFolder(parent, name, new CancellationToken());
        return operator.listChildren(parent, new CancellationToken()).stream()
                .filter(item -> item.getName().equals(name)).findFirst().orElseThrow().getId();
    }

    private static List<String> names(AbstractWebDavStorageOperator operator, String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream()
                .map(item -> item.getName() + (item.isDirectory() ? "/" : "")).sorted().collect(Collectors.toList());
    }

    private Path localFile(String name, String text) throws Exception {
        return Files.writeString(Files.createDirectories(local.resolve(UUID.randomUUID().toString())).resolve(name), text);
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void createsAFolderAndUploadsAnEncryptedFile(String location) throws Exception {
        AbstractWebDavStorageOperator operator = signedIn(location);
        String folder = newFolder(operator, "/", "t" + UUID.randomUUID());
        byte[] plain = "y".repeat(70000).getBytes(StandardCharsets.UTF_8);
        Path source = EncryptedFiles.encrypt002(local.resolve(UUID.randomUUID().toString()), "a b", plain);

        operator.uploadFile("a b.bc", folder, source.toString(), null, new CancellationToken());
        CloudItem listed = operator.listChildren(folder, new CancellationToken()).get(0);

        assertEquals("a b.bc", listed.getName());
        assertEquals(Files.size(source), listed.getSize());
        assertArrayEquals(plain, EncryptedFiles.decrypt002(operator.download(listed, null, new CancellationToken())));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void renamesCopiesMovesAndDeletes(String location) throws Exception {
        AbstractWebDavStorageOperator operator = signedIn(location);
        String folder = newFolder(operator, "/", "t" + UUID.randomUUID());
        String a = newFolder(operator, folder, "a");
        String b = newFolder(operator, folder, "b");
        operator.uploadFile("f.txt", a, localFile("f.txt", "data").toString(), null, new CancellationToken());

        operator.renameFile(a + "f.txt", "g.txt", new CancellationToken());
        operator.copyFile(null, b, a + "g.txt", new CancellationToken());
        operator.moveFile(null, folder, a + "g.txt", new CancellationToken());
        operator.deleteFile(b, new CancellationToken());

        assertEquals(List.of(), names(operator, a));
        assertEquals(List.of("a/", "g.txt"), names(operator, folder));
        assertThrows(NotExistException.class, () -> operator.listChildren(b, new CancellationToken()));
    }

    /** Digest answers the wrong password with a 401 the account reports as wrong input; Basic's 401 ends in the client's network error */
    @Test
    void aWrongPasswordIsRefused() throws Exception {
        assertInstanceOf(InvalidInputException.class, signIn(new WebDavStorage(), false, dav.http("/dav-digest/"), "wrong"));
        assertInstanceOf(NetworkException.class, signIn(new WebDavStorage(), false, dav.http("/dav/"), "wrong"));
    }

    @Test
    void aSelfSignedServerIsUsedOnceTheUserTrustsItsCertificate() throws Exception {
        WebDavStorage account = new WebDavStorage();
        try (ProviderPrompts user = new ProviderPrompts(true, dav.https("/dav/"), ApacheDav.USER, ApacheDav.PASSWORD)) {
            account.setListener(user);
            account.initialize(new CancellationToken());

            assertEquals("success", user.outcome());
            assertEquals(NetworkUtil.getThumbprint(dav.certificate()), user.askedToTrust.get(0).getThumbprint());
        }
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getProvider();
        assertEquals(List.of(), names(operator, newFolder(operator, "/", "t" + UUID.randomUUID())));
    }

    @Test
    void aSelfSignedServerIsRefusedWithoutTheUsersTrust() throws Exception {
        WebDavStorage account = new WebDavStorage();
        try (ProviderPrompts user = new ProviderPrompts(false, dav.https("/dav/"), ApacheDav.USER, ApacheDav.PASSWORD)) {
            account.setListener(user);
            account.initialize(new CancellationToken());

            assertInstanceOf(InvalidInputException.class, user.outcome());
            assertEquals(1, user.askedToTrust.size());
        }
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getProvider();
        assertThrows(CloudStorageException.class, () -> operator.listChildren("/", new CancellationToken()));
    }
}
