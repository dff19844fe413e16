/*
 * The 002 SDK (core.AccountLinker over core.ZenrodorCore, built by SettingsBuilder) with a local
 * key-file account: created with a password, signed in to through the engine's credentials
 * request; a wrong password is refused and asked again; signing out stops the engine. The same
 * SDK signs up and in to the account-server stand-in (stubs/account-server), where the host
 * setting points the builder's default server address.
 */
package com.zenrodor.java.core;

import com.zenrodor.java.c.e.errors.BadGatewayException;
import com.zenrodor.java.c.e.errors.BadRequestException;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.events.AuthEvent;
import com.zenrodor.java.events.CancelEvent;
import com.zenrodor.java.events.Event2;
import com.zenrodor.java.events.StopEvent;
import com.zenrodor.java.exception.CryptoAbortException;
import com.zenrodor.java.exception.InvalidHeaderException;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.support.Environment;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.usermanagement.Account;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

class AccountLinkerTest {

    @TempDir
    Path dir;

    /** The states the engine changed to, in order. */
    private final BlockingQueue<Event2> states = new LinkedBlockingQueue<>();

    private static Process server;
    private static String previousHosts;

    @BeforeAll
    static void startServer() throws Exception {
        File source = new File("stubs/account-server/AccountServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        previousHosts = System.getProperty(HostMapping.PROPERTY);
        System.setProperty(HostMapping.PROPERTY, "api.vendor.example=http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1));
    }

    @AfterAll
    static void stopServer() throws Exception {
        if (previousHosts == null) {
            System.clearProperty(HostMapping.PROPERTY);
        } else {
            System.setProperty(HostMapping.PROPERTY, previousHosts);
        }
        server.destroy();
        server.waitFor();
    }

    @BeforeAll
    static void platform() {
        AppInfo.provider = TestPlatform.release();
        // the file access the platform layer gives the key file
        Platform2.environment = (Environment) Proxy.newProxyInstance(Environment.class.getClassLoader(), new Class<?>[]{Environment.class},
                (proxy, method, args) -> method.getName().equals("openInputStream") ? new FileInputStream((String) args[0]) : new FileOutputStream((String) args[0]));
    }

    private AccountLinker build() {
        return new SettingsBuilder().setPlatform("test-os", "x64").setSettingsStore(new ZenrodorSettingsTest.MemoryStore())
                .setClientCredentials("clientId", "clientSecret").build(new SdkEventListener() {
                    @Override
                    public void onSessionStarted() {
                    }

                    @Override
                    public void onSessionEnded() {
                    }

                    @Override
                    public void onEventStarted(Event2 event) {
                    }

                    @Override
                    public void onEventFinished(Event2 event) {
                        states.add(event);
                    }
                });
    }

    private <T extends Event2> T next(Class<T> type) throws InterruptedException {
        while (true) {
            Event2 state = states.poll(60, TimeUnit.SECONDS);
            if (state == null) {
                fail("engine did not reach " + type.getSimpleName());
            }
            if (type.isInstance(state)) {
                return type.cast(state);
            }
        }
    }

    @Test
    void aLocalAccountIsCreatedAndOpenedWithItsPasswordOnly() throws Exception {
        String keyFile = dir.resolve("ada.bckey").toString();
        AccountLinker sdk = build();

        Account account = sdk.createLocalAccount(keyFile, "correct horse battery", new CancellationToken());
        assertNotNull(account.getId());
        assertTrue(new File(keyFile).isFile());
        assertEquals(account.getId(), sdk.getUserIdFromKeyFile(keyFile));

        sdk.start();
        next(AuthEvent.class);
        // declining the credentials request stops the start; a new start asks again
        sdk.cancelLogin();
        assertInstanceOf(StopEvent.class, states.poll(60, TimeUnit.SECONDS));
        sdk.start();
        next(AuthEvent.class);
        sdk.login(sdk.getUserIdFromKeyFile(keyFile), "wrong password", false, keyFile);
        AuthEvent again = next(AuthEvent.class);
        assertInstanceOf(BadGatewayException.class, again.getException());

        sdk.login(sdk.getUserIdFromKeyFile(keyFile), "correct horse battery", false, keyFile);
        next(CancelEvent.class);
        assertTrue(sdk.isLoggedIn());
        assertTrue(sdk.isLocal());
        assertEquals(account.getId(), sdk.getUser().getId());
        // a new local account without a licence is a free one: one location, no name encryption
        assertEquals("LOCAL_FREE", sdk.getUser().getAccountType().name());
        assertEquals(1, sdk.getLimits().getMaxProviderCount());
        sdk.setFilenameEncryptionEnabled(true);
        assertTrue(!sdk.isFilenameEncryptionEnabled());

        // a new password needs the current one and may not be empty
        assertThrows(CryptoAbortException.class, () -> sdk.changePassword("wrong password", "new password", new CancellationToken()));
        assertThrows(InvalidHeaderException.class, () -> sdk.changePassword("correct horse battery", "  ", new CancellationToken()));

        sdk.logout(new CancellationToken());
        next(StopEvent.class);
        assertTrue(!sdk.hasUser());
    }

    @Test
    void aLocalAccountReopensWithItsNewPasswordOnlyAndRefusesALicenceThatDoesNotVerify() throws Exception {
        String keyFile = dir.resolve("ada.bckey").toString();
        AccountLinker sdk = build();
        sdk.createLocalAccount(keyFile, "correct horse battery", new CancellationToken());
        sdk.start();
        next(AuthEvent.class);
        sdk.login(sdk.getUserIdFromKeyFile(keyFile), "correct horse battery", false, keyFile);
        next(CancelEvent.class);

        // a licence is verified against the vendor's signature before the key file takes it
        assertThrows(BadRequestException.class, () -> sdk.importLicense("not a licence", new CancellationToken()));
        assertEquals("LOCAL_FREE", sdk.getUser().getAccountType().name());

        sdk.changePassword("correct horse battery", "staple battery horse", new CancellationToken());
        sdk.logout(new CancellationToken());
        next(StopEvent.class);

        AccountLinker reopened = build();
        reopened.start();
        next(AuthEvent.class);
        reopened.login(reopened.getUserIdFromKeyFile(keyFile), "correct horse battery", false, keyFile);
        assertInstanceOf(BadGatewayException.class, next(AuthEvent.class).getException());
        reopened.login(reopened.getUserIdFromKeyFile(keyFile), "staple battery horse", false, keyFile);
        next(CancelEvent.class);
        assertTrue(reopened.isLoggedIn());
    }

    @Test
    void anAccountOnTheAccountServerIsSignedUpSignedInRememberedAndSignedOut() throws Exception {
        AccountLinker sdk = build();
        Account account = sdk.createAccount("Ada", "Lovelace", "ada@example.org", "correct horse battery", "DE", false, new CancellationToken());
        assertNotNull(account.getId());

        sdk.start();
        next(AuthEvent.class);
        sdk.login("ada@example.org", "correct horse battery", true, null);
        next(CancelEvent.class);
        assertEquals(account.getId(), sdk.getUser().getId());
        assertEquals("ada@example.org", sdk.getUser().getEmail());
        assertTrue(!sdk.isLocal());
        assertTrue(sdk.isPasswordRemembered());

        sdk.setFirstName("Augusta", new CancellationToken());
        assertEquals("Augusta", sdk.getUser().getFirstname());

        sdk.logout(new CancellationToken());
        next(StopEvent.class);
        assertTrue(!sdk.isPasswordRemembered());
    }
}
