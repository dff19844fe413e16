package com.zenrodor.java.f.e.webdav;

import com.zenrodor.java.amazons3.S3Server;
import com.zenrodor.java.cloud.webdav.ApacheDav;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.storage.model.StorageType;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;

/*
 * Part 002's WebDAV family and S3 as its screens add them (MobileLocation.create and
 * updateAuthentication: the user types name and password, the address for GrauData and the
 * generic WebDAV, access key and secret and picks the bucket for S3) against apache2 mod_dav
 * (stubs/webdav) and S3Proxy (stubs/s3), then the location's own tasks: list, create a folder,
 * upload a file encrypted, download it decrypted to the same bytes, rename, copy, move, delete.
 */
class WebDavLocations002Test {

    /** the fixed host and the path of its address, per variant (null host: the user types the address) */
    static final Map<StorageType, String[]> ADDRESSES = Map.ofEntries(
            Map.entry(StorageType.CLOUDME, new String[]{"webdav.cloudme.com", "/" + ApacheDav.USER}),
            Map.entry(StorageType.CUBBY, new String[]{"webdav.cubby.com", ""}),
            Map.entry(StorageType.GMX, new String[]{"webdav.mc.gmx.net", ""}),
            Map.entry(StorageType.GRAUDATA, new String[]{null, ""}),
            Map.entry(StorageType.LIVEDRIVE, new String[]{"webdav.livedrive.com", ""}),
            Map.entry(StorageType.MAILBOX, new String[]{"dav.mailbox.org", "/servlet/webdav.infostore"}),
            Map.entry(StorageType.PSMAIL, new String[]{"mirror.psmail.net", "/cabinet/" + ApacheDav.USER}),
            Map.entry(StorageType.SMARTDRIVE, new String[]{"webdav.smartdrive.web.de", ""}),
            Map.entry(StorageType.STOREGATE, new String[]{"webdav1.storegate.com", "/" + ApacheDav.USER}),
            Map.entry(StorageType.YANDEX, new String[]{"webdav.yandex.com", ""}),
            Map.entry(StorageType.WEBDAV, new String[]{null, ""}));

    private static ApacheDav dav;

    @TempDir
    static Path temp;

    /** CloudMe negotiates Digest: its folder is under /dav-digest */
    private static String location(StorageType type) {
        return (type == StorageType.CLOUDME ? "/dav-digest/" : "/dav/") + type.name().toLowerCase();
    }

    @BeforeAll
    static void start() throws Exception {
        dav = ApacheDav.start();
        Locations002.start(temp);
        HttpClient client = HttpClient.newHttpClient();
        String basic = "Basic " + Base64.getEncoder().encodeToString((ApacheDav.USER + ":" + ApacheDav.PASSWORD).getBytes(StandardCharsets.UTF_8));
        StringBuilder hosts = new StringBuilder(S3Server.shared().hosts(S3Server.AMAZON));
        for (Map.Entry<StorageType, String[]> variant : ADDRESSES.entrySet()) {
            String folder = "/dav/" + variant.getKey().name().toLowerCase();
            for (String segment : variant.getValue()[1].split("/")) {
                folder += segment.isEmpty() ? "" : "/" + segment;
                client.send(HttpRequest.newBuilder(URI.create(dav.http(folder + "/"))).method("MKCOL", HttpRequest.BodyPublishers.noBody())
                        .header("Authorization", basic).build(), HttpResponse.BodyHandlers.discarding());
            }
            if (variant.getValue()[0] != null) {
                hosts.append(',').append(variant.getValue()[0]).append('=').append(dav.http(location(variant.getKey())));
            }
        }
        System.setProperty(HostMapping.PROPERTY, hosts.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty(HostMapping.PROPERTY);
        NetworkManager.getInstance().clear();
        dav.close();
    }

    @ParameterizedTest
    @EnumSource(names = {"CLOUDME", "CUBBY", "GMX", "GRAUDATA", "LIVEDRIVE", "MAILBOX", "PSMAIL", "SMARTDRIVE", "STOREGATE", "YANDEX",
            "WEBDAV", "AMAZONS3"})
    void addsTheLocationAndDoesTheJobs(StorageType type) throws Exception {
        String[] address = ADDRESSES.get(type);
        ProviderPrompts user = address == null
                ? new ProviderPrompts(false, S3Server.KEY, S3Server.SECRET).choosing("s3-002")
                : address[0] == null
                ? new ProviderPrompts(false, dav.http(location(type)), ApacheDav.USER, ApacheDav.PASSWORD)
                : new ProviderPrompts(false, ApacheDav.USER, ApacheDav.PASSWORD);
        try (user) {
            Locations002.doesTheJobs(Locations002.addLocation(type), temp.resolve(type.name()));
        }
    }
}
