package com.zenrodor.java.ui.files;

import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.session.browser.AbstractBrowserItem;

import javafx.scene.control.TextField;
import javafx.scene.input.TransferMode;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static com.zenrodor.java.ui.files.FilesWindow.assertContainer;
import static com.zenrodor.java.ui.files.FilesWindow.backgroundMenu;
import static com.zenrodor.java.ui.files.FilesWindow.browser;
import static com.zenrodor.java.ui.files.FilesWindow.decrypted;
import static com.zenrodor.java.ui.files.FilesWindow.dialog;
import static com.zenrodor.java.ui.files.FilesWindow.drop;
import static com.zenrodor.java.ui.files.FilesWindow.find;
import static com.zenrodor.java.ui.files.FilesWindow.paste;
import static com.zenrodor.java.ui.files.FilesWindow.pick;
import static com.zenrodor.java.ui.files.FilesWindow.press;
import static com.zenrodor.java.ui.files.FilesWindow.row;
import static com.zenrodor.java.ui.files.FilesWindow.stored;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Files put into a local-folder location from the session window: a desktop file or folder pasted
 * into the browser (the encrypt question answered either way), files dropped onto the browser and
 * onto an encrypted folder, new folders from the background menu. On the location's disk tree an
 * encrypted file is a container that decrypts to the same bytes, a plain one is a copy.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EncryptIntoLocationTest {

    @TempDir
    static Path dir;

    static Path location;
    static Path desktop;

    @BeforeAll
    static void start() throws Exception {
        location = Files.createDirectories(dir.resolve("location"));
        desktop = Files.createDirectories(dir.resolve("desktop"));
        FilesWindow.open(dir, location);
    }

    @Test
    @Order(1)
    void aPastedFileIsEncryptedIntoTheLocationUnderItsPlainName() throws Exception {
        Path secret = Files.writeString(desktop.resolve("secret.txt"), "secret content");
        paste(secret.toFile());
        press(dialog(), "LAB_EncryptFiles");

        row("secret.txt");
        assertArrayEquals(Files.readAllBytes(secret), decrypted(location.resolve("secret.txt.bc")));
    }

    @Test
    @Order(2)
    void fileNameEncryptionStaysOffForAFreeAccount() throws Exception {
        // as the settings screen's switch asks for it; the free local account's policy forbids it
        ZenrodorApp.CORE().setFilenameEncryptionEnabled(true);
        assertFalse(ZenrodorApp.CORE().getSettings().getEncryptionSettings().isFilenameEncryptionEnabled());

        Path named = Files.writeString(desktop.resolve("named.txt"), "named content");
        paste(named.toFile());
        press(dialog(), "LAB_EncryptFiles");
        assertArrayEquals(Files.readAllBytes(named), decrypted(location.resolve("named.txt.bc")));
    }

    @Test
    @Order(3)
    void aPastedFolderIsEncryptedWithItsFiles() throws Exception {
        Path folder = Files.createDirectories(desktop.resolve("album"));
        Path photo = Files.write(folder.resolve("photo.jpg"), new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9});
        paste(folder.toFile());
        press(dialog(), "LAB_EncryptFiles");

        row("album");
        assertContainer(location.resolve("album/FolderKey.bch"));
        assertArrayEquals(Files.readAllBytes(photo), decrypted(location.resolve("album/photo.jpg.bc")));
    }

    @Test
    @Order(4)
    void aFileUploadedPlainIsCopiedAsItIs() throws Exception {
        Path plain = Files.writeString(desktop.resolve("plain.txt"), "plain content");
        paste(plain.toFile());
        press(dialog(), "LAB_DoNotEncryptAll");

        await(() -> Files.exists(location.resolve("plain.txt")) && location.resolve("plain.txt").toFile().length() == 13);
        assertEquals("plain content", Files.readString(location.resolve("plain.txt")));
        assertFalse(Files.exists(location.resolve("plain.txt.bc")));
    }

    @Test
    @Order(5)
    void newFoldersAreCreatedEncryptedOrPlain() throws Exception {
        pick(backgroundMenu(), "LAB_NewFolder");
        CustomDialog folderDialog = dialog();
        fx(() -> {
            find(folderDialog, TextField.class).setText("vault");
            return null;
        });
        press(folderDialog, "LAB_CreateEncryptedFolder");
        row("vault");
        assertContainer(location.resolve("vault/FolderKey.bch"));

        pick(backgroundMenu(), "LAB_NewFolder");
        CustomDialog plainDialog = dialog();
        fx(() -> {
            find(plainDialog, TextField.class).setText("open");
            return null;
        });
        press(plainDialog, "LAB_CreateUnencryptedFolder");
        row("open");
        await(() -> Files.isDirectory(location.resolve("open")));
        assertFalse(Files.exists(location.resolve("open/FolderKey.bch")));
    }

    @Test
    @Order(6)
    void droppedFilesAreAskedForOnTheBrowserAndEncryptedIntoAnEncryptedFolder() throws Exception {
        Path dropped = Files.writeString(desktop.resolve("dropped.txt"), "dropped content");
        fx(() -> {
            browser().onDragDropped(drop(List.of(dropped.toFile()), TransferMode.COPY));
            return null;
        });
        press(dialog(), "LAB_EncryptFiles");
        assertArrayEquals(Files.readAllBytes(dropped), decrypted(location.resolve("dropped.txt.bc")));

        // onto an encrypted folder's row: no question, the files go in encrypted
        Path note = Files.writeString(desktop.resolve("note.txt"), "note content");
        AbstractBrowserItem vault = row("vault");
        fx(() -> {
            vault.onDragDropped(drop(List.of(note.toFile()), TransferMode.COPY));
            return null;
        });
        assertArrayEquals(Files.readAllBytes(note), decrypted(stored(location.resolve("vault/note.txt.bc"))));
    }

    @Test
    @Order(7)
    void encryptionsStartedTogetherEachCreateTheirTemporaryFile() throws Exception {
        // two files pasted together name their temporary files after the same millisecond, in one
        // new folder: a file whose folder the other encryption has just made is still created
        ExecutorService threads = Executors.newFixedThreadPool(4);
        try {
            for (int round = 0; round < 100; round++) {
                CyclicBarrier together = new CyclicBarrier(4);
                List<Future<Boolean>> created = new ArrayList<>();
                for (int i = 0; i < 4; i++) {
                    String path = dir.resolve("temp/" + round + "/file" + i + ".bc").toString();
                    created.add(threads.submit(() -> {
                        together.await();
                        return FileUtils.createEmptyFile(LocalFile.fromPath(path));
                    }));
                }
                for (Future<Boolean> file : created) {
                    assertTrue(file.get(), "a temporary file was not created");
                }
            }
        } finally {
            threads.shutdown();
        }
    }
}
