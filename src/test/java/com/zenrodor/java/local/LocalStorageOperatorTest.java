package com.zenrodor.java.local;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.network.http.HttpStatus;
import com.zenrodor.java.task.CancelToken;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * The local-disk provider on a temporary folder: its operations (updateFile/uploadFile,
 * createFolder, renameFile, copyFile, copyFolder, moveFile, moveFolder, deleteFile/deleteFolder).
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
    void listsTheFilesAndFoldersOfAFolder() throws Exception {
        file(root, "a.txt", "abc");
        Files.createDirectory(root.resolve("sub"));

        List<StorageItem> items = operator().listFiles(root.toString(), new CancelToken()).blockingSingle();

        List<String> names = items.stream().map(StorageItem::getName).sorted().collect(Collectors.toList());
        assertEquals(List.of("a.txt", "sub"), names);
        StorageItem a = items.stream().filter(i -> i.getName().equals("a.txt")).findFirst().get();
        assertEquals(3, a.getSize());
        assertFalse(a.isDirectory());
        assertTrue(items.stream().filter(i -> i.getName().equals("sub")).findFirst().get().isDirectory());
    }

    @Test
    void uploadCopiesTheBytesAndReportsProgress() throws Exception {
        Path source = file(root.resolve("outside"), "doc.bin", "x".repeat(10000));
        Path target = Files.createDirectory(root.resolve("target"));
        List<Long> progress = new ArrayList<>();

        StorageItem item = operator().updateFile("id", target.toString(), source.toString(), progress::add, new CancelToken());

        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(target.resolve("doc.bin")));
        assertEquals(target.resolve("doc.bin").toString(), item.getId());
        assertEquals(List.of(4096L, 8192L, 10000L), progress);
    }

    @Test
    void uploadWithoutOverwriteEndsInConflict() throws Exception {
        Path source = file(root.resolve("outside"), "doc.txt", "new");
        Path target = root.resolve("target");
        file(target, "doc.txt", "old");

        StorageException e = assertThrows(StorageException.class,
                () -> operator().uploadFile(target.toString(), source.toString(), null, new CancelToken()));

        assertEquals(HttpStatus.Conflict, e.getResponse());
        assertEquals("old", Files.readString(target.resolve("doc.txt")));
    }

    @Test
    void aCancelledUploadWritesNothing() throws Exception {
        Path source = file(root.resolve("outside"), "doc.txt", "abc");
        Path target = Files.createDirectory(root.resolve("target"));
        CancelToken token = new CancelToken();
        token.cancel();

        assertThrows(CancelledException.class,
                () -> operator().updateFile("id", target.toString(), source.toString(), null, token));
        assertFalse(Files.exists(target.resolve("doc.txt")));
    }

    @Test
    void aCancelledListingEndsWithTheCancellation() throws Exception {
        file(root, "a.txt", "abc");
        CancelToken token = new CancelToken();
        token.cancel();

        // a folder walk waits on this listing with blockingSingle
        operator().listFiles(root.toString(), token).test()
                .awaitDone(5, TimeUnit.SECONDS).assertError(CancelledException.class);
    }

    @Test
    void createsAndRenamesAFolder() throws Exception {
        LocalStorageOperator operator = operator();

        String created = operator.createFolder(root.toString(), "new", new CancelToken());
        operator.renameFile(created, "renamed", new CancelToken());

        assertFalse(Files.exists(root.resolve("new")));
        assertTrue(Files.isDirectory(root.resolve("renamed")));
    }

    @Test
    void copiesAndMovesFilesAndFolders() throws Exception {
        LocalStorageOperator operator = operator();
        Path a = root.resolve("a");
        Path b = Files.createDirectory(root.resolve("b"));
        Path f = file(a.resolve("inner"), "f.txt", "data");

        operator.copyFile(null, b.toString(), f.toString(), new CancelToken());
        assertEquals("data", Files.readString(b.resolve("f.txt")));
        assertTrue(Files.exists(f));

        operator.copyFolder(null, b.toString(), a.toString(), new CancelToken());
        assertEquals("data", Files.readString(b.resolve("a/inner/f.txt")));

        Path c = Files.createDirectory(root.resolve("c"));
        operator.moveFile(null, c.toString(), b.resolve("f.txt").toString(), new CancelToken());
        assertTrue(Files.exists(c.resolve("f.txt")));
        assertFalse(Files.exists(b.resolve("f.txt")));

        operator.moveFolder(null, c.toString(), a.toString(), new CancelToken());
        assertEquals("data", Files.readString(c.resolve("a/inner/f.txt")));
        assertFalse(Files.exists(a));
    }

    @Test
    void aFolderCannotBeCopiedIntoItself() throws Exception {
        Path a = Files.createDirectories(root.resolve("a/inner"));

        StorageException e = assertThrows(StorageException.class,
                () -> operator().copyFolder(null, a.toString(), root.resolve("a").toString(), new CancelToken()));

        assertEquals(HttpStatus.Conflict, e.getResponse());
        assertFalse(Files.exists(a.resolve("a")));
    }

    @Test
    void uploadingAFileOntoItselfKeepsItsBytesAndACopyCancelledMidwayFails() throws Exception {
        Path target = root.resolve("target");
        Path doc = file(target, "doc.txt", "abc");
        Path b = Files.createDirectory(root.resolve("b"));
        // cancelled once the copy's target file has been created
        CancelToken midway = new CancelToken() {
            @Override
            public boolean isCancelled() {
                return Files.exists(b.resolve("doc.txt"));
            }
        };

        assertThrows(StorageException.class,
                () -> operator().updateFile("id", target.toString(), doc.toString(), null, new CancelToken()));
        assertEquals("abc", Files.readString(doc));
        assertThrows(CancelledException.class, () -> operator().copyFile(null, b.toString(), doc.toString(), midway));
    }

    @Test
    void deletesFilesAndFolderTrees() throws Exception {
        LocalStorageOperator operator = operator();
        Path f = file(root.resolve("a/inner"), "f.txt", "data");

        operator.deleteFile(f.toString(), new CancelToken());
        assertFalse(Files.exists(f));

        operator.deleteFolder(root.resolve("a").toString(), new CancelToken());
        assertFalse(Files.exists(root.resolve("a")));

        StorageException e = assertThrows(StorageException.class,
                () -> operator.deleteFile(f.toString(), new CancelToken()));
        assertEquals(HttpStatus.NotFound, e.getResponse());
    }
}
