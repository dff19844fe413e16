package com.zenrodor.java.protection;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.auth.model.Tokens;
import com.zenrodor.java.c.h.status.AuthResult;
import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.SdkEventListener;
import com.zenrodor.java.core.SettingsBuilder;
import com.zenrodor.java.core.SettingsDao;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.event.LogSink;
import com.zenrodor.java.events.Event2;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.protection.api.CloudApi;
import com.zenrodor.java.protection.api.CloudApiFactory;
import com.zenrodor.java.protection.user.SyncServiceFactory;
import com.zenrodor.java.settings.KeyServerSettings;
import com.zenrodor.java.task.CancelToken;

import io.reactivex.schedulers.Schedulers;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An account of the account-server stand-in (stubs/account-server) through 001's session state. */
class RemoteSessionTest {

    private static Process server;
    private static String base;
    private static String previousHosts;
    private static PlatformProvider previousProvider;
    private static DatabaseProvider previousManager;
    private static ConnectionSource connectionSource;

    @BeforeAll
    static void startServer() throws Exception {
        File source = new File("stubs/account-server/AccountServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
        previousHosts = System.getProperty(HostMapping.PROPERTY);
        System.setProperty(HostMapping.PROPERTY, "api.vendor.example=" + base + ",www.vendor.example=" + base);

        previousProvider = AppInfo.provider;
        previousManager = DatabaseManager.manager;
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false,
                "getMainScheduler", args -> Schedulers.single(), "getIoScheduler", args -> Schedulers.io()));
        File database = File.createTempFile("zenrodor", ".db");
        database.deleteOnExit();
        connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + database);
        DatabaseManager.manager = new DatabaseProvider() {
            @Override
            public ConnectionSource getConnectionSource() {
                return connectionSource;
            }

            @Override
            public Codec getCodec() {
                throw new IllegalStateException("not used");
            }
        };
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
        connectionSource.close();
        AppInfo.provider = previousProvider;
        DatabaseManager.manager = previousManager;
    }

    /** Signs the account up the way the 002 sign-up screen does (the stand-in then holds its keys). */
    private static void signUp(String email, String password) throws Exception {
        SettingsDao store = new SettingsDao() {
            private String data;

            public String getSettingsData() {
                return data;
            }

            public void setSettingsData(String settingsData) {
                data = settingsData;
            }

            public void clear() {
                data = null;
            }
        };
        new SettingsBuilder().setPlatform("test-os", "x64").setSettingsStore(store).setClientCredentials("clientId", "clientSecret")
                .build(new SdkEventListener() {
                    public void onSessionStarted() {
                    }

                    public void onSessionEnded() {
                    }

                    public void onEventStarted(Event2 event) {
                    }

                    public void onEventFinished(Event2 event) {
                    }
                }).createAccount("Ada", "Lovelace", email, password, "DE", false, new CancellationToken());
    }

    /**
     * What the login web page hands back: the JSON of its zenrodor-clientId: callback, from the
     * user's salt and iterations, the login hash sent to the token endpoint and the password key
     * (the page derives both through the program's crypto, as here).
     */
    private static String signInOnThePage(String email, String password) throws Exception {
        String client = "client_id=clientId&client_secret=clientSecret";
        Map<?, ?> user = post("/app/salt", client + "&email=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
        DefaultEncryptionService crypto = new DefaultEncryptionService();
        Map<?, ?> tokens = post("/app/api/v0/oauth/token?" + client + "&grant_type=password&username=" + URLEncoder.encode(email, StandardCharsets.UTF_8)
                + "&password=" + URLEncoder.encode(crypto.hashPassword(password, email), StandardCharsets.UTF_8), "");
        byte[] passwordKey = crypto.deriveKey(password, Base64.getDecoder().decode((String) user.get("salt")), (Integer) user.get("kdfIterations")).getBytes();
        return new ObjectMapper().writeValueAsString(Map.of("passwordKey", Base64.getEncoder().encodeToString(passwordKey), "tokens", tokens));
    }

    private static Map<?, ?> post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    @Test
    void anAccountSignsInWithTheLoginPagesTokensReadsItsUserAndSignsOut() throws Exception {
        signUp("ada@example.org", "correct horse battery");
        LogSink authentication = new LogSink();
        SessionStateHolder holder = new SessionStateHolder(authentication, new LifecycleSource());
        holder.observeStates().filter(event -> event instanceof AuthResult).timeout(60, TimeUnit.SECONDS).blockingFirst();
        Thread.sleep(300);

        authentication.publishProgress(Tokens.parseTokens(signInOnThePage("ada@example.org", "correct horse battery")));
        holder.observeStates().filter(event -> event.getStatus() == Status.Session).timeout(60, TimeUnit.SECONDS).blockingFirst();
        assertEquals("ada@example.org", holder.getUser().getEmail());
        assertEquals(LicenseType.FREE, holder.getUser().getAccountType());
        assertTrue(!holder.isLocal());
        assertTrue(holder.getSettings().getKeyServerSettings().getRefreshToken() != null);

        // an account setting goes to the server and stays with the user
        holder.getAccountService().changeFirstname("Augusta", new CancelToken());
        assertEquals("Augusta", holder.getUser().getFirstname());

        // signing out drops the session and the stored tokens
        holder.publishSettingsState().blockingAwait();
        holder.observeStates().filter(event -> event instanceof AuthResult).timeout(60, TimeUnit.SECONDS).blockingFirst();
        assertNull(holder.getUser());
        assertNull(holder.getSettings().getKeyServerSettings().getRefreshToken());
    }

    /**
     * A session restored from stored tokens whose access token went stale (as initSession opens it):
     * the server's 401 refreshes the pair, then the user and its key holder are read and the key
     * opens with the password.
     */
    @Test
    void aStaleAccessTokenIsRefreshedAndTheUserIsReadWithItsKeyHolder() throws Exception {
        signUp("grace@example.org", "cobol forever");
        Tokens tokens = Tokens.parseTokens(signInOnThePage("grace@example.org", "cobol forever"));
        KeyServerSettings stored = new KeyServerSettings();
        CloudApi api = new CloudApiFactory().createApi(ApiEnvironment.forCurrentBuild(), new Credentials2(null, "stale", tokens.getRefreshToken()), stored);

        User user = SyncServiceFactory.create(api, new DefaultEncryptionService(), new CancelToken()).getProgress();

        assertEquals("grace@example.org", user.getEmail());
        assertNotEquals("stale", stored.getAccessToken());
        assertNotEquals(tokens.getRefreshToken(), stored.getRefreshToken());
        assertEquals(List.of(user), user.getKeyHolders());
        assertTrue(user.tryUnlockWithPassphrase("cobol forever", new CancelToken()));
    }
}
