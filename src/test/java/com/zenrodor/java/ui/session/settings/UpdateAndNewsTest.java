package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.protection.LifecycleEvent;
import com.zenrodor.java.settings.LockSettings;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.StackPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The update check and the in-app news that the session window runs each time it opens, against
 * the update-server and news-server stand-ins: a newer release is offered in the update dialog;
 * the news page shows in its web dialog while the news setting is on and is not asked for once it
 * is off. The window is opened again through the app lock (PIN), as the program does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateAndNewsTest {

    @TempDir
    static Path dir;

    static Stage session;
    static Process updateServer;
    static Process newsServer;
    static final Map<Process, String> addresses = new HashMap<>();

    @BeforeAll
    static void openAccount() throws Exception {
        session = SessionScreens.openLocalAccount(dir);
        Path release = Files.writeString(dir.resolve("release.bin"), "release 99.0.0");
        updateServer = start("stubs/update-server/UpdateServer.java", "--release", "102=99.0.0=" + release);
        Path page = Files.writeString(dir.resolve("news.html"), "<html><body><p>News of the week</p></body></html>");
        // two items: the second would be served at the second opening if the setting were not kept
        newsServer = start("stubs/news-server/NewsServer.java", "--item", "page=" + page, "--item", "page=" + page);
        String hosts = System.getProperty(HostMapping.PROPERTY).replace("www.vendor.example=http://127.0.0.1:9", "www.vendor.example=" + address(updateServer))
                .replace("www.news-provider.example=http://127.0.0.1:9", "www.news-provider.example=" + address(newsServer));
        System.setProperty(HostMapping.PROPERTY, hosts);

        LockSettings lock = ZenrodorApp.CORE().getSettings().getLockSettings();
        lock.setPasswordProtectionEnabled(false);
        lock.setPinProtectionEnabled(true);
        lock.setPin("2468");
    }

    @AfterAll
    static void stop() throws Exception {
        for (Process server : new Process[]{updateServer, newsServer}) {
            server.destroy();
            server.waitFor();
        }
    }

    private static Process start(String source, String... options) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(source).getAbsolutePath(), "--port", "0"));
        command.addAll(List.of(options));
        Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        addresses.put(server, line.substring(line.indexOf("http://")));
        return server;
    }

    private static String address(Process server) {
        return addresses.get(server);
    }

    /** locks the app and releases it with the PIN: the session window opens anew and runs its checks */
    private static StackPane reopenSession() throws Exception {
        ZenrodorApp.LIFECYCLE().post(LifecycleEvent.Protect);
        await(() -> session.getScene() != null && session.getScene().getRoot().lookup("#unlockButton") != null);
        fx(() -> {
            ((PasswordField) session.getScene().getRoot().lookup("#inputField")).setText("2468");
            ((Button) session.getScene().getRoot().lookup("#unlockButton")).fire();
            return null;
        });
        assertEquals(SyncItemRef.Released, ZenrodorApp.PROTECTION().observeState().blockingFirst());
        await(() -> session.getScene().getRoot().lookup("#sessionLayout") != null);
        return (StackPane) session.getScene().getRoot();
    }

    private static List<CustomDialog> dialogs(StackPane window) {
        return window.getChildren().stream().filter(n -> n instanceof CustomDialog).map(CustomDialog.class::cast).collect(Collectors.toList());
    }

    private static boolean showsUpdate(StackPane window) {
        try {
            return fx(() -> dialogs(window).stream().anyMatch(d -> String.valueOf(((Label) d.lookup(".dialog-header")).getText()).endsWith(" 99.0.0")));
        } catch (Exception e) {
            return false;
        }
    }

    private static WebView news(StackPane window) {
        try {
            return fx(() -> dialogs(window).stream().map(d -> (WebView) d.lookup(".web-view")).filter(w -> w != null).findFirst().orElse(null));
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    @Order(1)
    void aNewerReleaseIsOfferedAndTheNewsPageShows() throws Exception {
        ZenrodorApp.APPLICATION_SETTINGS().setShowInAppNews(true);
        StackPane window = reopenSession();
        await(() -> showsUpdate(window));
        await(() -> news(window) != null);
        WebView news = news(window);
        assertTrue(fx(() -> news.getEngine().getLocation()).contains("/l/in-app-news?"));
    }

    @Test
    @Order(2)
    void noNewsIsAskedForWhileTheNewsSettingIsOff() throws Exception {
        ZenrodorApp.APPLICATION_SETTINGS().setShowInAppNews(false);
        StackPane window = reopenSession();
        await(() -> showsUpdate(window));
        Thread.sleep(2000);
        assertEquals(null, news(window));
    }
}
