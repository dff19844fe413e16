package com.zenrodor.java.ui.session.favorites;

import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.settings.SessionScreens;
import com.zenrodor.java.ui.session.sidebar.SidebarItem;

import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Favorites in the session window: a folder selected in the browser is added to the favorites,
 * the favorites screen lists it, its menu opens it in the browser and removes it again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FavoritesTest {

    @TempDir
    static Path dir;

    static Stage session;

    @BeforeAll
    static void openAccount() throws Exception {
        session = SessionScreens.openLocalAccount(dir);
        Path folder = Files.createDirectories(dir.resolve("location"));
        Files.writeString(Files.createDirectories(folder.resolve("docs")).resolve("notes.txt"), "notes");
        SessionScreens.addLocalFolder(session, folder);
    }

    private static FavoritesItem listed() throws Exception {
        FavoritesController favorites = (FavoritesController) SessionScreens.show(session, SidebarItem.Type.FAVORITES);
        List<?> rows = fx(() -> List.copyOf(favorites.tableView.getItems()));
        assertEquals(1, rows.size());
        return (FavoritesItem) rows.get(0);
    }

    @Test
    @Order(1)
    void aFolderSelectedInTheBrowserIsAddedToTheFavorites() throws Exception {
        AbstractBrowserController browser = (AbstractBrowserController) SessionScreens.center(session);
        await(() -> listsDocs(browser));
        fx(() -> {
            docs(browser).setSelected(true);
            browser.onFavoriteClicked(true);
            return null;
        });
        assertEquals("docs", listed().getItem().getDisplayName());
        assertTrue(ZenrodorApp.FAVORITES().get(0).isFavorite());
    }

    @Test
    @Order(2)
    void aFavoriteOpensInTheBrowser() throws Exception {
        FavoritesItem item = listed();
        FavoritesController favorites = (FavoritesController) SessionScreens.center(session);
        fx(() -> {
            new FavoritesItemContextMenu(favorites, item).onOpenClicked(SessionScreens.click());
            return null;
        });
        AbstractBrowserController browser = (AbstractBrowserController) SessionScreens.center(session);
        assertEquals("docs", fx(() -> browser.getBrowserViewModel().getCurrentItem().getDisplayName()));
    }

    @Test
    @Order(2)
    void aRightClickOnARowOpensItsMenuAtThePointer() throws Exception {
        listed();
        FavoritesController favorites = (FavoritesController) SessionScreens.center(session);
        double[] pointerAndMenu = fx(() -> {
            favorites.tableView.getSelectionModel().select(0);
            favorites.tableView.layout();
            TableRow<?> row = favorites.tableView.lookupAll(".table-row-cell").stream().map(n -> (TableRow<?>) n)
                    .filter(r -> r.getIndex() == 0).findFirst().get();
            Point2D scene = row.localToScene(20, 8);
            Point2D screen = row.localToScreen(20, 8);
            Event.fireEvent(row, new MouseEvent(MouseEvent.MOUSE_CLICKED, scene.getX(), scene.getY(), screen.getX(), screen.getY(),
                    MouseButton.SECONDARY, 1, false, false, false, false, false, false, true, false, false, true, null));
            Point2D pointer = favorites.rootScrollPane.sceneToLocal(scene);
            FavoritesItemContextMenu menu = (FavoritesItemContextMenu) favorites.rootScrollPane.getChildren().stream()
                    .filter(n -> n instanceof FavoritesItemContextMenu).findFirst().get();
            return new double[] {pointer.getX(), pointer.getY(), menu.getLayoutX(), menu.getLayoutY()};
        });
        // the menu's corner is at the pointer (in the scroll pane that holds it), not at the row's own coordinates
        assertEquals(pointerAndMenu[1] + 1, pointerAndMenu[3], 0.5);
        assertEquals(pointerAndMenu[0] + 1, pointerAndMenu[2], 0.5);
    }

    @Test
    @Order(3)
    void aFavoriteIsRemovedThroughItsMenu() throws Exception {
        FavoritesItem item = listed();
        FavoritesController favorites = (FavoritesController) SessionScreens.center(session);
        fx(() -> {
            new FavoritesItemContextMenu(favorites, item).onRemoveClicked(SessionScreens.click());
            return null;
        });
        assertTrue(fx(() -> favorites.tableView.getItems().isEmpty()));
        assertTrue(ZenrodorApp.FAVORITES().isEmpty());
        MobileLocationItem docs = item.getItem().getMobileLocation().getItemCache().getItem(item.getItem().getId());
        assertFalse(docs.isFavorite());
    }

    private static BrowserItem docs(AbstractBrowserController browser) {
        return browser.getBrowserViewModel().getItems().stream()
                .filter(i -> i instanceof BrowserItem && ((BrowserItem) i).getDataItem().getDisplayName().equals("docs"))
                .map(BrowserItem.class::cast).findFirst().orElse(null);
    }

    private static boolean listsDocs(AbstractBrowserController browser) {
        try {
            return fx(() -> docs(browser) != null);
        } catch (Exception e) {
            return false;
        }
    }
}
