package com.zenrodor.java.cloud.webdav;

import com.zenrodor.java.api.StorageItem;
import com.zenrodor.java.api.errors.InvalidInputException;
import com.zenrodor.java.authenticator.Authenticator;
import com.zenrodor.java.cloud.providers.webdav.gmx.GmxStorage;
import com.zenrodor.java.cloud.providers.webdav.graudata.GrauDataStorage;
import com.zenrodor.java.cloud.providers.webdav.livedrive.LivedriveStorage;
import com.zenrodor.java.cloud.providers.webdav.mailbox.MailboxAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.nutstore.NutstoreAuthenticator;
import com.zenrodor.java.cloud.providers.webdav.psmail.PsmailAuthenticator;
import com.zenrodor.java.f.e.p.smartdrive.SmartdriveAccount;
import com.zenrodor.java.f.e.p.storegate.StoregateAccount;
import com.zenrodor.java.network.HostMapping;
import com.zenrodor.java.storage.cloud.webdav.cloudme.CloudMeStorage;
import com.zenrodor.java.storage.cloud.webdav.cubby.CubbyStorage;
import com.zenrodor.java.task.CancelToken;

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
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

/*
 * Part 001's WebDAV variants through their own account classes against apache2 mod_dav
 * (stubs/webdav): the fixed addresses go through the host setting, each variant to a folder of
 * its own under /dav (Basic) or /dav-digest (Digest, CloudMe), where the path of its address
 * (a user folder, a servlet path) is created first; GrauData takes the address the user types.
 * A wrong password is refused first. The operator's jobs: createFolder, updateFile (upload into
 * the folder given second, of a file that 001's service encrypted), downloadFile, renameFile,
 * copyFile, moveFile, deleteFile / deleteFolder, listFiles = list.
 */
class WebDavVariantsTest {

    /**
     * a variant: its account, its fixed host (null: the user types the address), the path of its
     * address, Digest or Basic, the exception a wrong password ends in
     */
    record Variant(String name, Supplier<Authenticator> account, String host, String path, boolean digest, Class<? extends Exception> refusal) {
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
        Class<? extends Exception> refused = InvalidInputException.class;
        // the Smartdrive and Storegate accounts report it with the exception of that name in part 002
        Class<? extends Exception> refused002 = com.zenrodor.java.storage.exception.InvalidInputException.class;
        return Stream.of(
                new Variant("cloudme", CloudMeStorage::new, "webdav.cloudme.com", "/" + user, true, refused),
                new Variant("cubby", CubbyStorage::new, "webdav.cubby.com", "", false, refused),
                new Variant("gmx", GmxStorage::new, "webdav.mc.gmx.net", "", false, refused),
                new Variant("graudata", GrauDataStorage::new, null, "", false, refused),
                new Variant("livedrive", LivedriveStorage::new, "webdav.livedrive.com", "", false, refused),
                new Variant("mailbox", MailboxAuthenticator::new, "dav.mailbox.org", "/servlet/webdav.infostore", false, refused),
                new Variant("nutstore", NutstoreAuthenticator::new, "dav.jianguoyun.com", "/dav", false, refused),
                new Variant("psmail", PsmailAuthenticator::new, "mirror.psmail.net", "/cabinet/" + user, false, refused),
                new Variant("smartdrive", SmartdriveAccount::new, "webdav.smartdrive.web.de", "", false, refused002),
                new Variant("storegate", StoregateAccount::new, "webdav1.storegate.com", "/" + user, false, refused002));
    }

    private static String location(Variant variant) {
        return (variant.digest() ? "/dav-digest/" : "/dav/") + variant.name();
    }

    @BeforeAll
    static void start() throws Exception {
        dav = ApacheDav.start();
        ClientSetup.install(local);
        HttpClient client = HttpClient.newHttpClient();
        String basic = "Basic " + Base64.getEncoder().encodeToString((ApacheDav.USER + ":" + ApacheDav.PASSWORD).getBytes(StandardCharsets.UTF_8));
        for (Variant variant : variants().toList()) {
            String folder = "/dav/" + variant.name();
            for (String segment : (variant.path()).split("/")) {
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
        dav.close();
    }

    private static Object signIn(Variant variant, Authenticator account, String password) throws Exception {
        String[] typed = variant.host() == null
                ? new String[]{dav.http(location(variant)), ApacheDav.USER, password}
                : new String[]{ApacheDav.USER, password};
        try (UserPrompts user = new UserPrompts(false, typed)) {
            account.setAuthCompletionListener(user);
            account.login(new CancelToken());
            return user.outcome();
        }
    }

    private static String idOf(AbstractWebDavStorageOperator operator, String folder, String name) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .filter(item -> item.getName().equals(name)).findFirst().orElseThrow().getId();
    }

    private static List<String> names(AbstractWebDavStorageOperator operator, String folder) {
        return operator.listFiles(folder, new CancelToken()).blockingSingle().stream()
                .map(item -> item.getName() + (item.isDirectory() ? "/" : "")).sorted().toList();
    }

    @ParameterizedTest
    @MethodSource("variants")
    void signsInAndDoesTheJobsOfALocation(Variant variant) throws Exception {
        assertInstanceOf(variant.refusal(), signIn(variant, variant.account().get(), "wrong"));
        Authenticator account = variant.account().get();
        assertEquals("success", signIn(variant, account, ApacheDav.PASSWORD));
        // a wrong password typed later is refused and leaves the working settings in place
        // (with Digest the client answers the server's challenge from the session it signed in with)
        if (!variant.digest()) {
            assertInstanceOf(variant.refusal(), signIn(variant, account, "wrong"));
        }
        AbstractWebDavStorageOperator operator = (AbstractWebDavStorageOperator) account.getCloudService();
        CancelToken token = new CancelToken();
        byte[] plain = variant.name().repeat(1000).getBytes(StandardCharsets.UTF_8);
        Path source = EncryptedFiles.encrypt001(local.resolve(variant.name()), "v.txt", plain);

        assertEquals(List.of(), operator.listFiles("/", token).blockingSingle());
        operator.createFolder("/", "docs", token);
        String docs = idOf(operator, "/", "docs");
        operator.updateFile(docs, docs, source.toString(), null, token);
        List<StorageItem> items = operator.listFiles(docs, token).blockingSingle();
        assertEquals(List.of("v.txt.bc"), items.stream().map(StorageItem::getName).toList());
        assertArrayEquals(plain, EncryptedFiles.decrypt001(operator.downloadFile(items.get(0), null, token)));

        operator.renameFile(items.get(0).getId(), "w.bc", token);
        operator.createFolder(docs, "sub", token);
        String sub = idOf(operator, docs, "sub");
        operator.copyFile(docs, sub, idOf(operator, docs, "w.bc"), token);
        operator.moveFile(docs, "/", idOf(operator, docs, "w.bc"), token);
        assertEquals(List.of("docs/", "w.bc"), names(operator, "/"));
        assertEquals(List.of("sub/"), names(operator, docs));
        assertEquals(List.of("w.bc"), names(operator, sub));

        operator.deleteFile(idOf(operator, "/", "w.bc"), token);
        operator.deleteFolder(docs, token);
        assertEquals(List.of(), names(operator, "/"));
    }
}
