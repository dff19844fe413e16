package com.zenrodor.java.storage;

import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.auth.callback.AuthCallback;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.event2.EventBus;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.storage.event.StorageEventBus;
import com.zenrodor.java.support.Environment;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.storage.event.message.ErrorEvent;
import com.zenrodor.java.storage.event.message.ItemEvent;
import com.zenrodor.java.storage.event.message.NamedEvent;
import com.zenrodor.java.storage.event.message.StatusEvent;
import com.zenrodor.java.storage.event.provider.ProviderInputFieldEvent;
import com.zenrodor.java.storage.event.provider.ProviderUriEvent;
import com.zenrodor.java.ui.util.dialogs.CloudProviderCredentials;
import com.zenrodor.java.ui.util.local.LocalPathFactory;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import net.engio.mbassy.listener.Handler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * The providers' stand-in (stubs/providers/ProviderServer.java) for the provider tests: starts it
 * over a temporary folder, points the host setting and the app credentials at it, and plays the
 * window's part of the sign-in: the authorize page named by a NamedEvent is requested, and the
 * redirect it answers with is handed to the event's callback, as the web view does (001's
 * NamedEvent and 002's ProviderUriEvent), and a provider's input question (Egnyte's domain) gets
 * the value of {@link #input}. Started with {@link #startWithWebView()} it opens the authorize page
 * in a JavaFX web view, whose locations go to the program's own redirect check. It also encrypts
 * and decrypts the files the provider tests store, with 001's file encryption service.
 */
public final class ProviderStandIn {
    public static final String REDIRECT_URI = "https://localhost/zenrodor-redirect";
    static final List<String> PROVIDERS = List.of("dropbox", "box", "gdrive", "skydrive", "onedrivebusiness", "sharepointonline", "microsoftgraph", "microsoftgraph-de", "egnyte", "yandex", "orange", "hubic", "amazonclouddrive", "sugarsync", "telekom", "strato");

    public final Path root;
    private final Path cache;
    private final Process process;
    private final String base;
    private final String previousHosts;
    /** what the user types when a provider asks for input (e.g. Egnyte's domain) */
    public volatile String input;
    /** the user name and password the user types when a provider asks for them (SugarSync) */
    public volatile String[] credentials;
    /** the authorize URLs the program opened, in order */
    public final List<String> authorizeUrls = new CopyOnWriteArrayList<>();
    /** open the authorize pages in a JavaFX web view (as the add-storage screens do) instead of a plain request */
    private boolean webView;
    /** the web views open now (kept from the garbage collector until the redirect is handed on) */
    private final List<javafx.scene.web.WebView> views = new CopyOnWriteArrayList<>();
    /** the user whose keys encrypt and decrypt the files of {@link #encrypt} / {@link #decrypt} */
    private com.zenrodor.java.keyholder2.User user;

    private ProviderStandIn() throws Exception {
        database();
        cache = Files.createTempDirectory("provider-cache");
        platform(cache);
        root = Files.createTempDirectory("provider-stand-in");
        File source = new File("stubs/providers/ProviderServer.java").getAbsoluteFile();
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(),
                "--port", "0", "--root", root.toString()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String first = reader.readLine();
        base = first.substring(first.indexOf("http://"));
        String hosts = reader.readLine().substring("-Dzenrodor.hosts=".length());
        previousHosts = System.getProperty(HostMapping.PROPERTY);
        System.setProperty(HostMapping.PROPERTY, hosts);
        for (String provider : PROVIDERS) {
            System.setProperty(CredentialSettings.PREFIX + provider + ".client_id", provider + "-client");
            System.setProperty(CredentialSettings.PREFIX + provider + ".client_secret", provider + "-secret");
            System.setProperty(CredentialSettings.PREFIX + provider + ".redirect_uri", REDIRECT_URI);
        }
        ServiceFacade.service = new CloudProviderCredentials();
        EventBus.getInstance().subscribe(this);
        StorageEventBus.getBus().subscribe(this);
    }

    /** local files and a desktop release platform whose cache and temporary folders (where downloads land) are a temporary one */
    private static void platform(Path cache) {
        LocalFile.fileFactory = new LocalPathFactory();
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false,
                "getTempDirectory", args -> cache.toString(), "isDesktop", args -> true));
        // 002's operators download into the platform's temporary folder
        Platform2.environment = (Environment) AppInfo.provider;
    }

    /** the HTTP stacks read the proxy settings from the settings database: a temporary one */
    private static void database() throws Exception {
        if (DatabaseManager.manager != null) {
            return;
        }
        File file = File.createTempFile("provider-test", ".db");
        file.deleteOnExit();
        ConnectionSource source = new JdbcConnectionSource("jdbc:sqlite:" + file.getPath());
        Codec plain = new Codec() {
            public String encode(String data) {
                return data;
            }

            public String decode(String data) {
                return data;
            }
        };
        DatabaseManager.manager = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() {
                return source;
            }

            public Codec getCodec() {
                return plain;
            }
        };
    }

    public static ProviderStandIn start() throws Exception {
        return new ProviderStandIn();
    }

    /**
     * The same, but the authorize pages open in a JavaFX web view (the toolkit is started here):
     * the program's own redirect check sees each location the view goes to, as in the add-storage
     * screens, and the redirect with the code is handed to it.
     */
    public static ProviderStandIn startWithWebView() throws Exception {
        try {
            javafx.application.Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        javafx.application.Platform.setImplicitExit(false);
        ProviderStandIn standIn = new ProviderStandIn();
        standIn.webView = true;
        return standIn;
    }

    /** Loads the page in a web view; the first location the check takes goes to the answer (off the FX thread). */
    private void openInWebView(String url, java.util.function.Predicate<String> isRedirect, java.util.function.Consumer<String> answer) {
        javafx.application.Platform.runLater(() -> {
            javafx.scene.web.WebView view = new javafx.scene.web.WebView();
            views.add(view);
            view.getEngine().locationProperty().addListener((o, previous, location) -> {
                if (location != null && views.contains(view) && isRedirect.test(location)) {
                    views.remove(view);
                    new Thread(() -> answer.accept(location)).start();
                }
            });
            view.getEngine().load(url);
        });
    }

    /** The plain file encrypted for the test user (001's file encryption service), next to it as .bc. */
    public Path encrypt(Path plain) throws Exception {
        if (user == null) {
            user = com.zenrodor.java.crypto.TestKeyHolders.user("u1", com.zenrodor.java.crypto.TestKeyHolders.newKeyHolder("secret"));
        }
        Path encrypted = plain.resolveSibling(plain.getFileName() + ".bc");
        com.zenrodor.java.fileencryption.FileEncryptionServiceImplTest.serviceOf(user).encryptFile(null,
                LocalFile.fromPath(plain.toString()), LocalFile.fromPath(encrypted.toString()), null, new com.zenrodor.java.task.CancelToken());
        return encrypted;
    }

    /** The plain bytes of a file that {@link #encrypt} made (downloaded from a provider). */
    public byte[] decrypt(Path encrypted) throws Exception {
        Path plain = Files.createTempFile(cache, "decrypted", ".bin");
        com.zenrodor.java.fileencryption.FileEncryptionServiceImplTest.serviceOf(user).decryptFile(
                LocalFile.fromPath(encrypted.toString()), LocalFile.fromPath(plain.toString()), null, new com.zenrodor.java.task.CancelToken());
        return Files.readAllBytes(plain);
    }

    public void stop() throws Exception {
        EventBus.getInstance().unsubscribe(this);
        StorageEventBus.getBus().unsubscribe(this);
        if (previousHosts == null) {
            System.clearProperty(HostMapping.PROPERTY);
        } else {
            System.setProperty(HostMapping.PROPERTY, previousHosts);
        }
        process.destroy();
        process.waitFor();
        for (Path folder : List.of(root, cache)) {
            try (Stream<Path> paths = Files.walk(folder)) {
                paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /** Ends every access token the stand-in issued; the refresh tokens stay valid. */
    public void expireTokens() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/_stub/expire-tokens").openConnection();
        connection.setRequestMethod("POST");
        if (connection.getResponseCode() != 204) {
            throw new IllegalStateException("expire-tokens: " + connection.getResponseCode());
        }
    }

    /**
     * Tokens of an account linked earlier (what the program keeps with a stored location):
     * {access token, refresh token}, through the stand-in's authorize page and token endpoint.
     */
    public String[] storedTokens() throws Exception {
        String redirect = redirectOf(base + "/oauth/authorize?response_type=code&redirect_uri=" + REDIRECT_URI);
        String code = redirect.substring(redirect.indexOf("code=") + 5);
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/oauth/token").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().write(("grant_type=authorization_code&code=" + code).getBytes(StandardCharsets.UTF_8));
        String json = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        java.util.regex.Matcher access = java.util.regex.Pattern.compile("\"access_token\":\"([^\"]+)\"").matcher(json);
        java.util.regex.Matcher refresh = java.util.regex.Pattern.compile("\"refresh_token\":\"([^\"]+)\"").matcher(json);
        if (!access.find() || !refresh.find()) {
            throw new IllegalStateException(json);
        }
        return new String[]{access.group(1), refresh.group(1)};
    }

    /** The redirect the authorize page answers with (what the web view would follow). */
    public String redirectOf(String authorizeUrl) throws Exception {
        // the web view sends raw spaces (OneDrive's scope) as %20
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizeUrl.replace(" ", "%20")).openConnection();
        connection.setInstanceFollowRedirects(false);
        if (connection.getResponseCode() != 302) {
            throw new IllegalStateException("authorize page answered " + connection.getResponseCode());
        }
        return connection.getHeaderField("Location");
    }

    /** The window's answer to "load the stored tokens": there are none yet. */
    @Handler
    public void onStatus(StatusEvent event) {
        event.getCallback().respond(null, false);
    }

    /** 002's answer to "load the stored parameters" (ProviderDataEvent): there are none yet. */
    @Handler
    public void onStatus002(com.zenrodor.java.storage.event.provider.ProviderDataEvent event) {
        event.getData().respond(null, false);
    }

    /** The window's input field (a provider asks for a value, e.g. Egnyte its domain). */
    @Handler
    public void onInput(ErrorEvent event) {
        event.getCallback().onTokenReceived(input);
    }

    /** The window's web view: open the page and hand back the redirect that ends the flow. */
    @Handler
    public void onAuthorize(NamedEvent event) throws Exception {
        authorizeUrls.add(event.getName());
        if (webView) {
            if (event.getRedirectListener() != null) {
                openInWebView(event.getName(), event.getRedirectListener()::isAllowed, event.getRedirectListener()::apply);
            } else {
                openInWebView(event.getName(), event.getCallback()::isAvailable, event.getCallback()::onSelected);
            }
            return;
        }
        String redirect;
        try {
            redirect = redirectOf(event.getName());
        } catch (Exception e) {
            // the bus's error handler logs quietly: tell the test's output
            new IllegalStateException("the authorize page " + event.getName() + " failed", e).printStackTrace();
            throw e;
        }
        if (event.getRedirectListener() != null) {
            if (event.getRedirectListener().isAllowed(redirect)) {
                event.getRedirectListener().apply(redirect);
            }
        } else if (event.getCallback().isAvailable(redirect)) {
            event.getCallback().onSelected(redirect);
        }
    }

    /** The window's list choice (ListEvent, e.g. a SharePoint site): the first entry. */
    @Handler
    public void onChoice(com.zenrodor.java.storage.event.message.ListEvent event) {
        event.getCallback().onResultCode(0);
    }

    /** The window's user name and password form (ItemEvent, SugarSync's sign-in). */
    @Handler
    public void onCredentials(ItemEvent event) {
        event.getCallback().onPairReceived(credentials[0], credentials[1]);
    }

    /** 002's input field (ProviderInputFieldEvent): the same answer. */
    @Handler
    public void onInput002(ProviderInputFieldEvent event) {
        event.getInputFieldCallback().onUrlReceived(input);
    }

    /** 002's web view (ProviderUriEvent): open the page and hand back the redirect. */
    @Handler
    public void onAuthorize002(ProviderUriEvent event) throws Exception {
        authorizeUrls.add(event.getUri());
        if (webView) {
            openInWebView(event.getUri(), event.getTarget()::isAllowed, event.getTarget()::apply);
            return;
        }
        String redirect = redirectOf(event.getUri());
        if (event.getTarget().isAllowed(redirect)) {
            event.getTarget().apply(redirect);
        }
    }

    /** How a sign-in ended, as the authenticator reports it to its completion listener. */
    public static final class Outcome implements AuthCallback {
        private final CompletableFuture<String> result = new CompletableFuture<>();

        @Override
        public void onAuthenticationSuccess() {
            result.complete("success");
        }

        @Override
        public void onAuthenticationFailure() {
            result.complete("failure");
        }

        @Override
        public void onAuthenticationCancel() {
            result.complete("cancel");
        }

        @Override
        public void onError(Exception e) {
            result.completeExceptionally(e);
        }

        public String await() throws Exception {
            return result.get(20, TimeUnit.SECONDS);
        }
    }
}
