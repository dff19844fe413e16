/*
 * The update check and the in-app news stay silent at the session window's start when the
 * update-server stand-in offers only the version that runs and the news-server stand-in has no
 * news for the user (404): a new user opens a local key-file account and no dialog shows.
 */
package com.zenrodor.java.ui.util.update;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.extensions.CustomDialog;

import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionStartSilenceTest {

    @TempDir
    static Path dir;

    private static final List<Process> servers = new ArrayList<>();
    private static Pane sessionWindow;

    /** starts a stand-in from stubs/ and returns the base URL it prints */
    private static String standIn(String source, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File(source).getAbsolutePath(), "--port", "0"));
        command.addAll(List.of(args));
        Process server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        servers.add(server);
        String line = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        return line.substring(line.indexOf("http://"));
    }

    @BeforeAll
    static void openSession() throws Exception {
        ProgramUnderTest.start();
        String running = AppInfo.getVersion();
        Path release = Files.write(dir.resolve("release.bin"), "release".getBytes(StandardCharsets.UTF_8));
        Path page = Files.write(dir.resolve("news.html"), "<html><body>news</body></html>".getBytes(StandardCharsets.UTF_8));
        String update = standIn("stubs/update-server/UpdateServer.java", "--release", "102=" + running + "=" + release,
                "--release", "100=" + running + "=" + release, "--release", "101=" + running + "=" + release);
        String news = standIn("stubs/news-server/NewsServer.java", "--item", "page=" + page + ",platform=NONE");

        System.setProperty(HostMapping.PROPERTY, System.getProperty(HostMapping.PROPERTY)
                .replaceAll("www\\.vendor\\.example=[^,]*", "www.vendor.example=" + update)
                .replaceAll("www\\.news-provider\\.example=[^,]*", "www.news-provider.example=" + news));
        Stage session = ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");
        sessionWindow = (Pane) session.getScene().getRoot().lookup("#sessionWindow");
    }

    @AfterAll
    static void stopServers() throws Exception {
        for (Process server : servers) {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    void noNoticeAndNoNewsDialogShow() throws Exception {
        // both checks run on their own threads at the session's start and take well under this
        Thread.sleep(5000);
        List<Node> dialogs = fx(() -> {
            List<Node> shown = new ArrayList<>();
            for (Node child : sessionWindow.getChildren()) {
                if (child instanceof CustomDialog && child.isVisible()) {
                    shown.add(child);
                }
            }
            return shown;
        });
        assertTrue(dialogs.isEmpty(), dialogs.toString());
    }
}
