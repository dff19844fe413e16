package com.zenrodor.java.ui.files;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;
import com.zenrodor.java.c.i.service.SyncService;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.fileencryption.FileEncryptionServiceImpl;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.lambdas.BrowserItem;
import com.zenrodor.java.ui.session.SessionContainer;
import com.zenrodor.java.ui.session.browser.AbstractBrowserController;
import com.zenrodor.java.ui.session.browser.AbstractBrowserItem;
import com.zenrodor.java.ui.session.browser.BrowserContextMenu;
import com.zenrodor.java.ui.session.browser.BrowserItemContextMenu;
import com.zenrodor.java.ui.session.storages.AddStorageController;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;

/**
 * The session window of the program under test as the file jobs meet it: a new local account with
 * one local-folder location added through the add-provider screen, the browser's menus, the
 * in-window dialogs, a drag board for drops, and the check of a stored file's bytes.
 */
final class FilesWindow {

    static SessionContainer container;

    private FilesWindow() {
    }

    /** Starts the program with a new local account and adds the folder as its location. */
    static void open(Path dir, Path folder) throws Exception {
        ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");
        Field current = ZenrodorApp.class.getDeclaredField("currentContainer");
        current.setAccessible(true);
        container = (SessionContainer) current.get(ProgramUnderTest.start());
        fx(() -> {
            ((AddStorageController) container.getSessionLayout().getCenter()).startStorageAuthentication(StorageType.LOCAL);
            return null;
        });
        CustomDialog pathDialog = dialog();
        fx(() -> {
            find(pathDialog, TextField.class).setText(folder.toString());
            pathDialog.getOkButton().fire();
            return null;
        });
        // the folder is listed in the background: its end, before a job adds to the list
        until(() -> container.getSessionLayout().getCenter() instanceof AbstractBrowserController && listed());
    }

    /** The browser the session layout shows. */
    static AbstractBrowserController browser() {
        return (AbstractBrowserController) container.getSessionLayout().getCenter();
    }

