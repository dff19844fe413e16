package com.zenrodor.java.ui.session.sidebar;

import com.sun.net.httpserver.HttpServer;
import com.zenrodor.java.cloud.webdav.ApacheDav;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.display.ProviderNames;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.storages.AddStorageController;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The locations job from the session window: every provider of the add-storage screen opens its
 * own form (the OAuth ones their authorize page, here served from 127.0.0.1); a WebDAV location is
 * added through its form against apache2 and removed in the sidebar; a local folder is added and
 * listed; a free account gets no second location.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocationsTest {

    /** every fixed provider host the add forms reach, mapped to the local authorize-page server */
    private static final String PROVIDER_HOSTS = "accounts.google.com,accounts.login.idm.telekom.com,api.hubic.com,"
            + "api.office.com,api.onedrive.com,api.orange.com,api.sugarsync.com,graph.microsoft.com,graph.microsoft.de,"
            + "login.live.com,login.microsoftonline.com,login.microsoftonline.de,oauth.yandex.com,www.amazon.com,"
            + "www.box.com,www.dropbox.com,www.googleapis.com,www.hidrive.strato.com,api.dropboxapi.com,api.box.com";

    private static final Set<StorageType> OAUTH = EnumSet.of(StorageType.DROPBOX, StorageType.GOOGLEDRIVE, StorageType.ONEDRIVE,
            StorageType.ONEDRIVE_BUSINESS, StorageType.BOX, StorageType.AMAZONCLOUDDRIVE, StorageType.STRATO,
            StorageType.MAGENTACLOUD, StorageType.YANDEX, StorageType.HUBIC, StorageType.SHAREPOINT_ONLINE, StorageType.GRAPH,
            StorageType.GRAPH_SHAREPOINT, StorageType.GRAPH_DE, StorageType.GRAPH_SHAREPOINT_DE);

    @TempDir
    static Path dir;

    private static Stage session;
    private static SessionContainer container;
    private static HttpServer pages;
    private static final List<String> requested = new CopyOnWriteArrayList<>();
    private static ApacheDav dav;

    @BeforeAll
    static void start() throws Exception {
        session = ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");
        Field field = ZenrodorApp.class.getDeclaredField("currentContainer");
        field.setAccessible(true);
        container = (SessionContainer) field.get(ZenrodorApp.getInstance());

        pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pages.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><body>authorize</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pages.start();
        StringBuilder hosts = new StringBuilder(System.getProperty("zenrodor.hosts"));
        for (String host : PROVIDER_HOSTS.split(",")) {
            hosts.append(',').append(host).append("=http://127.0.0.1:").append(pages.getAddress().getPort());
        }
        System.setProperty("zenrodor.hosts", hosts.toString());
        dav = ApacheDav.start();
    }

    @AfterAll
    static void stop() throws Exception {
        pages.stop(0);
        dav.close();
    }

    @Test
    @Order(1)
    void everyListedProviderOpensItsOwnForm() throws Exception {
        List<Button> providers = fx(() -> session.getScene().getRoot().lookupAll(".provider-button").stream()
                .map(node -> (Button) node).collect(Collectors.toList()));
        assertEquals(31, providers.size());
        for (Button provider : providers) {
            StorageType type = StorageType.valueOf(provider.getId().substring("provider-".length()));
            int pagesBefore = requested.size();
            CustomDialog form = open(provider);
            assertEquals(Localization.getString("LAB_AddX", ProviderNames.getDisplayNameForType(type)),
                    fx(() -> ((Label) form.lookup(".dialog-header")).getText()));
            if (OAUTH.contains(type)) {
                // the authorize page of the provider is loaded
                assertTrue(fx(() -> form.lookup("WebView") != null), type + " shows no authorize page");
                await(() -> requested.size() > pagesBefore);
            } else {
                assertTrue(fx(() -> form.lookup(".text-field") != null), type + " asks for nothing");
            }
            fx(() -> {
                form.getCancelButton().fire();
                return null;
            });
        }
        assertTrue(ZenrodorApp.MOBILE_LOCATIONS().getAll().isEmpty());
    }

    @Test
    @Order(2)
    void aWebDavLocationIsAddedThroughItsFormAndRemovedInTheSidebar() throws Exception {
        CustomDialog form = open(button("provider-WEBDAV"));
        fx(() -> {
            List<Node> fields = form.lookupAll(".text-field").stream().collect(Collectors.toList());
            ((TextField) fields.get(0)).setText(dav.http("/dav/"));
            ((TextField) fields.get(1)).setText(ApacheDav.USER);
            ((TextField) fields.get(2)).setText(ApacheDav.PASSWORD);
            form.getOkButton().fire();
            return null;
        });
        StorageSidebarItem item = awaitSidebarItem();
        assertEquals(StorageType.WEBDAV, item.getMobileLocation().getStorageType());
        await(() -> container.getSessionLayout().getCenter() instanceof AbstractBrowserController);

        // the X of the entry, then the remove banner it shows
        fx(() -> {
            Node close = item.lookup(".close");
            close.getOnMouseClicked().handle(click(MouseEvent.MOUSE_CLICKED));
            Node remove = item.lookup(".remove");
            remove.getOnMouseReleased().handle(click(MouseEvent.MOUSE_RELEASED));
            return null;
        });
        assertTrue(ZenrodorApp.MOBILE_LOCATIONS().getAll().isEmpty());
        assertFalse(fx(() -> item.getParent() != null));
        assertTrue(container.getSessionLayout().getCenter() instanceof AddStorageController);
    }

    @Test
    @Order(3)
    void aLocalFolderIsAddedAndItsFilesAreListed() throws Exception {
        Path folder = Files.createDirectories(dir.resolve("local"));
        Files.writeString(folder.resolve("readme.txt"), "hello");
        Files.createDirectory(folder.resolve("docs"));

        CustomDialog form = open(button("provider-LOCAL"));
        fx(() -> {
            ((TextField) form.lookup(".text-field")).setText(folder.toString());
            form.getOkButton().fire();
            return null;
        });
        StorageSidebarItem item = awaitSidebarItem();
        MobileLocation location = item.getMobileLocation();
        assertEquals(StorageType.LOCAL, location.getStorageType());
        assertEquals(List.of(location), ZenrodorApp.MOBILE_LOCATIONS().getAll());
        await(() -> container.getSessionLayout().getCenter() instanceof AbstractBrowserController
                && ((AbstractBrowserController) container.getSessionLayout().getCenter()).getItemList().size() == 2);
    }

    @Test
    @Order(4)
    void aFreeAccountGetsNoSecondLocation() throws Exception {
        fx(() -> {
            SidebarItem add = session.getScene().getRoot().lookupAll(".sidebar-item").stream().map(node -> (SidebarItem) node)
                    .filter(node -> node.getType() == SidebarItem.Type.ADD_STORAGE).findFirst().get();
            add.onElementClicked(click(MouseEvent.MOUSE_CLICKED));
            ((Button) session.getScene().getRoot().lookup("#provider-WEBDAV")).fire();
            return null;
        });
        assertEquals(1, ZenrodorApp.CORE().getUser().getMaxLocations());
        assertTrue(fx(() -> container.getSessionWindow().lookup(".error-popup") != null));
        Thread.sleep(1000);
        assertNull(dialog());
        assertEquals(1, ZenrodorApp.MOBILE_LOCATIONS().getAll().size());
    }

    private static Button button(String id) throws Exception {
        return fx(() -> (Button) session.getScene().getRoot().lookup("#" + id));
    }

    /** fires the provider's entry and waits for the form the provider asks for */
    private static CustomDialog open(Button provider) throws Exception {
        fx(() -> {
            provider.fire();
            return null;
        });
        await(() -> dialog() != null);
        return dialog();
    }

    private static CustomDialog dialog() {
        try {
            return fx(() -> container.getSessionWindow().getChildren().stream()
                    .filter(node -> node instanceof CustomDialog && node.lookup(".dialog-background").isVisible())
                    .map(node -> (CustomDialog) node).findFirst().orElse(null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static StorageSidebarItem awaitSidebarItem() throws Exception {
        await(() -> sidebarItem() != null);
        return sidebarItem();
    }

    private static StorageSidebarItem sidebarItem() {
        try {
            return fx(() -> session.getScene().getRoot().lookupAll(".sidebar-item").stream()
                    .filter(node -> node instanceof StorageSidebarItem).map(node -> (StorageSidebarItem) node)
                    .findFirst().orElse(null));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MouseEvent click(javafx.event.EventType<MouseEvent> type) {
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
                true, false, false, false, false, false, null);
    }
}
