package com.zenrodor.java.ui.presession;

import com.zenrodor.java.c.h.status.Status;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.session.settings.SettingsController;

import com.jfoenix.controls.JFXButton;
import com.jfoenix.controls.JFXPasswordField;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import io.reactivex.disposables.Disposable;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A local key-file account signed out from the settings screen, then selected again on the
 * pre-session stage: a wrong password is refused with the code's own message, the select pane's
 * cancel goes back to the key-file pane, and the right password opens the session window again.
 */
class LocalAccountFlowTest {

    @TempDir
    static Path dir;

    @Test
    void signOutThenSelectTheKeyFileAndOpenItWithItsPassword() throws Exception {
        Stage session = ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");

        // sign out through the settings screen's logout button
        fx(() -> {
            SessionContainer container = (SessionContainer) field(ZenrodorApp.getInstance(), ZenrodorApp.class, "currentContainer");
            container.switchToSettings();
            ((SettingsController) field(container, SessionContainer.class, "settingsController")).logoutLinkPressed();
            return null;
        });
        PreSessionStage stage = ProgramUnderTest.window(PreSessionStage.class);
        await(() -> !session.isShowing());
        assertEquals(Status.RequireCredentials, ZenrodorApp.CORE().observeStates().blockingFirst().getStatus());

        // the key file as the select pane's file chooser hands it on
        ViewModel viewModel = (ViewModel) field(stage, PreSessionStage.class, "viewModel");
        String keyFile = LocalFile.fromPath(dir.resolve("keyfile.bckey").toString()).getUri();
        select(stage, viewModel, keyFile);
        List<Model> shown = new CopyOnWriteArrayList<>();
        Disposable watch = viewModel.model().subscribe(shown::add);
        signIn(stage, "wrong password");
        // refused: the select pane comes back with the password field's own message
        await(() -> labelShowing(stage, Localization.getString("MSG_PasswordInvalid")));
        watch.dispose();
        // while the password is checked the select pane stays, marked busy (not the stage's first screen)
        assertEquals(List.of(Target.LOCAL_ACCOUNT_SELECT), shown.stream().filter(Model::isBusy)
                .map(Model::getTarget).distinct().collect(Collectors.toList()));
        assertEquals(Status.RequireCredentials, ZenrodorApp.CORE().observeStates().blockingFirst().getStatus());

        // the pane's cancel resets the choice to the key-file pane
        fx(() -> {
            ((JFXButton) stage.getScene().getRoot().lookup("#cancelButton")).getOnMouseClicked().handle(null);
            return null;
        });
        await(() -> stage.getScene().getRoot().lookup("#dropzonePane") != null);

        select(stage, viewModel, keyFile);
        signIn(stage, "Correct horse 7 battery");
        ProgramUnderTest.awaitStatus(Status.Session);
        await(() -> !stage.isShowing() && session.isShowing());
        await(() -> session.getScene().getRoot().lookup("#sessionLayout") != null);
    }

    private static void select(PreSessionStage stage, ViewModel viewModel, String keyFile) throws Exception {
        fx(() -> {
            viewModel.localAccountSelectCommand(keyFile);
            return null;
        });
        await(() -> stage.getScene().getRoot().lookup("#passwordField") != null
                && stage.getScene().getRoot().lookup("#confirmPasswordField") == null);
    }

    private static void signIn(PreSessionStage stage, String password) throws Exception {
        fx(() -> {
            Node pane = stage.getScene().getRoot();
            ((JFXPasswordField) pane.lookup("#passwordField")).setText(password);
            JFXButton ok = (JFXButton) pane.lookup("#okButton");
            assertFalse(ok.isDisable());
            ok.getOnMouseClicked().handle(null);
            return null;
        });
    }

    private static boolean labelShowing(Stage stage, String text) {
        try {
            return fx(() -> stage.getScene().getRoot().lookupAll(".label").stream()
                    .anyMatch(node -> text.equals(((Label) node).getText())));
        } catch (Exception e) {
            return false;
        }
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
