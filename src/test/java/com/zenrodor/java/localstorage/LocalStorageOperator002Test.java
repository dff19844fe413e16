package com.zenrodor.java.localstorage;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.storage.exception.CloudStorageException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 002's local-disk provider on a temporary folder, under the operator's own names (uploadFile =
 * upload, createFolder = new folder, renameFile = rename, copyFile = copy file, copyFolder = copy folder,
 * moveFile = move, deleteFile/deleteFolder = delete file/folder).
 */
class LocalStorageOperatorTest {

    @TempDir
    Path root;

    private LocalStorageOperator operator() {
        return new LocalStorageOperator(null, root.toString());
    }

    private Path file(Path folder, String name, String text) throws Exception {
        Files.createDirectories(folder);
        return Files.write(folder.resolve(name), text.getBytes("UTF-8"));
    }

    @Test
    void uploadsAFileAndListsIt() throws Exception {
        Path source = file(root.resolve("outside"), "doc.bin", "x".repeat(5000));
        Path target = Files.createDirectory(root.resolve("target"));
        List<Long> progress = new ArrayList<>();

        operator().uploadFile("id", target.toString(), source.toString(), progress::add, new CancellationToken());

        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(target.resolve("doc.bin")));
        assertEquals(5000L, progress.get(progress.size() - 1));
        List<CloudItem> items = operator().listChildren(target.toString(), new CancellationToken());
        assertEquals(List.of("doc.bin"), items.stream().map(CloudItem::getName).collect(Collectors.toList()));
        assertEquals(5000, items.get(0).getSize());
    }

    @Test
    void aNewFileOverAnExistingOneAndACancelledUploadFail() throws Exception {
        Path target = root.resolve("target");
        file(target, "doc.txt", "old");
        Path source = file(root.resolve("outside"), "doc.txt", "new");
        CancellationToken cancelled = new CancellationToken();
        cancelled.cancel();

        assertThrows(CloudStorageException.class, () -> operator().createFile(target.toString(), "doc.txt", new CancellationToken()));
        assertThrows(CancelledException.class,
                () -> operator().uploadFile("id", target.toString(), source.toString(), null, cancelled));
        assertEquals("old", Files.readString(target.resolve("doc.txt")));
    }

    @Test
    void createsRenamesCopiesMovesAndDeletes() throws Exception {
        LocalStorageOperator operator = operator();
        CancellationToken token = new CancellationToken();
        Path a = root.resolve("a");
        Path f = file(a.resolve("inner"), "f.txt", "data");

        String b = operator.createFolder(root.toString(), "b", token);
        operator.copyFile(null, b, f.toString(), token);
        assertEquals("data", Files.readString(root.resolve("b/f.txt")));

        operator.copyFolder(null, b, a.toString(), token);
        assertEquals("data", Files.readString(root.resolve("b/a/inner/f.txt")));

        operator.renameFile(root.resolve("b/f.txt").toString(), "g.txt", token);
        assertTrue(Files.exists(root.resolve("b/g.txt")));

        operator.moveFile(null, a.toString(), root.resolve("b/g.txt").toString(), token);
        assertTrue(Files.exists(a.resolve("g.txt")));
        assertFalse(Files.exists(root.resolve("b/g.txt")));

        operator.deleteFile(a.resolve("g.txt").toString(), token);
        operator.deleteFolder(root.resolve("b").toString(), token);
        assertFalse(Files.exists(a.resolve("g.txt")));
        assertFalse(Files.exists(root.resolve("b")));
    }

    @Test
    void aFolderIntoItsOwnSubfolderAndACopyCancelledMidwayFail() throws Exception {
        Path a = root.resolve("a");
        Path inner = Files.createDirectories(a.resolve("inner"));
        Path f = file(root.resolve("outside"), "f.txt", "x".repeat(10000));
        Path b = Files.createDirectory(root.resolve("b"));
        // cancelled once the copy's target file has been created
        CancellationToken midway = new CancellationToken() {
            @Override
            public boolean isCancelled() {
                return Files.exists(b.resolve("f.txt"));
            }
        };

        assertThrows(CloudStorageException.class, () -> operator().copyFolder(null, inner.toString(), a.toString(), new CancellationToken()));
        assertFalse(Files.exists(inner.resolve("a")));
        assertThrows(CancelledException.class, () -> operator().copyFile(null, b.toString(), f.toString(), midway));
    }
}
