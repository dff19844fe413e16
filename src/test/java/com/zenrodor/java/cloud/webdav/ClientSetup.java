package com.zenrodor.java.cloud.webdav;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.DatabaseProvider;
import com.zenrodor.java.core.TestPlatform;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.ui.util.local.LocalPathFactory;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

/**
 * What part 001's providers need before their tests sign in, as ServiceBinder sets it up: local
 * files, a release platform whose cache folder (where downloads land) is the given one, and a temporary settings database (the
 * client reads its proxy settings there), values stored as given.
 */
public final class ClientSetup {
    private ClientSetup() {
    }

    public static void install(Path cacheDirectory) throws Exception {
        LocalFile.fileFactory = new LocalPathFactory();
        AppInfo.provider = TestPlatform.of(Map.of("isDebug", args -> false, "getTempDirectory", args -> cacheDirectory.toString()));
        if (DatabaseManager.manager != null) {
            return;
        }
        File file = File.createTempFile("provider-test", ".db");
        file.deleteOnExit();
        ConnectionSource source = new JdbcConnectionSource("jdbc:sqlite:" + file.getPath());
        Codec plain = new Codec() {
            public String encode(String data) { return data; }
            public String decode(String data) { return data; }
        };
        DatabaseManager.manager = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() { return source; }
            public Codec getCodec() { return plain; }
        };
    }
}
