package com.zenrodor.java.ui.presession;

import com.sun.net.httpserver.HttpServer;
import com.zenrodor.java.network.CertificatePinning;
import com.zenrodor.java.network.request.HttpMethod;
import com.zenrodor.java.network.request.HttpRequest;
import com.zenrodor.java.network.request.HttpUrl2;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.ProgramUnderTest;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXCheckBox;
import com.jfoenix.controls.JFXTabPane;
import com.jfoenix.controls.JFXTextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.BorderPane;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The pre-session proxy pane: a host/port proxy with credentials, a PAC address and no proxy, each
 * set through the pane's tabs and OK button, and applied to the program's next request (a local
 * HTTP proxy that asks for Basic credentials records what reaches it).
 */
class ProxyPaneTest {

    private static final List<String> seen = new CopyOnWriteArrayList<>();
    private static HttpServer proxy;

    @AfterAll
    static void stop() {
        proxy.stop(0);
    }

    @Test
    void theProxyPanesSettingsApplyToTheNextRequest() throws Exception {
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            String credentials = exchange.getRequestHeaders().getFirst("Proxy-Authorization");
            seen.add(credentials + " " + exchange.getRequestURI());
            if (credentials == null && exchange.getRequestURI().isAbsolute()) {
                exchange.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            }
            exchange.sendResponseHeaders(credentials == null && exchange.getRequestURI().isAbsolute() ? 407 : 200, -1);
            exchange.close();
        });
        proxy.start();
        String port = String.valueOf(proxy.getAddress().getPort());
        ProgramUnderTest.start();
        PreSessionStage stage = ProgramUnderTest.window(PreSessionStage.class);

        // host and port with credentials
        ProxyPane pane = open(stage);
        fx(() -> {
            ((JFXTabPane) field(pane, "tabPane")).getSelectionModel().select(1);
            ((JFXTextField) field(pane, "httpHostField")).setText("127.0.0.1");
            ((JFXTextField) field(pane, "httpPortField")).setText(port);
            ((JFXCheckBox) field(pane, "httpRequirePasswordBox")).setSelected(true);
            ((TextInputControl) field(pane, "httpUsernameField")).setText("user");
            ((TextInputControl) field(pane, "httpPasswordField")).setText("secret");
            return null;
        });
        ok(stage, pane);
        request("http://target.invalid/a");
        assertEquals(List.of("null http://target.invalid/a", "Basic dXNlcjpzZWNyZXQ= http://target.invalid/a"), seen);

        // a PAC address; the pane opens on the setting in force, and takes no malformed address
        seen.clear();
        ProxyPane pacPane = open(stage);
        Path pac = Files.createTempFile("proxy", ".pac");
        Files.writeString(pac, "function FindProxyForURL(url, host) { return \"PROXY 127.0.0.1:" + port + "\"; }", StandardCharsets.UTF_8);
        fx(() -> {
            assertEquals(port, ((JFXTextField) field(pacPane, "httpPortField")).getText());
            ((JFXTabPane) field(pacPane, "tabPane")).getSelectionModel().select(0);
            ((JFXTextField) field(pacPane, "pacUrl")).setText("no address");
            assertTrue(((JFXButton) field(pacPane, "okButton")).isDisable());
            ((JFXTextField) field(pacPane, "pacUrl")).setText(pac.toUri().toURL().toString());
            return null;
        });
        ok(stage, pacPane);
        request("http://target.invalid/b");
        assertEquals("null http://target.invalid/b", seen.get(0));

        // no proxy: the request goes straight to its host
        seen.clear();
        ProxyPane nonePane = open(stage);
        fx(() -> {
            ((JFXTabPane) field(nonePane, "tabPane")).getSelectionModel().select(3);
            return null;
        });
        ok(stage, nonePane);
        request("http://127.0.0.1:" + port + "/c");
        assertEquals(List.of("null /c"), seen);
    }

    /** The pane as the toolbar's "Edit proxy settings" opens it. */
    private static ProxyPane open(PreSessionStage stage) throws Exception {
        ViewModel viewModel = (ViewModel) field(stage, "viewModel");
        fx(() -> {
            viewModel.proxySelectCommand();
            return null;
        });
        await(() -> center(stage) instanceof ProxyPane);
        return (ProxyPane) center(stage);
    }

    /** OK, then the stage goes back to the sign-in page. */
    private static void ok(PreSessionStage stage, ProxyPane pane) throws Exception {
        fx(() -> {
            JFXButton ok = (JFXButton) field(pane, "okButton");
            assertTrue(!ok.isDisable());
            ok.getOnMouseClicked().handle(null);
            return null;
        });
        await(() -> !(center(stage) instanceof ProxyPane));
    }

    private static void request(String url) {
        try {
            CertificatePinning.getInstance().createDefaultClient().execute(new HttpRequest(HttpMethod.GET, HttpUrl2.parse(url)), new CancelToken());
        } catch (Exception refused) {
            // the proxy's 407 without credentials
        }
    }

    private static Object center(PreSessionStage stage) {
        try {
            return fx(() -> ((BorderPane) stage.getScene().getRoot()).getCenter());
        } catch (Exception e) {
            return null;
        }
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
