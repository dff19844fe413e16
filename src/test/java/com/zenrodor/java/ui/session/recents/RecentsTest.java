package com.zenrodor.java.ui.session.recents;

import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.settings.SessionScreens;
import com.zenrodor.java.ui.session.sidebar.SidebarItem;

import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The activities (recents) screen: a job run from the browser (encrypt a file into the location)
 * appears there once finished, its entry takes the browser to the job's destination, and the
 * entry is removed from the screen and from the location's recent jobs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RecentsTest {

    @TempDir
    static Path dir;

    static Stage session;
    static Path location;

    @BeforeAll
    static void openAccount() throws Exception {
        session = SessionScreens.openLocalAccount(dir);
        location = Files.createDirectories(dir.resolve("location"));
        SessionScreens.addLocalFolder(session, location);
    }

    private static RecentsController recents() throws Exception {
        return (RecentsController) SessionScreens.show(session, SidebarItem.Type.RECENTS);
    }

    private static List<RecentsItem> entries(RecentsController recents) throws Exception {
        return fx(() -> {
            List<RecentsItem> items = new ArrayList<>();
            recents.content.getChildren().stream().filter(n -> n instanceof RecentsGroup).forEach(group ->
                    ((RecentsGroup) group).getActivityItems().stream().filter(n -> n instanceof RecentsItem).forEach(n -> items.add((RecentsItem) n)));
            return items;
        });
    }

    private static boolean finished(RecentsController recents) {
        try {
            List<RecentsItem> items = entries(recents);
            return items.size() == 1 && items.get(0).getTask().isFinished();
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    @Order(1)
    void aJobFromTheBrowserAppearsInTheActivitiesWhenDone() throws Exception {
        Path plain = Files.writeString(dir.resolve("secret.txt"), "secret bytes");
        AbstractBrowserController browser = (AbstractBrowserController) SessionScreens.center(session);
        fx(() -> {
            browser.upload(browser.getBrowserViewModel().getCurrentItem(), new ArrayList<>(List.of(plain.toFile())), true);
            return null;
        });
        RecentsController recents = recents();
        await(() -> finished(recents));
        Path encrypted = location.resolve("secret.txt.bc");
        assertTrue(Files.exists(encrypted));
        assertFalse(Files.readString(encrypted, StandardCharsets.ISO_8859_1).contains("secret bytes"));
    }

    @Test
    @Order(2)
    void anEntryOpensItsDestinationInTheBrowser() throws Exception {
        RecentsItem entry = entries(recents()).get(0);
        fx(() -> {
            entry.openDestination();
            return null;
        });
        AbstractBrowserController browser = (AbstractBrowserController) SessionScreens.center(session);
        assertEquals(ZenrodorApp.MOBILE_LOCATIONS().getAll().get(0).getRootItem(), fx(() -> browser.getBrowserViewModel().getCurrentItem()));
    }

    @Test
    @Order(3)
    void anEntryIsRemovedFromTheActivities() throws Exception {
        RecentsController recents = recents();
        RecentsItem entry = entries(recents).get(0);
        fx(() -> {
            entry.onDeleteClicked(SessionScreens.click());
            return null;
        });
        assertTrue(entries(recents).isEmpty());
        assertTrue(fx(() -> recents.getActivityViewModel().indexOf(entry.getActivityItem())) < 0);
        assertFalse(ZenrodorApp.MOBILE_LOCATIONS().getAll().get(0).getRecentTasks().contains(entry.getTask()));
        await(() -> {
            try {
                return fx(() -> recents.content.getChildren().stream().noneMatch(n -> n instanceof RecentsGroup));
            } catch (Exception e) {
                return false;
            }
        });
    }
}
