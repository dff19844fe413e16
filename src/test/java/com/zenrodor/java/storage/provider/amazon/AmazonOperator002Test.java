package com.zenrodor.java.storage.provider.amazon;

import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.webdav.ProviderPrompts;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.exception.NotExistException;
import com.zenrodor.java.ui.util.platform.ProviderConfig;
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
 * 002's Amazon Cloud Drive client against the providers' stand-in: the sign-in through the
 * authorize page, the endpoint discovery and the root node; then the operator's jobs through its
 * own names (createFolder = new folder, uploadFile = upload, moveFile = move, renameFile =
 * rename, deleteFile = delete).
 * The file uploaded is one that 002's file encryption service encrypted; what the operator
 * downloads decrypts to the same bytes.
 * (Amazon Cloud Drive offers no copy: the operators leave it out of their capabilities.)
 */
class AmazonOperator002Test {

    static ProviderStandIn standIn;
    static AmazonOperator operator;

    @TempDir
    Path local;

    @BeforeAll
    static void signIn() throws Exception {
        standIn = ProviderStandIn.start();
        ServiceLocator.instance = new ProviderConfig();
        AmazonAuthenticator authenticator = new AmazonAuthenticator();
        try (ProviderPrompts prompts = new ProviderPrompts(false)) {
            authenticator.setListener(prompts);
            authenticator.initialize(new CancellationToken());
            assertEquals("success", prompts.outcome());
        }
        operator = (AmazonOperator) authenticator.getProvider();
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    private List<String> names(String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream().map(i -> i.getName()).sorted().collect(Collectors.toList());
    }

    @Test
    void signsInAndDoesTheJobsOfALocation() throws Exception {
        assertTrue(standIn.authorizeUrls.get(0).contains("/oauth/ap/oa?client_id=amazonclouddrive-client"));
        assertEquals("0", operator.getRootId());
        byte[] data = new byte[30_000];
        new Random(11).nextBytes(data);

        String work = operator.createFolder("0", "work", new CancellationToken());
        String sub = operator.createFolder(work, "sub", new CancellationToken());
        var item = operator.uploadFile(null, work, EncryptedFiles.encrypt002(local, "f", data).toString(), null, new CancellationToken());
        assertEquals(List.of("f.bc", "sub"), names(work));
        assertArrayEquals(data, EncryptedFiles.decrypt002(operator.download(item, null, new CancellationToken())));

        operator.renameFile(item.getId(), "g.bc", new CancellationToken());
        operator.moveFile(null, sub, item.getId(), new CancellationToken());
        assertEquals(List.of("g.bc"), names(sub));
        assertArrayEquals(data, EncryptedFiles.decrypt002(standIn.root.resolve("work/sub/g.bc").toString()));

        operator.deleteFile(item.getId(), new CancellationToken());
        assertEquals(List.of(), names(sub));
    }

    @Test
    void aMissingFolderEndsInNotExist() {
        assertThrows(NotExistException.class, () -> operator.listChildren("999999", new CancellationToken()));
    }
}
