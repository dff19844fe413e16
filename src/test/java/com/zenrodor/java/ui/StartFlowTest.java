package com.zenrodor.java.ui;

import com.zenrodor.java.c.h.protection.SyncItemRef;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.protection.LifecycleEvent;
import com.zenrodor.java.settings.LockSettings;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The program's start, driven through its screens' own handlers: on the pre-session stage a new
 * user creates a local key-file account and the session window replaces the stage; the app lock
 * (protection container) lets the session back only for the right PIN, or for the account's
 * password when the password lock is on.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartFlowTest {

    @TempDir
    static Path dir;

    @Test
    @Order(1)
    void aNewKeyFileAccountIsCreatedAndTheSessionWindowReplacesTheStage() throws Exception {
        Stage session = ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");
        assertTrue(Files.size(dir.resolve("keyfile.bckey")) > 0);
        assertTrue(session.isShowing());
    }

    @Test
    @Order(2)
    void theAppLockIsReleasedByTheRightPinOnly() throws Exception {
        // as the settings screen sets it: the PIN instead of the password
        LockSettings lock = ZenrodorApp.CORE().getSettings().getLockSettings();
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

    @Test
    @Order(3)
    void theAppLockIsReleasedByTheAccountPasswordOnly() throws Exception {
        LockSettings lock = ZenrodorApp.CORE().getSettings().getLockSettings();
        lock.setPinProtectionEnabled(false);
        lock.setPasswordProtectionEnabled(true);
        ZenrodorApp.LIFECYCLE().post(LifecycleEvent.Protect);

        Stage window = ProgramUnderTest.window(Stage.class);
        await(() -> window.getScene() != null && window.getScene().getRoot().lookup("#unlockButton") != null);
        Node lockScreen = window.getScene().getRoot();
        assertEquals(Localization.getString("LAB_EnterPassword"), ((Label) lockScreen.lookup("#promptLabel")).getText());
        unlockWith(lockScreen, "Correct horse 7 batter");
        assertTrue(lockScreen.lookup("#errorLabel").isVisible());
        assertEquals(SyncItemRef.Protected, ZenrodorApp.PROTECTION().observeState().blockingFirst());

        unlockWith(lockScreen, "Correct horse 7 battery");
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
