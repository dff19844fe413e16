package com.zenrodor.java.ui.presession;

import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.settings.KeyServerSettings;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.session.settings.SessionScreens;
import com.zenrodor.java.ui.session.settings.SettingsController;
import com.zenrodor.java.ui.session.sidebar.SidebarItem;

import javafx.concurrent.Worker;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign-up and sign-in on the account server's web page (stubs/account-server) in the pre-session
 * stage's web view: the page makes the account's keys, the login hash and the password key through
 * the program's crypto bridge (window.__secCrypto) and hands the password key and the tokens to the
 * core through its callback; the session window then replaces the stage.
 */
class WebSignInTest {

    private static final String EMAIL = "ada@example.org";
    /** Letters and digits only: the same in a query, a form and JSON. */
    private static final String PASSWORD = "correct7horse7battery";

    private static Process server;
    private static String base;
    /** Every request the stand-in received (its --log lines). */
    private static final StringBuffer received = new StringBuffer();

    @BeforeAll
    static void startServer() throws Exception {
        File source = new File("stubs/account-server/AccountServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0", "--log")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));
        String line = out.readLine();
        base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
        Thread log = new Thread(() -> out.lines().forEach(request -> received.append(request).append('\n')));
        log.setDaemon(true);
        log.start();
        System.setProperty("zenrodor.hosts", "api.vendor.example=" + base + ",www.vendor.example=" + base);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Test
    void aNewAccountSignsUpAndInOnTheWebPageAndTheNextStartUsesItsTokensUntilLogout() throws Exception {
        ProgramUnderTest.start();
        PreSessionStage stage = ProgramUnderTest.window(PreSessionStage.class);
        await(() -> pageReady(stage));

        page(stage, "document.getElementById('newEmail').value = '" + EMAIL + "';"
                + "document.getElementById('newPassword').value = document.getElementById('newPassword2').value = '" + PASSWORD + "';"
                + "document.getElementById('signUp').click();");
        await(() -> message(stage).startsWith("Account created"));

        signIn(stage, "wrong password");
        await(() -> message(stage).equals("The user credentials were incorrect."));
        signIn(stage, PASSWORD);
        ProgramUnderTest.awaitStatus(Status.Session);
        await(() -> !stage.isShowing());
        Stage session = ProgramUnderTest.window(Stage.class);
        await(() -> session.getScene() != null && session.getScene().getRoot().lookup("#sessionLayout") != null);
        showsTheFreeAccount(session);

        // the stand-in got the login hash (sign-up and sign-in), never the password
        String hash = new DefaultEncryptionService().hashPassword(PASSWORD, EMAIL);
        assertTrue(received.toString().contains("\"password\":\"" + hash + "\""));
        assertTrue(received.toString().contains("password=" + URLEncoder.encode(hash, StandardCharsets.UTF_8)));
        assertFalse(received.toString().contains(PASSWORD));

        // the next start (a new program on the same database) signs in with the stored tokens
        Stage next = fx(() -> {
            session.hide();
            Stage window = new Stage();
            new ZenrodorApp().start(window);
            return window;
        });
        ProgramUnderTest.awaitStatus(Status.Session);
        await(() -> next.isShowing() && next.getScene().getRoot().lookup("#sessionLayout") != null);
        SettingsController settings = showsTheFreeAccount(next);

        // Settings > Logout revokes the tokens
        KeyServerSettings tokens = ZenrodorApp.CORE().getSettings().getKeyServerSettings();
        String accessToken = tokens.getAccessToken();
        String refreshToken = tokens.getRefreshToken();
        assertEquals(200, status("GET", "/v0/user/me", accessToken));
        fx(() -> {
            settings.logoutLinkPressed();
            return null;
        });
        await(() -> status("GET", "/v0/user/me", accessToken) == 401);
        assertEquals(400, status("POST", "/v0/oauth/token?grant_type=refresh_token&client_id=clientId&client_secret=clientSecret&refresh_token="
                + refreshToken, null));
    }

    /** The settings screen of the session window: the account's e-mail and the licence Free. */
    private static SettingsController showsTheFreeAccount(Stage session) throws Exception {
        SettingsController screen = (SettingsController) SessionScreens.show(session, SidebarItem.Type.SETTINGS);
        // the labels lie in the scroll pane's content, which is its child only once a pulse made its skin
        Node content = fx(() -> ((ScrollPane) screen.lookup("#settingsScrollPane")).getContent());
        assertEquals(EMAIL, fx(() -> ((Label) content.lookup("#email")).getText()));
        assertEquals(LicenseType.FREE.getDisplayName(), fx(() -> ((Label) content.lookup("#license")).getText()));
        return screen;
    }

    private static void signIn(Stage stage, String password) throws Exception {
        page(stage, "document.getElementById('email').value = '" + EMAIL + "';"
                + "document.getElementById('password').value = '" + password + "';"
                + "document.getElementById('signIn').click();");
    }

    private static Object page(Stage stage, String script) throws Exception {
        return fx(() -> ((WebView) stage.getScene().getRoot().lookup("WebView")).getEngine().executeScript(script));
    }

    /** The page's message line. */
    private static String message(Stage stage) {
        try {
            return String.valueOf(page(stage, "document.getElementById('err').textContent"));
        } catch (Exception e) {
            return "";
        }
    }

    /** The sign-in page loaded in the stage's web view, with its form and the program's crypto bridge. */
    private static boolean pageReady(Stage stage) {
        try {
            return fx(() -> {
                WebView view = (WebView) stage.getScene().getRoot().lookup("WebView");
                return view != null && view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                        && Boolean.TRUE.equals(view.getEngine().executeScript("document.getElementById('email') != null && window.__secCrypto != null"));
            });
        } catch (Exception e) {
            return false;
        }
    }

    /** The stand-in's answer to a request with the given bearer token. */
    private static int status(String method, String path, String bearer) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
            connection.setRequestMethod(method);
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            return connection.getResponseCode();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
