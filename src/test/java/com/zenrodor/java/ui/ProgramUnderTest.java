package com.zenrodor.java.ui;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPasswordField;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.ui.presession.PreSessionStage;
import com.zenrodor.java.ui.presession.ViewModel;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.stage.Stage;
import javafx.stage.Window;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The program started in the test JVM the way Zenrodor.main starts it: the services bound
 * (ServiceBinder, ComponentInitializer) and ZenrodorApp.start on a stage, once per JVM, on a
 * throw-away database; every vendor host that the test has not mapped itself is mapped to a
 * closed loopback port.
 */
public final class ProgramUnderTest {

    private static final String HOSTS = "api.vendor.example,www.vendor.example,develop.vendor.example,"
            + "analytics.vendor.example,dev-analytics.vendor.example,www.news-provider.example,www.store.example";

    private static ZenrodorApp app;

    private ProgramUnderTest() {
    }

    public static synchronized ZenrodorApp start() throws Exception {
        if (app != null) {
            return app;
        }
        // a mapping the test set before (e.g. the account server stand-in) comes first and wins
        StringBuilder hosts = new StringBuilder(System.getProperty("zenrodor.hosts", ""));
        for (String host : HOSTS.split(",")) {
            hosts.append(hosts.length() == 0 ? "" : ",").append(host).append("=http://127.0.0.1:9");
        }
        System.setProperty("zenrodor.hosts", hosts.toString());

        ServiceBinder.apply();
        ComponentInitializer.apply();
        Codec codec = DatabaseManager.manager.getCodec();
        Path dir = Files.createTempDirectory("program");
        JdbcConnectionSource connectionSource = new JdbcConnectionSource("jdbc:sqlite:" + dir.resolve("zenrodor.db"));
        DatabaseManager.manager = new DatabaseProvider() {
            @Override
            public ConnectionSource getConnectionSource() {
                return connectionSource;
            }

            @Override
            public Codec getCodec() {
                return codec;
            }
        };

        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        Platform.setImplicitExit(false);
        app = fx(() -> {
            ZenrodorApp started = new ZenrodorApp();
            started.start(new Stage());
            return started;
        });
        return app;
    }

    /**
     * The program started with a new local key-file account in dir, created through the
     * pre-session stage's create pane; returns the session window once the stage gave way.
     */
    public static Stage openLocalAccount(Path dir, String password) throws Exception {
        start();
        PreSessionStage stage = window(PreSessionStage.class);
        Field field = PreSessionStage.class.getDeclaredField("viewModel");
        field.setAccessible(true);
        ViewModel viewModel = (ViewModel) field.get(stage);
        String keyFile = LocalFile.fromPath(dir.resolve("keyfile.bckey").toString()).getUri();
        fx(() -> {
            viewModel.localAccountCreateCommand(keyFile);
            return null;
        });
        await(() -> stage.getScene().getRoot().lookup("#confirmPasswordField") != null);
        fx(() -> {
            Node pane = stage.getScene().getRoot();
            ((JFXPasswordField) pane.lookup("#passwordField")).setText(password);
            ((JFXPasswordField) pane.lookup("#confirmPasswordField")).setText(password);
            ((JFXButton) pane.lookup("#okButton")).getOnMouseClicked().handle(null);
            return null;
        });
        awaitStatus(Status.Session);
        await(() -> !stage.isShowing());
        Stage session = window(Stage.class);
        await(() -> session.getScene() != null && session.getScene().getRoot().lookup("#sessionLayout") != null);
        return session;
    }

    /** The first showing window of the given class, waited for. */
    public static <T extends Window> T window(Class<T> type) throws Exception {
        await(() -> showing(type) != null);
        return showing(type);
    }

    private static <T extends Window> T showing(Class<T> type) {
        try {
            return fx(() -> {
                for (Window window : Window.getWindows()) {
                    if (type.isInstance(window) && window.isShowing()) {
                        return type.cast(window);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void awaitStatus(Status status) {
        ZenrodorApp.CORE().observeStates().filter(event -> event.getStatus() == status).timeout(60, TimeUnit.SECONDS).blockingFirst();
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 60 s");
            }
            Thread.sleep(100);
        }
    }

    public static <T> T fx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(60, TimeUnit.SECONDS);
    }
}
