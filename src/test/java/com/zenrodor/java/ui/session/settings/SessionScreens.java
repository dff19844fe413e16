package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.sidebar.SidebarItem;
import com.zenrodor.java.ui.session.storages.AddStorageController;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;

import java.nio.file.Path;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;

/**
 * The session window's screens as the session tests reach them: the sidebar entries clicked
 * through their own handler, the centre of the layout, the in-window dialogs, and a local-folder
 * location added through the add-provider screen and its folder dialog.
 */
public final class SessionScreens {

    private SessionScreens() {
    }

    public static BorderPane layout(Stage session) {
        return (BorderPane) session.getScene().getRoot().lookup("#sessionLayout");
    }

    public static Node center(Stage session) throws Exception {
        return fx(() -> layout(session).getCenter());
    }

    /** clicks the sidebar entry of the given type (its own mouse handler) and returns the new centre */
    public static Node show(Stage session, SidebarItem.Type type) throws Exception {
        return fx(() -> {
            SidebarItem item = find(session.getScene().getRoot(), type);
            item.onElementClicked(click());
            return layout(session).getCenter();
        });
    }

    /** a primary-button click, for the screens' mouse handlers */
    public static MouseEvent click() {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null);
    }

    /** the newest in-window dialog, waited for */
    public static CustomDialog dialog(Stage session) throws Exception {
        StackPane window = (StackPane) session.getScene().getRoot();
        await(() -> {
            try {
                return fx(() -> window.getChildren().stream().anyMatch(n -> n instanceof CustomDialog && n.isVisible()));
            } catch (Exception e) {
                return false;
            }
        });
        return fx(() -> (CustomDialog) window.getChildren().stream().filter(n -> n instanceof CustomDialog && n.isVisible())
                .reduce((first, second) -> second).orElseThrow());
    }

    /** adds folder as a local-folder location through the add-provider screen, waits until the browser shows it */
    public static void addLocalFolder(Stage session, Path folder) throws Exception {
        Node addStorage = show(session, SidebarItem.Type.ADD_STORAGE);
        fx(() -> {
            ((AddStorageController) addStorage).startStorageAuthentication(StorageType.LOCAL);
            return null;
        });
        CustomDialog dialog = dialog(session);
        fx(() -> {
            ((TextField) dialog.lookup(".text-field")).setText(folder.toString());
            dialog.getOkButton().fire();
            return null;
        });
        await(() -> ZenrodorApp.MOBILE_LOCATIONS().getAll().size() == 1);
        await(() -> {
            try {
                return !(center(session) instanceof AddStorageController);
            } catch (Exception e) {
                return false;
            }
        });
    }

    private static SidebarItem find(Node node, SidebarItem.Type type) {
        if (node instanceof SidebarItem && ((SidebarItem) node).getType() == type) {
            return (SidebarItem) node;
        }
        if (node instanceof ScrollPane && ((ScrollPane) node).getContent() != null) {
            return find(((ScrollPane) node).getContent(), type);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                SidebarItem found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static Stage openLocalAccount(Path dir) throws Exception {
        return ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");
    }
}
