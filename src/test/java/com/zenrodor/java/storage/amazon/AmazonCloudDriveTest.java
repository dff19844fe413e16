package com.zenrodor.java.storage.amazon;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.StorageException;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.task.CancelToken;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/*
 * 001's Amazon Cloud Drive client against the providers' stand-in: a new account signs in through
 * the authorize page, discovers its endpoints and root node; then the operator's jobs
 * (createFolder, uploadFile, updateFile = new content, downloadFile, renameFolder, renameFile,
 * moveFile, moveFolder, deleteFile).
 * The file uploaded is one that 001's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 * (Amazon Cloud Drive offers no copy: the operators leave it out of their capabilities.)
 */
class AmazonCloudDriveTest {

    static ProviderStandIn standIn;
    static AmazonCloudDrive operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        AmazonCloudDriveStorage storage = new AmazonCloudDriveStorage();
        ProviderStandIn.Outcome outcome = new ProviderStandIn.Outcome();
        storage.setAuthCompletionListener(outcome);
        storage.login(new CancelToken());
        assertEquals("success", outcome.await());
        operator = (AmazonCloudDrive) storage.getCloudService();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(StorageItem::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        assertTrue(standIn.authorizeUrls.get(0).contains("/oauth/ap/oa?response_type=code&client_id=amazonclouddrive-client"));
        assertEquals("0", operator.getRootId());
        assertTrue(operator.getClient(new CancelToken()).getQuotaTotal() > 0);
        byte[] data = new byte[30_000];
        new Random(10).nextBytes(data);
        Path file = EncryptedFiles.encrypt001(local, "f", data);

        String work = operator.createFolder("0", "work", new CancelToken());
        String sub = operator.createFolder(work, "sub", new CancelToken());
        StorageItem item = operator.uploadFile(work, file.toString(), null, new CancelToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertEquals(List.of("work"), names("0"));
        assertArrayEquals(data, EncryptedFiles.decrypt001(operator.downloadFile(item, null, new CancelToken())));
        Files.write(file, new byte[]{4, 5});
        operator.updateFile(item.getId(), work, file.toString(), null, new CancelToken());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(standIn.root.resolve("work/f.bc")));

        operator.renameFolder(item.getId(), "g.bc", new CancelToken());
        operator.moveFile(work, sub, item.getId(), new CancelToken());
        assertEquals(List.of("g.bc"), names(sub));
        operator.renameFile(sub, "renamed", new CancelToken());
        operator.moveFolder(work, "0", sub, new CancelToken());
        assertEquals(List.of("renamed", "work"), names("0"));

        operator.deleteFile(item.getId(), new CancelToken());
        assertEquals(List.of(), names(sub));
    }

    @Test
    void replyErrorsEndInTheOperatorsExceptions() throws Exception {
        operator.createFolder("0", "twice", new CancelToken());
        StorageException conflict = assertThrows(StorageException.class, () -> operator.createFolder("0", "twice", new CancelToken()));
        assertEquals("MSG_FolderToCreateAlreadyExists", conflict.getErrorMessageId());
        StorageException missing = assertThrows(StorageException.class, () -> operator.deleteFile("999999", new CancelToken()));
        assertEquals("MSG_FileToDeleteNotFound", missing.getErrorMessageId());
    }
}
