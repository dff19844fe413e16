package com.zenrodor.java.ui.files;

import com.zenrodor.java.mobile.MobileLocationItem;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.files.FilesWindow.dialog;
import static com.zenrodor.java.ui.files.FilesWindow.itemMenu;
import static com.zenrodor.java.ui.files.FilesWindow.paste;
import static com.zenrodor.java.ui.files.FilesWindow.pick;
import static com.zenrodor.java.ui.files.FilesWindow.press;
import static com.zenrodor.java.ui.files.FilesWindow.row;
import static com.zenrodor.java.ui.files.FilesWindow.stored;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Open from the item menu: the encrypted file is decrypted into the presentation cache and handed
 * to the desktop (no desktop takes it under Xvfb), so the test checks the decrypted cache copy.
 */
class OpenFileTest {

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        FilesWindow.open(dir, Files.createDirectories(dir.resolve("location")));
    }

    @Test
    void openDecryptsTheFileIntoTheCache() throws Exception {
        paste(Files.writeString(Files.createDirectories(dir.resolve("desktop")).resolve("diary.txt"), "dear diary").toFile());
        press(dialog(), "LAB_EncryptFiles");
        stored(dir.resolve("location/diary.txt.bc"));

        MobileLocationItem diary = row("diary.txt").getDataItem().getDataItem();
        pick(itemMenu("diary.txt"), "LAB_Open");
        await(() -> diary.getPresentationCachePath() != null && Path.of(diary.getPresentationCachePath()).toFile().length() == 10);
        assertEquals("dear diary", Files.readString(Path.of(diary.getPresentationCachePath())));
    }
}
