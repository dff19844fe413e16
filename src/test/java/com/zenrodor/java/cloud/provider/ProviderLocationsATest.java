package com.zenrodor.java.cloud.provider;

import com.zenrodor.java.cloud.client.Locations;
import com.zenrodor.java.storage.ProviderStandIn;
import com.zenrodor.java.storage.model.StorageType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.nio.file.Path;

/*
 * Group A's providers as the window adds them (AppSession.initLocation: MobileLocation.create and
 * updateCredentials, which signs in through the provider's own flow, the authorize page opening in
 * a web view against stubs/providers/ProviderServer.java), then the location's own tasks: create a
 * folder, upload a file encrypted, download it decrypted to the same bytes, rename, copy, move and
 * delete (cloud/client/Locations).
 */
class ProviderLocationsATest {

    static ProviderStandIn standIn;

    @TempDir
    static Path temp;

    @BeforeAll
    static void start() throws Exception {
        standIn = ProviderStandIn.startWithWebView();
        // after the stand-in, whose platform is a plainer one
        Locations.start(temp);
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
    }

    @ParameterizedTest
    @EnumSource(names = {"DROPBOX", "BOX", "GOOGLEDRIVE", "ONEDRIVE", "ONEDRIVE_BUSINESS", "SHAREPOINT_ONLINE", "GRAPH", "GRAPH_SHAREPOINT", "GRAPH_DE",
            "GRAPH_SHAREPOINT_DE"})
    void addsTheLocationThroughItsSignInAndDoesTheJobs(StorageType type) throws Exception {
        Locations.doesTheJobs(Locations.addLocation(type), temp.resolve(type.name()));
    }
}
