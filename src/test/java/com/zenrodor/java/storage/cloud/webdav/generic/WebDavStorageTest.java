package com.zenrodor.java.storage.cloud.webdav.generic;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.cloud.webdav.ApacheDav;
import com.zenrodor.java.cloud.webdav.ClientSetup;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.webdav.UserPrompts;
import com.zenrodor.java.network.exception.CertificateException2;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.network.http.NetworkUtil;
import com.zenrodor.java.task.CancelToken;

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
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Part 001's generic WebDAV account against apache2 mod_dav (stubs/webdav), signed in as the user
 * does it (the address, name and password typed in, the certificate question answered), with
 * Basic (/dav/) and Digest (/dav-digest/) negotiated by the same account. The operator's jobs:
 * createFolder, updateFile (upload into the folder given second, of a file that 001's service
 * encrypted; the download decrypts to the same bytes), downloadFile, renameFile/renameFolder,
 * copyFile/copyFolder, moveFile/moveFolder, deleteFile/deleteFolder.
 */
class WebDavStorageTest {

    private static ApacheDav dav;

    @TempDir
    static Path local;

    @BeforeAll
    static void start() throws Exception {
        dav = ApacheDav.start();
        ClientSetup.install(local);
    }

    @AfterAll
    static void stop() throws Exception {
        dav.close();
    }

