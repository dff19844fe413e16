package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.f.e.webdav.Locations002;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.model.StorageType;
import com.zenrodor.java.ui.util.platform.ProviderConfig;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.nio.file.Path;

/*
 * Group A's providers as part 002's screens add them (MobileLocation.create, updateAuthentication,
 * which signs in through the provider's own flow, the authorize page opening in a web view against
 * stubs/providers/ProviderServer.java), then the location's own tasks: create a folder, upload a
 * file encrypted, download it decrypted to the same bytes (f/e/webdav/Locations002). Rename, copy,
 * move and delete run through each provider's 002 operator test.
 */
class ProviderLocations002ATest {

    static ProviderStandIn standIn;

    @TempDir
    static Path temp;

    @BeforeAll
    static void start() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        ServiceLocator.instance = new ProviderConfig();
        Locations002.start(temp);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @ParameterizedTest
    @EnumSource(names = {"DROPBOX", "BOX", "GOOGLEDRIVE", "ONEDRIVE", "ONEDRIVE_BUSINESS"})
    void addsTheLocationThroughItsSignInAndDoesTheJobs(StorageType type) throws Exception {
        Locations002.doesTheJobs(Locations002.addLocation(type), temp.resolve(type.name()));
    }
}