    static void until(Callable<Boolean> condition) throws Exception {
        await(() -> {
            try {
                return fx(condition);
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** The in-window dialog that shows now (a hidden one stays in the tree with its root hidden). */
    static CustomDialog dialog() throws Exception {
        until(() -> showingDialog() != null);
        return fx(FilesWindow::showingDialog);
    }

    static CustomDialog showingDialog() {
        for (Node node : all(container.getSessionWindow(), CustomDialog.class)) {
            if (((CustomDialog) node).getChildren().get(0).isVisible()) {
                return (CustomDialog) node;
            }
        }
        return null;
    }

    /** The browser row of the named item, once shown. */
    static AbstractBrowserItem row(String name) throws Exception {
        until(() -> rowNow(name) != null);
        return fx(() -> rowNow(name));
    }

    private static AbstractBrowserItem rowNow(String name) {
        for (Node node : browser().getItemList()) {
            if (((AbstractBrowserItem) node).getDataItem().getName().equals(name)) {
                return (AbstractBrowserItem) node;
            }
        }
        return null;
    }

    /**
     * Right click on the named row: the item menu it opens, once the click selected the item (a
     * row clicked while the browser redraws its list may stand for an item no longer listed).
     */
    static BrowserItemContextMenu itemMenu(String name) throws Exception {
        for (int attempt = 0; attempt < 50; attempt++) {
            AbstractBrowserItem row = row(name);
            BrowserItemContextMenu menu = fx(() -> {
                row.onMouseClicked(click(MouseButton.SECONDARY, 1));
                List<BrowserItem> selected = browser().getBrowserViewModel().getSelectedItems();
                boolean only = selected.size() == 1 && selected.get(0).getName().equals(name);
                return only ? find(browser(), BrowserItemContextMenu.class) : null;
            });
            if (menu != null) {
                return menu;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no menu for " + name);
    }

    /** Right click on the browser's background: the menu it opens. */
    static BrowserContextMenu backgroundMenu() throws Exception {
        return fx(() -> {
            browser().onMouseClicked(click(MouseButton.SECONDARY, 1));
            return find(browser(), BrowserContextMenu.class);
        });
    }

    /** Clicks the menu entry that shows the string of the key. */
    static void pick(Node menu, String key) throws Exception {
        fx(() -> {
            labeled(menu, Label.class, key).getOnMouseClicked().handle(click(MouseButton.PRIMARY, 1));
            return null;
        });
    }

    /** Clicks the dialog button that shows the string of the key (the dialogs' buttons react to a mouse click). */
    static void press(Node dialog, String key) throws Exception {
        fx(() -> {
            ButtonBase button = labeled(dialog, ButtonBase.class, key);
            if (button.getOnMouseClicked() != null) {
                button.getOnMouseClicked().handle(click(MouseButton.PRIMARY, 1));
            } else {
                button.fire();
            }
            return null;
        });
    }

    /** Double click on the named row (a folder opens). */
    static void openRow(String name) throws Exception {
        AbstractBrowserItem row = row(name);
        fx(() -> {
            row.onMouseClicked(click(MouseButton.PRIMARY, 2));
            return null;
        });
        until(() -> browser().getBrowserViewModel().getCurrentLocation().getDisplayName().equals(name) && listed());
    }

    /** The browser's listing has ended (its toolbar hides the progress bar). */
    static boolean listed() {
        Node progress = browser().getToolbarContent().lookup(".progress-bar");
        return progress == null || !progress.isVisible();
    }

    /** Files of the desktop on the system clipboard, pasted into the shown folder through the background menu. */
    static void paste(File... files) throws Exception {
        fx(() -> {
            ClipboardContent content = new ClipboardContent();
            content.putFiles(List.of(files));
            Clipboard.getSystemClipboard().setContent(content);
            return null;
        });
        pick(backgroundMenu(), "LAB_Paste");
    }

    static MouseEvent click(MouseButton button, int count) {
        return new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, button, count, false, false, false, false,
                button == MouseButton.PRIMARY, false, button == MouseButton.SECONDARY, false, false, true, null);
    }

    /** A drop of the given desktop files, as the window hands it to the browser's handlers. */
    static DragEvent drop(List<File> files, TransferMode mode) {
        Map<DataFormat, Object> content = new HashMap<>();
        content.put(DataFormat.FILES, new ArrayList<>(files));
        TKClipboard board = (TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(), new Class<?>[]{TKClipboard.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContentTypes":
                            return content.keySet();
                        case "getContent":
                            return content.get(args[0]);
                        case "hasContent":
                            return content.containsKey(args[0]);
                        case "putContent":
                            content.clear();
                            return true;
                        case "getTransferModes":
                            return EnumSet.of(mode);
                        case "getDragViewOffsetX":
                        case "getDragViewOffsetY":
                            return 0d;
                        default:
                            return null;
                    }
                });
        Dragboard dragboard = DragboardHelper.createDragboard(board);
        return new DragEvent(DragEvent.DRAG_DROPPED, dragboard, 10, 10, 10, 10, mode, null, null, null);
    }

    /** Waits until the file stands on disk, whole (a task writes it in the background). */
    static Path stored(Path file) throws Exception {
        await(() -> Files.isRegularFile(file));
        long size;
        do {
            size = file.toFile().length();
            Thread.sleep(300);
        } while (size != file.toFile().length());
        return file;
    }

    /** The plain bytes of a file stored encrypted, decrypted with the signed-in user's keys. */
    static byte[] decrypted(Path file) throws Exception {
        assertContainer(file);
        SyncService session = (SyncService) Proxy.newProxyInstance(SyncService.class.getClassLoader(), new Class<?>[]{SyncService.class},
                (proxy, method, args) -> ZenrodorApp.CORE().getUserKeys());
        Path out = Files.createTempFile("decrypted", ".bin");
        new FileEncryptionServiceImpl(new DefaultEncryptionService(), session)
                .decryptFile(LocalFile.fromPath(file.toString()), LocalFile.fromPath(out.toString()), null, new CancelToken());
        return Files.readAllBytes(out);
    }

    /** A stored file starts with the container's magic (it is not kept in plain). */
    static void assertContainer(Path file) throws Exception {
        byte[] bytes = Files.readAllBytes(stored(file));
        if (bytes.length < 48 || !new String(bytes, 0, 4, "US-ASCII").equals("bc01")) {
            throw new AssertionError(file + " is not an encrypted container");
        }
    }

    private static <T extends Labeled> T labeled(Node root, Class<T> type, String key) {
        String text = Localization.getString(key);
        for (Node node : all(root, type)) {
            if (text.equals(((Labeled) node).getText())) {
                return type.cast(node);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
    }

    static <T> T find(Node root, Class<T> type) {
        List<Node> found = all(root, type);
        return found.isEmpty() ? null : type.cast(found.get(0));
    }

    private static List<Node> all(Node root, Class<?> type) {
        List<Node> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    private static void collect(Node node, Class<?> type, List<Node> found) {
        if (type.isInstance(node)) {
            found.add(node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                collect(child, type, found);
            }
        }
    }
}
