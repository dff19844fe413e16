package com.zenrodor.java.ui.session.browser;

import com.zenrodor.java.e.options.SortOrder;
import com.zenrodor.java.e.view.ViewType;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.session.browser.grid.GridBrowserController;
import com.zenrodor.java.ui.session.browser.grid.GridBrowserToolbar;
import com.zenrodor.java.ui.session.browser.list.ListBrowserController;
import com.zenrodor.java.ui.session.browser.list.ListBrowserToolbar;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The browse job from the session window on a local-folder location added through the
 * add-storage screen: the browser shows the folder, a click selects, a double click goes into a folder, the
 * toolbar goes back, forward and up by its breadcrumbs, the column headers sort, the toolbar
 * switches between list and grid, and refresh shows what changed on disk, listed in the background.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BrowseTest {

    @TempDir
    static Path dir;

    private static Path folder;
    private static SessionContainer container;

    @BeforeAll
    static void start() throws Exception {
        Stage session = ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");
        Field field = ZenrodorApp.class.getDeclaredField("currentContainer");
        field.setAccessible(true);
        container = (SessionContainer) field.get(ZenrodorApp.getInstance());

        folder = Files.createDirectories(dir.resolve("local"));
        Files.createDirectories(folder.resolve("docs/sub"));
        Files.writeString(folder.resolve("docs/notes.txt"), "notes");
        Files.write(folder.resolve("big.bin"), new byte[3000]);
        Files.write(folder.resolve("alpha.jpg"), new byte[200]);
        Files.writeString(folder.resolve("readme.txt"), "hello");

        fx(() -> {
            ((Button) session.getScene().getRoot().lookup("#provider-LOCAL")).fire();
            return null;
        });
        await(() -> form() != null);
        CustomDialog form = form();
        fx(() -> {
            ((TextField) form.lookup(".text-field")).setText(folder.toString());
            form.getOkButton().fire();
            return null;
        });
        await(() -> container.getSessionLayout().getCenter() instanceof AbstractBrowserController && names().size() == 4 && listed());
    }

    @Test
    @Order(1)
    void theLocationOpensWithItsFilesAndFolders() throws Exception {
        assertEquals(List.of("alpha.jpg", "big.bin", "docs", "readme.txt"), names().stream().sorted().collect(Collectors.toList()));
        assertEquals(1, fx(() -> breadcrumbs().size()));
    }

    @Test
    @Order(2)
    void theToolbarSwitchesBetweenGridAndList() throws Exception {
        // a new location opens in the grid
        assertTrue(browser() instanceof GridBrowserController);
        fx(() -> {
            ((GridBrowserToolbar) browser().getToolbarContent()).onChangeView();
            return null;
        });
        await(() -> browser() instanceof ListBrowserController && names().size() == 4 && listed());
        assertTrue(browser().getToolbarContent() instanceof ListBrowserToolbar);
        assertEquals(ViewType.LIST, browser().getBrowserViewModel().getMobileLocation().getViewType());

        fx(() -> {
            ((ListBrowserToolbar) browser().getToolbarContent()).onChangeView();
            return null;
        });
        await(() -> browser() instanceof GridBrowserController && names().size() == 4 && listed());
        assertEquals(ViewType.GRID, browser().getBrowserViewModel().getMobileLocation().getViewType());
        fx(() -> {
            ((GridBrowserToolbar) browser().getToolbarContent()).onChangeView();
            return null;
        });
        await(() -> browser() instanceof ListBrowserController && names().size() == 4 && listed());
    }

    @Test
    @Order(3)
    void aClickSelectsADoubleClickGoesIntoAFolderAndTheToolbarGoesBackForwardAndUp() throws Exception {
        fx(() -> {
            item("readme.txt").onMouseClicked(click(1));
            return null;
        });
        assertEquals(List.of("readme.txt"), browser().getBrowserViewModel().getSelectedItems().stream()
                .map(item -> item.getName()).collect(Collectors.toList()));

        fx(() -> {
            item("docs").onMouseClicked(click(2));
            return null;
        });
        awaitNames("notes.txt", "sub");
        assertEquals(2, fx(() -> breadcrumbs().size()));

        fx(() -> {
            browser().getToolbarContent().onBackClicked();
            return null;
        });
        awaitNames("alpha.jpg", "big.bin", "docs", "readme.txt");
        fx(() -> {
            browser().getToolbarContent().onForwardClicked();
            return null;
        });
        awaitNames("notes.txt", "sub");

        // the first breadcrumb is the location's top folder
        fx(() -> {
            breadcrumbs().get(0).getOnMouseClicked().handle(click(1));
            return null;
        });
        awaitNames("alpha.jpg", "big.bin", "docs", "readme.txt");
    }

    @Test
    @Order(4)
    void theColumnHeadersSortTheList() throws Exception {
        // folders stay first; a second click on a header turns its order round
        sortBy("#sizeHeader", "docs", "big.bin", "alpha.jpg", "readme.txt");
        sortBy("#sizeHeader", "docs", "readme.txt", "alpha.jpg", "big.bin");
        sortBy("#nameHeader", "docs", "alpha.jpg", "big.bin", "readme.txt");
        sortBy("#nameHeader", "docs", "readme.txt", "big.bin", "alpha.jpg");
        assertEquals(SortOrder.ZA, browser().getBrowserViewModel().getMobileLocation().getSortingType());
    }

    private static void sortBy(String header, String... order) throws Exception {
        fx(() -> {
            browser().lookup(header).getOnMouseClicked().handle(click(1));
            return null;
        });
        await(() -> names().equals(List.of(order)));
    }

    @Test
    @Order(5)
    void refreshShowsWhatChangedOnDisk() throws Exception {
        Files.writeString(folder.resolve("new.txt"), "new");
        Files.delete(folder.resolve("big.bin"));
        long start = System.currentTimeMillis();
        fx(() -> {
            browser().getToolbarContent().onRefreshClicked();
            return null;
        });
        // the folder is listed in the background: the window answers at once (a listing on the UI
        // thread held it 5 s for the check of each subfolder, here "docs")
        fx(() -> null);
        assertTrue(System.currentTimeMillis() - start < 3000, "the window waited for the listing");
        awaitNames("alpha.jpg", "docs", "new.txt", "readme.txt");
    }

    private static AbstractBrowserController browser() {
        return (AbstractBrowserController) container.getSessionLayout().getCenter();
    }

    private static AbstractBrowserItem item(String name) {
        return (AbstractBrowserItem) browser().getItemList().stream()
                .filter(node -> ((AbstractBrowserItem) node).getDataItem().getName().equals(name)).findFirst().get();
    }

    private static List<String> names() {
        try {
            return fx(() -> browser().getItemList().stream()
                    .map(node -> ((AbstractBrowserItem) node).getDataItem().getName()).collect(Collectors.toList()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awaitNames(String... sorted) throws InterruptedException {
        await(() -> names().stream().sorted().collect(Collectors.toList()).equals(List.of(sorted)) && listed());
    }

    /** The listing has ended: the toolbar hides its progress bar (until then the list may be replaced). */
    private static boolean listed() {
        try {
            return fx(() -> !((AbstractBrowserToolbarContent) browser().getToolbarContent()).browsingProgress.isVisible());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<ButtonBase> breadcrumbs() {
        return ((AbstractBrowserToolbarContent) browser().getToolbarContent()).breadcrumbs.getChildren().stream()
                .map(node -> (ButtonBase) node).collect(Collectors.toList());
    }

    private static CustomDialog form() {
        try {
            return fx(() -> container.getSessionWindow().getChildren().stream()
                    .filter(node -> node instanceof CustomDialog && node.lookup(".dialog-background").isVisible())
                    .map(node -> (CustomDialog) node).findFirst().orElse(null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MouseEvent click(int count) {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count, false, false, false, false,
                true, false, false, false, false, false, null);
    }
}
