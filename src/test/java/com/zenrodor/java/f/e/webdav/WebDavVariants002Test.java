package com.zenrodor.java.f.e.webdav;

import com.zenrodor.java.cloud.CloudItem;
import com.zenrodor.java.cloud.webdav.ApacheDav;
import com.zenrodor.java.cloud.webdav.EncryptedFiles;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.f.e.n.cloudme.CloudMeStorage;
import com.zenrodor.java.f.e.n.cubby.CubbyStorage;
import com.zenrodor.java.f.e.n.gmx.GmxStorage;
import com.zenrodor.java.f.e.n.graudata.GraudataStorage;
import com.zenrodor.java.f.e.n.livedrive.LivedriveStorage;
import com.zenrodor.java.f.e.n.mailbox.MailboxAuthenticator;
import com.zenrodor.java.f.e.n.psmail.PSMailAuthenticator;
import com.zenrodor.java.f.e.n.smartdrive.SmartdriveAuthenticator;
import com.zenrodor.java.f.e.n.storegate.StoregateAuthenticator;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.network.NetworkManager;
import com.zenrodor.java.network.exception.NetworkException;
import com.zenrodor.java.storage.exception.InvalidInputException;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.yandex.YandexStorage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Part 002's WebDAV variants through their own account classes against apache2 mod_dav
 * (stubs/webdav): the fixed addresses go through the host setting, each variant to a folder of
 * its own under /dav (Basic) or /dav-digest (Digest, CloudMe), where the path of its address
 * (a user folder, a servlet path) is created first; GrauData takes the address the user types.
 * Yandex Disk is one of them in this part. A wrong password is refused first. The operator's
 * names: createFolder = new folder, uploadFile = upload (a file that 002's service encrypted),
 * download, renameFile = rename, copyFile = copy, moveFile = move, deleteFile = delete,
 * listChildren = list.
 */
class WebDavVariants002Test {

    /** a variant: its account, its fixed host (null: the user types the address), the path of its address, Digest or Basic */
    record Variant(String name, Supplier<WebDavAccount> account, String host, String path, boolean digest) {
        @Override
        public String toString() {
            return name;
        }
    }

    private static ApacheDav dav;

    @TempDir
    static Path local;

    static Stream<Variant> variants() {
        String user = ApacheDav.USER;
        return Stream.of(
                new Variant("cloudme", CloudMeStorage::new, "webdav.cloudme.com", "/" + user, true),
                new Variant("cubby", CubbyStorage::new, "webdav.cubby.com", "", false),
                new Variant("gmx", GmxStorage::new, "webdav.mc.gmx.net", "", false),
                new Variant("graudata", GraudataStorage::new, null, "", false),
                new Variant("livedrive", LivedriveStorage::new, "webdav.livedrive.com", "", false),
                new Variant("mailbox", MailboxAuthenticator::new, "dav.mailbox.org", "/servlet/webdav.infostore", false),
                new Variant("psmail", PSMailAuthenticator::new, "mirror.psmail.net", "/cabinet/" + user, false),
                new Variant("smartdrive", SmartdriveAuthenticator::new, "webdav.smartdrive.web.de", "", false),
                new Variant("storegate", StoregateAuthenticator::new, "webdav1.storegate.com", "/" + user, false),
                new Variant("yandex", YandexStorage::new, "webdav.yandex.com", "", false));
    }

    private static String location(Variant variant) {
        return (variant.digest() ? "/dav-digest/" : "/dav/") + variant.name();
    }

    @BeforeAll
    static void start() throws Exception {
        dav = ApacheDav.start();
        PlatformProvider platform = TestPlatform.of(Map.of("isDebug", args -> false, "getTempDirectory", args -> local.toString()));
        AppInfo.provider = platform;
        Platform2.environment = platform;
        HttpClient client = HttpClient.newHttpClient();
        String basic = "Basic " + Base64.getEncoder().encodeToString((ApacheDav.USER + ":" + ApacheDav.PASSWORD).getBytes(StandardCharsets.UTF_8));
        for (Variant variant : variants().toList()) {
            String folder = "/dav/" + variant.name();
            for (String segment : variant.path().split("/")) {
                folder += segment.isEmpty() ? "" : "/" + segment;
                client.send(HttpRequest.newBuilder(URI.create(dav.http(folder + "/"))).method("MKCOL", HttpRequest.BodyPublishers.noBody())
                        .header("Authorization", basic).build(), HttpResponse.BodyHandlers.discarding());
            }
        }
        System.setProperty(HostMapping.PROPERTY, variants().filter(variant -> variant.host() != null)
                .map(variant -> variant.host() + "=" + dav.http(location(variant))).collect(Collectors.joining(",")));
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty(HostMapping.PROPERTY);
        NetworkManager.getInstance().clear();
        dav.close();
    }

    private static Object signIn(Variant variant, WebDavAccount account, String password) throws Exception {
        String[] typed = variant.host() == null
                ? new String[]{dav.http(location(variant)), ApacheDav.USER, password}
                : new String[]{ApacheDav.USER, password};
        try (ProviderPrompts user = new ProviderPrompts(false, typed)) {
            account.setListener(user);
            account.initialize(new CancellationToken());
            return user.outcome();
        }
    }

    private static String idOf(AbstractWebDavStorageOperator operator, String folder, String name) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream()
                .filter(item -> item.getName().equals(name)).findFirst().orElseThrow().getId();
    }

    private static List<String> names(AbstractWebDavStorageOperator operator, String folder) throws Exception {
        return operator.listChildren(folder, new CancellationToken()).stream()
                .map(item -> item.getName() + (item.isDirectory() ? "/" : "")).sorted().toList();
    }

    @ParameterizedTest
    @MethodSource("variants")
    void signsInAndDoesTheJobsOfALocation(Variant variant) throws Exception {
        // Digest answers it with a 401 the account reports as wrong input; Basic's 401 ends in the client's network error
        Class<? extends Exception> refusal = variant.digest() ? InvalidInputException.class : NetworkException.class;
        assertInstanceOf(refusal, signIn(variant, variant.account().get(), "wrong"));
        WebDavAccount account = variant.account().get();
        assertEquals("success", signIn(variant, account, ApacheDav.PASSWORD));
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getProvider();
        if (!variant.digest()) {
            // a wrong password given to the signed-in account is refused and the working one kept
            assertInstanceOf(refusal, signIn(variant, account, "wrong"));
        }
        CancellationToken token = new CancellationToken();
        byte[] plain = variant.name().repeat(1000).getBytes(StandardCharsets.UTF_8);
        Path source = EncryptedFiles.encrypt002(local.resolve(variant.name()), "v.txt", plain);

        assertEquals(List.of(), operator.listChildren("/", token));
        operator.createFolder("/", "docs", token);
        String docs = idOf(operator, "/", "docs");
        operator.uploadFile("v.txt.bc", docs, source.toString(), null, token);
        List<CloudItem> items = operator.listChildren(docs, token);
        assertEquals(List.of("v.txt.bc"), items.stream().map(CloudItem::getName).toList());
        assertArrayEquals(plain, EncryptedFiles.decrypt002(operator.download(items.get(0), null, token)));
        // a file without an extension lists as a file
        operator.uploadFile(null, docs, Files.writeString(Files.createDirectories(local.resolve(variant.name() + "-plain")).resolve("README"), "r").toString(), null, token);
        assertEquals(List.of("README", "v.txt.bc"), names(operator, docs));
        operator.deleteFile(idOf(operator, docs, "README"), token);

        operator.renameFile(items.get(0).getId(), "w.bc", token);
        operator.createFolder(docs, "sub", token);
        String sub = idOf(operator, docs, "sub");
        operator.copyFile(null, sub, idOf(operator, docs, "w.bc"), token);
        operator.moveFile(null, "/", idOf(operator, docs, "w.bc"), token);
        assertEquals(List.of("docs/", "w.bc"), names(operator, "/"));
        assertEquals(List.of("sub/"), names(operator, docs));
        assertEquals(List.of("w.bc"), names(operator, sub));

        operator.deleteFile(idOf(operator, "/", "w.bc"), token);
        operator.deleteFile(docs, token);
        assertEquals(List.of(), names(operator, "/"));
    }
}
