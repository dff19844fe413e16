package com.zenrodor.java.dropbox;

import com.zenrodor.java.cloud.client.Locations;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.storage.CredentialSettings;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.ProgramUnderTest;
import com.zenrodor.java.ui.ZenrodorApp;
import javafx.scene.control.Button;
import javafx.stage.Stage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertTrue;

/*
 * Adding a Dropbox location from the session window: the add-storage screen's Dropbox button,
 * the authorize page of the providers' stand-in in the screen's web view, whose redirect the
 * authenticator takes; the new location lists the stand-in's root.
 */
public class AddDropboxLocationWindowTest {

    @TempDir
    protected static Path dir;

    static Process standIn;

    @AfterAll
    static void stop() throws Exception {
        if (standIn == null) {
            return;
        }
        standIn.destroy();
        standIn.waitFor();
    }

    @Test
    protected void theWindowAddsTheLocationThroughTheAuthorizePage() throws Exception {
        addsTheLocation(StorageType.DROPBOX, "dropbox");
    }

    /**
     * Starts the stand-in and the program with a new local account, fires the provider's button of
     * the add-storage screen and waits for the location (the web view follows the redirect).
     */
    protected static void addsTheLocation(StorageType type, String credentials) throws Exception {
        Path root = Files.createDirectories(dir.resolve("provider"));
        Files.createDirectories(root.resolve("shared"));
        standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                new File("stubs/providers/ProviderServer.java").getAbsolutePath(), "--port", "0", "--root", root.toString())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8));
        reader.readLine();
        // before the program starts: its own mappings come after and do not override these
        System.setProperty("zenrodor.hosts", reader.readLine().substring("-Dzenrodor.hosts=".length()));
        System.setProperty(CredentialSettings.PREFIX + credentials + ".client_id", credentials + "-client");
        System.setProperty(CredentialSettings.PREFIX + credentials + ".client_secret", credentials + "-secret");
        System.setProperty(CredentialSettings.PREFIX + credentials + ".redirect_uri", "https://localhost/zenrodor-redirect");
        Stage session = ProgramUnderTest.openLocalAccount(dir, "Correct horse 7 battery");

        fx(() -> {
            ((Button) session.getScene().getRoot().lookup("#provider-" + type.name())).fire();
            return null;
        });

        await(() -> ZenrodorApp.MOBILE_LOCATIONS().getAll().stream().anyMatch(l -> l.getStorageType() == type));
        MobileLocation location = ZenrodorApp.MOBILE_LOCATIONS().getAll().stream()
                .filter(l -> l.getStorageType() == type).findFirst().get();
        assertTrue(Locations.names(location, location.getRootItem()).contains("shared"));
    }
}
