/*
 * The account jobs of the remote key server (sign up, sign in, token refresh, reading the account,
 * sign out) through the program's own session factory, run against the account server stand-in
 * (stubs/account-server), which the host setting zenrodor.hosts points the key server's URL at.
 */
package com.zenrodor.java.keyserver;

import com.zenrodor.java.c.e.errors.AuthenticationException2;
import com.zenrodor.java.c.e.errors.BadGatewayException;
import com.zenrodor.java.c.e.errors.PayloadTooLargeException;
import com.zenrodor.java.c.e.keyserver.Organization;
import com.zenrodor.java.c.e.keyserver.User;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.DeviceInfo;
import com.zenrodor.java.core.LoginSettings;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.crypto.DefaultCryptoProvider;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.keyserver.membership.MemberGroup;
import com.zenrodor.java.settings.ServerSettingsImpl;
import com.zenrodor.java.usermanagement.UserManagementService;
import com.zenrodor.java.usermanagement.UserManagementServiceImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RemoteKeyServerTest {

    private static Process server;
    private static String previousHosts;

    private final DefaultCryptoProvider crypto = new DefaultCryptoProvider();
    private final DefaultSessionFactory factory = new DefaultSessionFactory(new DeviceInfo("test-device", "hw-1") {
    }, crypto);
    private final CancellationToken token = new CancellationToken();

    @BeforeAll
    static void startServer() throws Exception {
        AppInfo.provider = TestPlatform.release();
        File source = new File("stubs/account-server/AccountServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        String port = line.substring(line.lastIndexOf(':') + 1);
        previousHosts = System.getProperty(HostMapping.PROPERTY);
        System.setProperty(HostMapping.PROPERTY, "api.vendor.example=http://127.0.0.1:" + port);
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

    private static ServerSettingsImpl serverSettings() {
        ServerSettingsImpl settings = new ServerSettingsImpl();
        settings.setBaseUrl("https://api.vendor.example/v0/");
        settings.setClientId("clientId");
        settings.setClientSecret("clientSecret");
        return settings;
    }

    /** The steps of the program's account creation: guest session, login hash, derived keys, POST user. */
    private User signUp(String email, String password) throws Exception {
        Session guest = factory.createGuestSession(null, serverSettings(), token);
        byte[] salt = new byte[24];
        new SecureRandom().nextBytes(salt);
        User user = new User(email, crypto.hashPassword(password, email), "Ada", "Lovelace", 10000, Base64.getEncoder().encodeToString(salt), "en", "DE", false,
                crypto.deriveKeys(password, salt, 10000, token));
        return guest.updateProfile(user, token);
    }

    private Session signIn(String email, String password, ServerSettingsImpl settings) throws Exception {
        return factory.createSession(new LoginSettings(email, password, false, null) {
        }, settings, token);
    }

    @Test
    void signUpSignInRefreshReadAndSignOut() throws Exception {
        User created = signUp("ada@example.org", "correct horse");
        assertNotNull(created.getId());

        ServerSettingsImpl settings = serverSettings();
        User account = signIn("ada@example.org", "correct horse", settings).fetchAccount(token);
        assertEquals(created.getId(), account.getId());
        assertEquals("ada@example.org", account.getEmail());
        assertEquals("FREE", account.getAccountType());

        // a stale access token is refreshed with the stored refresh token on the server's 401
        String refreshToken = settings.getRefreshToken();
        settings.setAccessToken("stale");
        Session resumed = signIn("ada@example.org", "correct horse", settings);
        assertEquals(created.getId(), resumed.fetchAccount(token).getId());
        assertNotEquals("stale", settings.getAccessToken());
        assertNotEquals(refreshToken, settings.getRefreshToken());

        // after signing out, the stored tokens no longer open a session
        factory.closeSession(resumed, token);
        Session revoked = signIn("ada@example.org", "correct horse", settings);
        assertThrows(PayloadTooLargeException.class, () -> revoked.fetchAccount(token));
    }

    /** The program's user service reads the user with its key holders: a group it created comes back with the next read. */
    @Test
    void theUserIsReadWithTheKeyHoldersOfItsGroups() throws Exception {
        User carol = signUp("carol@example.org", "carol password");
        UserManagementService users = UserManagementServiceImpl.create(signIn("carol@example.org", "carol password", serverSettings()),
                crypto, "carol@example.org", "carol password", "test-device", "hw-1", token);
        MemberGroup team = users.createGroupForUser("team", token);

        List<String> keyHolders = users.loadCurrentUser(token).getIdentities().stream().map(key -> key.getId()).collect(Collectors.toList());
        assertEquals(List.of(carol.getId(), team.getId()), keyHolders);
    }

    @Test
    void theGroupsOfAnOrganizationAreRead() {
        Organization organization = new Organization(Map.of("name", "org", "groups", List.of(Map.of("name", "team"))));
        assertEquals("team", organization.getGroups().get(0).getName());
    }

    @Test
    void wrongPasswordAndTakenEmailEndInTheClientsExceptions() throws Exception {
        signUp("bob@example.org", "right password");
        assertThrows(BadGatewayException.class, () -> signIn("bob@example.org", "wrong password", serverSettings()));
        assertThrows(AuthenticationException2.class, () -> signUp("Bob@example.org", "other password"));
    }

    /** A password change the server does not take leaves the user's keys encrypted under the old password. */
    @Test
    void aPasswordChangeTheServerRefusesKeepsTheOldKeys() throws Exception {
        signUp("dan@example.org", "dan password");
        Session session = signIn("dan@example.org", "dan password", serverSettings());
        UserManagementService users = UserManagementServiceImpl.create(session, crypto, "dan@example.org", "dan password", "test-device", "hw-1", token);
        com.zenrodor.java.keyserver.membership.User dan = users.getCurrentUser();
        dan.unlockKeys(dan.getSymmetricKey("dan password"), token);
        String privateKey = dan.getEncryptedKey().getValue();
        String wrappingKey = dan.getAesEncryptedKeyData().getValue();

        factory.closeSession(session, token);
        assertThrows(PayloadTooLargeException.class, () -> users.changePassword("new password", token));
        assertEquals(privateKey, dan.getEncryptedKey().getValue());
        assertEquals(wrappingKey, dan.getAesEncryptedKeyData().getValue());
    }
}
