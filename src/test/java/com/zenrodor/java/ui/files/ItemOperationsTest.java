package com.zenrodor.java.ui.files;

import com.zenrodor.java.core.Localization;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.browser.AbstractBrowserItem;
import com.zenrodor.java.ui.session.storages.AddStorageController;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.text.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static com.zenrodor.java.ui.files.FilesWindow.backgroundMenu;
import static com.zenrodor.java.ui.files.FilesWindow.browser;
import static com.zenrodor.java.ui.files.FilesWindow.click;
import static com.zenrodor.java.ui.files.FilesWindow.container;
import static com.zenrodor.java.ui.files.FilesWindow.decrypted;
import static com.zenrodor.java.ui.files.FilesWindow.dialog;
import static com.zenrodor.java.ui.files.FilesWindow.find;
import static com.zenrodor.java.ui.files.FilesWindow.itemMenu;
import static com.zenrodor.java.ui.files.FilesWindow.openRow;
import static com.zenrodor.java.ui.files.FilesWindow.paste;
import static com.zenrodor.java.ui.files.FilesWindow.pick;
import static com.zenrodor.java.ui.files.FilesWindow.press;
import static com.zenrodor.java.ui.files.FilesWindow.row;
import static com.zenrodor.java.ui.files.FilesWindow.stored;
import static com.zenrodor.java.ui.files.FilesWindow.until;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The item menu's jobs in a local-folder location (rename, copy, cut and paste, encrypt and
 * decrypt in place, delete), the export of items to a local folder, the items' properties in the
 * list, and a copy between two locations; each result checked on the disk trees.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ItemOperationsTest {

    @TempDir
    static Path dir;

    static Path location;
    static Path desktop;

    @BeforeAll
    static void start() throws Exception {
        location = Files.createDirectories(dir.resolve("location"));
        desktop = Files.createDirectories(dir.resolve("desktop"));
        Files.createDirectories(location.resolve("open"));
        Files.writeString(location.resolve("readme.txt"), "readme content");
        FilesWindow.open(dir, location);
        encryptIn("report.txt", "report content");
    }

    private static void encryptIn(String name, String content) throws Exception {
        paste(Files.writeString(desktop.resolve(name), content).toFile());
        press(dialog(), "LAB_EncryptFiles");
        stored(location.resolve(name + ".bc"));
        row(name);
    }

    private static void back() throws Exception {
        fx(() -> {
            browser().getToolbarContent().onBackClicked();
            return null;
        });
        until(() -> browser().getBrowserViewModel().getCurrentLocation().equals(browser().getBrowserViewModel().getHomeLocation())
                && FilesWindow.listed());
    }

    @Test
    @Order(1)
    void renameGivesTheStoredFileTheNewName() throws Exception {
        pick(itemMenu("report.txt"), "LAB_Rename");
        CustomDialog rename = dialog();
        TextField name = fx(() -> find(rename, TextField.class));
        // a name the folder holds: the dialog comes back with a free one proposed
        fx(() -> {
            name.setText("readme.txt");
            rename.getOkButton().fire();
            return null;
        });
        until(() -> FilesWindow.showingDialog() == rename && name.getText().equals("readme.txt (1)"));
        assertTrue(Files.exists(location.resolve("report.txt.bc")));

        fx(() -> {
            find(rename, TextField.class).setText("summary.txt");
            rename.getOkButton().fire();
            return null;
        });

        assertArrayEquals("report content".getBytes(), decrypted(location.resolve("summary.txt.bc")));
        assertFalse(Files.exists(location.resolve("report.txt.bc")));
    }

    @Test
    @Order(2)
    void copyAndCutArePastedIntoAFolder() throws Exception {
        pick(itemMenu("readme.txt"), "LAB_Copy");
        openRow("open");
        pick(backgroundMenu(), "LAB_Paste");
        assertEquals("readme content", Files.readString(stored(location.resolve("open/readme.txt"))));
        assertTrue(Files.exists(location.resolve("readme.txt")));

        back();
        pick(itemMenu("summary.txt"), "LAB_Cut");
        openRow("open");
        pick(backgroundMenu(), "LAB_Paste");
        assertArrayEquals("report content".getBytes(), decrypted(location.resolve("open/summary.txt.bc")));
        await(() -> !Files.exists(location.resolve("summary.txt.bc")));
        back();
    }

    @Test
    @Order(3)
    void aNameTakenInTheTargetFolderIsAskedAboutAndSkipped() throws Exception {
        pick(itemMenu("readme.txt"), "LAB_Copy");
        openRow("open");
        pick(backgroundMenu(), "LAB_Paste");
        CustomDialog conflict = dialog();
        assertFalse(fx(conflict::isDisabled));
        press(conflict, "LAB_SkipFile");
        until(() -> FilesWindow.showingDialog() == null);
        Thread.sleep(1000);
        try (var stored = Files.list(location.resolve("open"))) {
            assertEquals(2, stored.count());
        }
        back();
    }

    @Test
    @Order(4)
    void encryptAndDecryptInPlaceReplaceTheStoredFile() throws Exception {
        pick(itemMenu("readme.txt"), "LAB_Encrypt");
        // the code names the encrypted copy after its state
        assertArrayEquals("readme content".getBytes(), decrypted(location.resolve("readme_encrypted.txt.bc")));
        await(() -> !Files.exists(location.resolve("readme.txt")));

        pick(itemMenu("readme_encrypted.txt"), "LAB_Decrypt");
        assertEquals("readme content", Files.readString(stored(location.resolve("readme_encrypted_decrypted.txt"))));
        await(() -> !Files.exists(location.resolve("readme_encrypted.txt.bc")));
    }

    @Test
    @Order(5)
    void exportDecryptsTheSelectionIntoALocalFolder() throws Exception {
        Path exports = Files.createDirectories(dir.resolve("exports"));
        encryptIn("letter.txt", "letter content");
        AbstractBrowserItem letter = row("letter.txt");
        fx(() -> {
            letter.onMouseClicked(click(MouseButton.PRIMARY, 1));
            // the items dragged out of the window land where the file system watcher saw the drop
            browser().onFileSystemDropped(Files.createFile(exports.resolve("letter.txt")).toString());
            return null;
        });
        await(() -> exports.resolve("letter.txt").toFile().length() == 14);
        assertEquals("letter content", Files.readString(exports.resolve("letter.txt")));
    }

    @Test
    @Order(6)
    void deleteRemovesTheFileOnlyWhenConfirmed() throws Exception {
        pick(itemMenu("letter.txt"), "LAB_Delete");
        CustomDialog question = dialog();
        String asked = Localization.getString("MSG_AreYouSureDeleteFileX", "letter.txt");
        assertEquals(asked, fx(() -> ((Text) question.lookup("Text")).getText()));
        press(question, "LAB_Cancel");
        Thread.sleep(500);
        assertTrue(Files.exists(location.resolve("letter.txt.bc")));

        pick(itemMenu("letter.txt"), "LAB_Delete");
        CustomDialog confirm = dialog();
        fx(() -> {
            confirm.getOkButton().fire();
            return null;
        });
        await(() -> !Files.exists(location.resolve("letter.txt.bc")));
    }

    @Test
    @Order(7)
    void theListShowsTheSizeAndTheEncryptionOfAnItem() throws Exception {
        encryptIn("sized.txt", "twelve bytes");
        fx(() -> {
            container.toggleBrowserType();
            return null;
        });
        AbstractBrowserItem encrypted = row("sized.txt");
        AbstractBrowserItem plain = row("readme_encrypted_decrypted.txt");
        fx(() -> {
            // a listed container shows its size without the header: the 12 bytes padded to the cipher block
            assertEquals("16 Bytes", ((Label) encrypted.lookup("#size")).getText());
            assertNotNull(((ImageView) encrypted.lookup("#badgeIcon")).getImage());
            assertEquals("14 Bytes", ((Label) plain.lookup("#size")).getText());
            assertNull(((ImageView) plain.lookup("#badgeIcon")).getImage());
            return null;
        });
        assertEquals(4096 + 16, location.resolve("sized.txt.bc").toFile().length());
    }

    @Test
    @Order(8)
    void aFileIsCopiedIntoASecondLocation() throws Exception {
        MobileLocation first = browser().getBrowserViewModel().getMobileLocation();
        Path second = Files.createDirectories(dir.resolve("second"));

        // the add-provider screen keeps a free account at one location
        fx(() -> {
            container.switchToAddStorage();
            ((AddStorageController) container.getSessionLayout().getCenter()).startStorageAuthentication(StorageType.LOCAL);
            return null;
        });
        Thread.sleep(1000);
        assertNull(fx(FilesWindow::showingDialog));
        assertEquals(1, ZenrodorApp.MOBILE_LOCATIONS().getAll().size());

        // a second location through the engine call behind that screen
        fx(() -> {
            ZenrodorApp.getInstance().initLocation(StorageType.LOCAL, new CancelToken());
            return null;
        });
        CustomDialog path = dialog();
        fx(() -> {
            find(path, TextField.class).setText(second.toString());
            path.getOkButton().fire();
            return null;
        });
        until(() -> ZenrodorApp.MOBILE_LOCATIONS().getAll().size() == 2 && browser() != null
                && !browser().getBrowserViewModel().getMobileLocation().equals(first));
        MobileLocation target = browser().getBrowserViewModel().getMobileLocation();

        fx(() -> {
            container.switchToMobileLocation(first);
            return null;
        });
        pick(itemMenu("sized.txt"), "LAB_Copy");
        fx(() -> {
            container.switchToMobileLocation(target);
            return null;
        });
        pick(backgroundMenu(), "LAB_Paste");
        assertArrayEquals("twelve bytes".getBytes(), decrypted(second.resolve("sized.txt.bc")));
        assertTrue(Files.exists(location.resolve("sized.txt.bc")));
    }
}
