package com.zenrodor.java.storage.cloud.webdav.cloudme;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.cloud.webdav.AbstractWebDavStorageOperator;
import com.zenrodor.java.cloud.webdav.ApacheDav;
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

import static org.junit.jupiter.api.Assertions.*;

/*
 * Part 001's CloudMe account: its fixed address (https://webdav.cloudme.com/<user>) goes through
 * the host setting to apache2 mod_dav's Digest location (stubs/webdav), where the user's home
 * folder stands; the user types name and password.
 */
class CloudMeStorageTest {

    private static ApacheDav dav;

    @TempDir
    static Path local;

    @BeforeAll
    static void start() throws Exception {
        dav = ApacheDav.start();
        ClientSetup.install(local);
        System.setProperty(HostMapping.PROPERTY, "webdav.cloudme.com=" + dav.http("/dav-digest"));
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty(HostMapping.PROPERTY);
        dav.close();
    }

    private static Object signIn(CloudMeStorage account, String password) throws Exception {
        try (UserPrompts user = new UserPrompts(false, ApacheDav.USER, password)) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());
            return user.outcome();
        }
    }

    @Test
    void signsInWithDigestAndStoresAFile() throws Exception {
        CloudMeStorage account = new CloudMeStorage();
        assertEquals("success", signIn(account, ApacheDav.PASSWORD));
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getCloudService();
        Path source = Files.writeString(Files.createDirectories(local.resolve("up")).resolve("c.txt"), "cloud");

        assertEquals(List.of(), operator.listFiles("/", new CancelToken()).blockingSingle());
        operator.uploadFile("/", "/", source.toString(), null, new CancelToken());
        List<StorageItem> items = operator.listFiles("/", new CancelToken()).blockingSingle();

        assertEquals(List.of("c.txt"), items.stream().map(StorageItem::getName).toList());
        assertEquals("cloud", Files.readString(Path.of(operator.getShareLink(items.get(0), null, new CancelToken()))));
    }

    /** on a server of its own: the HTTP client keeps the Digest credentials of a host once they passed */
    @Test
    void aWrongPasswordIsRefused() throws Exception {
        try (ApacheDav fresh = ApacheDav.start()) {
            System.setProperty(HostMapping.PROPERTY, "webdav.cloudme.com=" + fresh.http("/dav-digest"));
            assertInstanceOf(InvalidInputException.class, signIn(new CloudMeStorage(), "wrong"));
        } finally {
            System.setProperty(HostMapping.PROPERTY, "webdav.cloudme.com=" + dav.http("/dav-digest"));
        }
    }
}
