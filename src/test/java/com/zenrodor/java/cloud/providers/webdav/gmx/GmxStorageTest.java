package com.zenrodor.java.cloud.providers.webdav.gmx;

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
 * Part 001's GMX account: its fixed address (https://webdav.mc.gmx.net:443) goes through
 * the host setting to apache2 mod_dav's Basic location (stubs/webdav);
 * the user types name and password.
 */
class GmxStorageTest {

    private static ApacheDav dav;

    @TempDir
    static Path local;

    @BeforeAll
    static void start() throws Exception {
        dav = ApacheDav.start();
        ClientSetup.install(local);
        System.setProperty(HostMapping.PROPERTY, "webdav.mc.gmx.net=" + dav.http("/dav/" + ApacheDav.USER));
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty(HostMapping.PROPERTY);
        dav.close();
    }

    private static Object signIn(GmxStorage account, String password) throws Exception {
        try (UserPrompts user = new UserPrompts(false, ApacheDav.USER, password)) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());
            return user.outcome();
        }
    }

    @Test
    void signsInWithBasicAndStoresAFile() throws Exception {
        GmxStorage account = new GmxStorage();
        assertEquals("success", signIn(account, ApacheDav.PASSWORD));
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getCloudService();
        Path source = Files.writeString(Files.createDirectories(local.resolve("up")).resolve("g.txt"), "gmx");

        assertEquals(List.of(), operator.listFiles("/", new CancelToken()).blockingSingle());
        operator.uploadFile("/", "/", source.toString(), null, new CancelToken());
        List<StorageItem> items = operator.listFiles("/", new CancelToken()).blockingSingle();

        assertEquals(List.of("g.txt"), items.stream().map(StorageItem::getName).toList());
        assertEquals("gmx", Files.readString(Path.of(operator.getShareLink(items.get(0), null, new CancelToken()))));
    }

    @Test
    void aWrongPasswordIsRefused() throws Exception {
        assertInstanceOf(InvalidInputException.class, signIn(new GmxStorage(), "wrong"));
    }
}
