package com.zenrodor.java.keyserver;

import com.zenrodor.java.c.e.errors.AccessDeniedException;
import com.zenrodor.java.c.e.errors.BadRequestException;
import com.zenrodor.java.c.e.errors.QuotaExceededException;
import com.zenrodor.java.c.e.keyserver.User;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.support.Environment;
import com.zenrodor.java.support.Platform2;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The local key file (002 key server without a server): one account per file, free without a licence. */
class LocalKeyServerTest {

    @TempDir
    Path dir;

    private final CancellationToken token = new CancellationToken();

    @BeforeAll
    static void platform() {
        AppInfo.provider = TestPlatform.release();
        // the file access the platform layer gives the key server
        Platform2.environment = (Environment) Proxy.newProxyInstance(Environment.class.getClassLoader(), new Class<?>[]{Environment.class},
                (proxy, method, args) -> method.getName().equals("openInputStream") ? new FileInputStream((String) args[0]) : new FileOutputStream((String) args[0]));
    }

    private static User account(String email, String password) {
        Map<String, Object> fields = new HashMap<>();
        fields.put("username", email);
        fields.put("password", password);
        fields.put("salt", "c2FsdHNhbHRzYWx0");
        fields.put("kdfIterations", 1000);
        return new User(fields);
    }

    @Test
    void anAccountWrittenToTheKeyFileIsReadBackWithItsPasswordRecordAndFreeLimits() throws Exception {
        String path = dir.resolve(LocalKeyServer.KEY_FILE_NAME + LocalKeyServer.KEY_FILE_EXTENSION).toString();
        LocalKeyServer created = new LocalKeyServer(path);
        created.create();
        created.load();
        User user = created.updateProfile(account("me@example.org", "secret pass"), token);
        assertNotEquals("secret pass", user.getPassword());
        assertThrows(AccessDeniedException.class, () -> created.updateProfile(account("other@example.org", "x"), token));

        LocalKeyServer opened = new LocalKeyServer(path);
        opened.load();
        opened.initialize("me@example.org", "", null, null, token);
        User read = opened.fetchAccount(token);
        assertEquals(user.getId(), read.getId());
        assertEquals(user.getPassword(), read.getPassword());
        assertEquals("LOCAL_FREE", read.getAccountType());
        assertTrue(read.getPolicies().stream().anyMatch(p -> p.getKey().equals("FILENAME_ENCRYPTION_FORBIDDEN")));

        opened.initialize("nobody@example.org", "", null, null, token);
        assertThrows(QuotaExceededException.class, () -> opened.fetchAccount(token));
    }

    @Test
    void aLicenceThatDoesNotVerifyIsRefusedAndTheAccountStaysFree() throws Exception {
        String path = dir.resolve("licence.bckey").toString();
        LocalKeyServer server = new LocalKeyServer(path);
        server.create();
        server.load();
        server.updateProfile(account("me@example.org", "secret pass"), token);
        server.initialize("me@example.org", "", null, null, token);

        assertThrows(BadRequestException.class, () -> server.submit("-----BEGIN SAMPLEVAULT LICENSE KEY-----\neyJhcnRpZmFjdCI6ImxpY2Vuc2UifQ==\n-----END SAMPLEVAULT LICENSE KEY-----", token));
        assertEquals("LOCAL_FREE", server.fetchAccount(token).getAccountType());
    }
}
