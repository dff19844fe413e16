/*
 * The referral rule of the application settings as 001's session window asks it with its signed-in
 * user (Sidebar: isReferralEnabled, SessionContainer: isReferralShown, both with a keyholder2.User):
 * the referral is offered to free accounts until the user turned the dialog off.
 */
package com.zenrodor.java.ui.settings;

import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.support.ConnectionSource;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.support.Crypto;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.support.DatabaseProvider;
import com.zenrodor.java.ui.app.storage.ApplicationSettingsStore;
import com.zenrodor.java.ui.level.Density;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.lang.reflect.Proxy;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ApplicationSettingsTest {

    @TempDir
    Path dir;

    private static User user(LicenseType type) {
        return (User) Proxy.newProxyInstance(User.class.getClassLoader(), new Class<?>[]{User.class}, (proxy, method, args) -> {
            if (!method.getName().equals("getAccountType")) {
                throw new IllegalStateException("not answered in test: " + method.getName());
            }
            return type;
        });
    }

    @Test
    void referralIsOfferedToFreeAccountsUntilTurnedOff() throws Exception {
        ConnectionSource source = new JdbcConnectionSource("jdbc:sqlite:" + dir.resolve("settings.db"));
        DatabaseLocator.provider = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() { return source; }
            public Crypto getCrypto() { return new Crypto() {
                public String encrypt(String value) { return value; }
                public String decrypt(String value) { return value; }
            }; }
        };
        ApplicationSettings settings = new ApplicationSettings(new ApplicationSettingsStore());

        assertTrue(settings.isReferralEnabled(user(LicenseType.FREE)));
        assertTrue(settings.isReferralShown(user(LicenseType.FREE)));
        assertFalse(settings.isReferralEnabled(user(LicenseType.PERSONAL)));
        assertFalse(settings.isReferralShown(user(LicenseType.BUSINESS)));

        settings.setShowReferralDialog(false);
        assertFalse(settings.isReferralEnabled(user(LicenseType.FREE)));
        source.close();
    }

    @Test
    void resetDensityIsNotWrittenBackByTheNextChange() throws Exception {
        ConnectionSource source = new JdbcConnectionSource("jdbc:sqlite:" + dir.resolve("settings.db"));
        String[] written = new String[1];
        DatabaseLocator.provider = new DatabaseProvider() {
            public ConnectionSource getConnectionSource() { return source; }
            public Crypto getCrypto() { return new Crypto() {
                public String encrypt(String value) { written[0] = value; return value; }
                public String decrypt(String value) { return value; }
            }; }
        };
        ApplicationSettings settings = new ApplicationSettings(new ApplicationSettingsStore());
        settings.setDensity(Density.HIGH);
        settings.setPdfFilesAreActive(true);

        settings.reset();
        settings.setPdfFilesAreActive(true);
        assertTrue(written[0].contains("\"density\":null"));
        source.close();
    }
}
