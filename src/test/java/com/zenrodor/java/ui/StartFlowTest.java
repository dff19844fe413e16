package com.zenrodor.java.ui;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPasswordField;
import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.protection.LifecycleEvent;
import com.zenrodor.java.settings.AccountHandler;
import com.zenrodor.java.ui.presession.LocalAccountCreatePane;
import com.zenrodor.java.ui.presession.PreSessionStage;
import com.zenrodor.java.ui.presession.ViewModel;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.scene.layout.BorderPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.awaitStatus;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's start, driven through its screens' own handlers: on the pre-session stage a new
 * user creates a local key-file account and the session window replaces the stage; the app lock
 * (protection container) lets the session back only for the right PIN.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartFlowTest {

    @TempDir
    static Path dir;

    private static PreSessionStage stage;
    private static ViewModel viewModel;
    private static String keyFile;

    @BeforeAll
    static void start() throws Exception {
        ProgramUnderTest.start();
        stage = ProgramUnderTest.window(PreSessionStage.class);
        Field field = PreSessionStage.class.getDeclaredField("viewModel");
        field.setAccessible(true);
        viewModel = (ViewModel) field.get(stage);
        // the address the stage hands on after its save dialog
        keyFile = LocalFile.fromPath(dir.resolve("keyfile.bckey").toString()).getUri();
    }

    private static <T extends Node> T center(Class<T> type) throws Exception {
        try {
            await(() -> type.isInstance(((BorderPane) stage.getScene().getRoot()).getCenter()));
        } catch (AssertionError e) {
            throw new AssertionError("shown: " + ((BorderPane) stage.getScene().getRoot()).getCenter(), e);
        }
        return type.cast(((BorderPane) stage.getScene().getRoot()).getCenter());
    }

    private static void enter(Node pane, String id, String text) throws Exception {
        fx(() -> {
            ((JFXPasswordField) pane.lookup("#" + id)).setText(text);
            return null;
        });
    }

    private static void click(Node pane, String id) throws Exception {
        fx(() -> {
            JFXButton button = (JFXButton) pane.lookup("#" + id);
            assertFalse(button.isDisabled());
            button.getOnMouseClicked().handle(null);
            return null;
        });
    }

    @Test
    @Order(1)
    void aNewKeyFileAccountIsCreatedAndTheSessionWindowReplacesTheStage() throws Exception {
        fx(() -> {
            viewModel.localAccountCreateCommand(keyFile);
            return null;
        });
        LocalAccountCreatePane create = center(LocalAccountCreatePane.class);
        enter(create, "passwordField", "Correct horse 7 battery");
        enter(create, "confirmPasswordField", "Correct horse 7 battery");
        click(create, "okButton");

        awaitStatus(Status.Session);
        assertTrue(Files.size(dir.resolve("keyfile.bckey")) > 0);
        await(() -> !stage.isShowing());
    }

    @Test
    @Order(2)
    void theAppLockIsReleasedByTheRightPinOnly() throws Exception {
        // as the settings screen sets it: the PIN instead of the password
        AccountHandler lock = ZenrodorApp.CORE().getSettings().getLockSettings();
        lock.setPasswordProtectionEnabled(false);
        lock.setPinProtectionEnabled(true);
        lock.setPin("1234");
        ZenrodorApp.LIFECYCLE().post(LifecycleEvent.Protect);

        Stage window = ProgramUnderTest.window(Stage.class);
        await(() -> window.getScene() != null && window.getScene().getRoot().lookup("#unlockButton") != null);
        Node lockScreen = window.getScene().getRoot();
        unlockWith(lockScreen, "0000");
        assertTrue(lockScreen.lookup("#errorLabel").isVisible());
        assertEquals(SyncItemRef.Protected, ZenrodorApp.PROTECTION().observeState().blockingFirst());

        unlockWith(lockScreen, "1234");
        assertEquals(SyncItemRef.Released, ZenrodorApp.PROTECTION().observeState().blockingFirst());
        await(() -> window.getScene().getRoot().lookup("#sessionLayout") != null);
    }

    private static void unlockWith(Node lockScreen, String pin) throws Exception {
        fx(() -> {
            ((PasswordField) lockScreen.lookup("#inputField")).setText(pin);
            ((Button) lockScreen.lookup("#unlockButton")).fire();
            return null;
        });
    }
}
