package com.zenrodor.java.ui.presession;

import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.core.SdkEventListener;
import com.zenrodor.java.core.SettingsBuilder;
import com.zenrodor.java.core.SettingsDao;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.events.Event2;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;

import javafx.concurrent.Worker;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Sign-in to the account server (stubs/account-server) through the pre-session stage's web page:
 * the account's e-mail and password typed into the page, whose callback hands the tokens to the
 * core; the session window then replaces the stage.
 */
class WebSignInTest {

    private static Process server;

    @BeforeAll
    static void startServer() throws Exception {
        File source = new File("stubs/account-server/AccountServer.java").getAbsoluteFile();
        server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), source.getPath(), "--port", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        String base = "http://127.0.0.1:" + line.substring(line.lastIndexOf(':') + 1);
        System.setProperty("zenrodor.hosts", "api.vendor.example=" + base + ",www.vendor.example=" + base);
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Test
    void anAccountSignsInOnTheWebPageAndTheSessionWindowReplacesTheStage() throws Exception {
        ProgramUnderTest.start();
        signUp("ada@example.org", "correct horse battery");
        PreSessionStage stage = ProgramUnderTest.window(PreSessionStage.class);
        await(() -> pageReady(stage));

        fx(() -> ((WebView) stage.getScene().getRoot().lookup("WebView")).getEngine().executeScript(
                "document.getElementById('email').value = 'ada@example.org';"
                        + "document.getElementById('password').value = 'correct horse battery';"
                        + "document.querySelector('button').click();"));
        ProgramUnderTest.awaitStatus(Status.Session);
        assertEquals("ada@example.org", ZenrodorApp.CORE().getUser().getEmail());
        assertFalse(ZenrodorApp.CORE().isLocal());

        Stage session = ProgramUnderTest.window(Stage.class);
        await(() -> !stage.isShowing() && session.getScene() != null && session.getScene().getRoot().lookup("#sessionLayout") != null);
    }

    /** The sign-in page loaded in the stage's web view, with its form. */
    private static boolean pageReady(Stage stage) {
        try {
            return fx(() -> {
                WebView view = (WebView) stage.getScene().getRoot().lookup("WebView");
                return view != null && view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                        && Boolean.TRUE.equals(view.getEngine().executeScript("document.getElementById('email') != null"));
            });
        } catch (Exception e) {
            return false;
        }
    }

    /** Signs the account up on the server as 002's sign-up screen does. */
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
}