    private static Object signIn(WebDavStorage account, boolean trust, String url, String password) throws Exception {
        try (UserPrompts user = new UserPrompts(trust, url, ApacheDav.USER, password)) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());
            return user.outcome();
        }
    }

    /** a signed-in operator working in a new folder of its own; returns the folder's id too */
    private static Object[] signedInFolder(String location) throws Exception {
        WebDavStorage account = new WebDavStorage();
        assertEquals("success", signIn(account, false, dav.http(location), ApacheDav.PASSWORD));
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getCloudService();
        return new Object[]{operator, newFolder(operator, "/", "t" + UUID.randomUUID())};
    }

    /** creates a folder and returns its id as the listing gives it, as the browser does */
    private static String newFolder(AbstractWebDavStorageOperator operator, String parent, String name) throws Exception {
        operator.createFolder(parent, name, new CancelToken());
        return idOf(operator, parent, name);
    }

    private static String idOf(AbstractWebDavStorageOperator operator, String parent, String name) {
        return operator.listFiles(parent, new CancelToken()).blockingSingle().stream()
                .filter(item -> item.getName().equals(name)).findFirst().orElseThrow().getId();
    }

    private static List<String> names(AbstractWebDavStorageOperator operator, String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(item -> item.getName() + (item.isDirectory() ? "/" : "")).sorted().collect(Collectors.toList());
    }

    private Path localFile(String name, String text) throws Exception {
        return Files.writeString(Files.createDirectories(local.resolve(UUID.randomUUID().toString())).resolve(name), text);
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void createsAFolderAndListsIt(String location) throws Exception {
        Object[] signedIn = signedInFolder(location);
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) signedIn[0];
        String folder = (String) signedIn[1];

        operator.createFolder(folder, "inner", new CancelToken());

        assertEquals(List.of("inner/"), names(operator, folder));
        StorageException e = assertThrows(StorageException.class, () -> operator.createFolder(folder, "inner", new CancelToken()));
        assertEquals("MSG_FolderToCreateAlreadyExists", e.getErrorMessageId());
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void uploadsAnEncryptedFileAndDecryptsTheDownload(String location) throws Exception {
        Object[] signedIn = signedInFolder(location);
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) signedIn[0];
        String folder = (String) signedIn[1];
        byte[] plain = "x".repeat(70000).getBytes(StandardCharsets.UTF_8);
        Path source = EncryptedFiles.encrypt001(local.resolve(UUID.randomUUID().toString()), "a b", plain);

        operator.updateFile(folder, folder, source.toString(), null, new CancelToken());
        StorageItem listed = operator.listFiles(folder, new CancelToken()).blockingSingle().get(0);
        String downloaded = operator.downloadFile(listed, null, new CancelToken());

        assertEquals("a b.bc", listed.getName());
        assertEquals(Files.size(source), listed.getSize());
        assertArrayEquals(plain, EncryptedFiles.decrypt001(downloaded));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void renamesCopiesAndMovesFiles(String location) throws Exception {
        Object[] signedIn = signedInFolder(location);
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) signedIn[0];
        String folder = (String) signedIn[1];
        String a = newFolder(operator, folder, "a");
        String b = newFolder(operator, folder, "b");
        operator.updateFile(a, a, localFile("f.txt", "data").toString(), null, new CancelToken());

        operator.renameFile(a + "f.txt", "g.txt", new CancelToken());
        operator.copyFile(a, b, a + "g.txt", new CancelToken());
        operator.moveFile(a, folder, a + "g.txt", new CancelToken());

        assertEquals(List.of(), names(operator, a));
        assertEquals(List.of("g.txt"), names(operator, b));
        assertEquals(List.of("a/", "b/", "g.txt"), names(operator, folder));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void copiesMovesAndRenamesFolders(String location) throws Exception {
        Object[] signedIn = signedInFolder(location);
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) signedIn[0];
        String folder = (String) signedIn[1];
        String a = newFolder(operator, folder, "a");
        String b = newFolder(operator, folder, "b");
        String c = newFolder(operator, a, "c");
        operator.updateFile(c, c, localFile("f.txt", "data").toString(), null, new CancelToken());

        operator.copyFolder(a, b, c, new CancelToken());
        operator.moveFolder(a, folder, c, new CancelToken());
        operator.renameFolder(folder + "c/", "d", new CancelToken());

        assertEquals(List.of(), names(operator, a));
        assertEquals(List.of("f.txt"), names(operator, b + "c/"));
        assertEquals(List.of("a/", "b/", "d/"), names(operator, folder));
        assertEquals(List.of("f.txt"), names(operator, folder + "d/"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void deletesFilesAndFolders(String location) throws Exception {
        Object[] signedIn = signedInFolder(location);
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) signedIn[0];
        String folder = (String) signedIn[1];
        String inner = newFolder(operator, folder, "inner");
        operator.updateFile(inner, inner, localFile("f.txt", "data").toString(), null, new CancelToken());
        operator.updateFile(folder, folder, localFile("g.txt", "data").toString(), null, new CancelToken());

        operator.deleteFile(folder + "g.txt", new CancelToken());
        operator.deleteFolder(inner, new CancelToken());

        assertEquals(List.of(), names(operator, folder));
        StorageException e = assertThrows(StorageException.class, () -> operator.deleteFile(folder + "g.txt", new CancelToken()));
        assertEquals(HttpStatus.NotFound, e.getResponse());
        assertEquals("MSG_FileToDeleteNotFound", e.getErrorMessageId());
        Exception listing = assertThrows(Exception.class, () -> names(operator, inner));
        assertEquals("MSG_FolderNotFound", ((StorageException) listing.getCause()).getErrorMessageId());
    }

    @ParameterizedTest
    @ValueSource(strings = {"/dav/", "/dav-digest/"})
    void aWrongPasswordIsRefused(String location) throws Exception {
        Object outcome = signIn(new WebDavStorage(), false, dav.http(location), "wrong");

        assertInstanceOf(InvalidInputException.class, outcome);
    }

    @Test
    void aSelfSignedServerIsUsedOnceTheUserTrustsItsCertificate() throws Exception {
        WebDavStorage account = new WebDavStorage();
        try (UserPrompts user = new UserPrompts(true, dav.https("/dav/"), ApacheDav.USER, ApacheDav.PASSWORD)) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());

            assertEquals("success", user.outcome());
            assertEquals(NetworkUtil.getThumbprint(dav.certificate()), user.askedToTrust.get(0).getThumbprint());
        }
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getCloudService();
        String folder = newFolder(operator, "/", "t" + UUID.randomUUID());
        assertEquals(List.of(), names(operator, folder));
    }

    @Test
    void aSelfSignedServerIsRefusedWithoutTheUsersTrust() throws Exception {
        WebDavStorage account = new WebDavStorage();
        try (UserPrompts user = new UserPrompts(false, dav.https("/dav/"), ApacheDav.USER, ApacheDav.PASSWORD)) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());

            assertInstanceOf(InvalidInputException.class, user.outcome());
            assertEquals(NetworkUtil.getThumbprint(dav.certificate()), user.askedToTrust.get(0).getThumbprint());
        }
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getCloudService();
        Exception listing = assertThrows(Exception.class, () -> names(operator, "/"));
        assertInstanceOf(CertificateException2.class, listing.getCause());
    }
}
