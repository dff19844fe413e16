package com.zenrodor.java.ui.session.settings;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.keyholder2.LicenseType;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.mobile.MobileLocation;
import com.zenrodor.java.mobile.MobileLocationItem;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.ui.ZenrodorApp;
import com.zenrodor.java.ui.controller.overview.overviewContent.AboutController;
import com.zenrodor.java.ui.extensions.CustomDialog;
import com.zenrodor.java.ui.level.Density;
import com.zenrodor.java.ui.session.sidebar.SidebarItem;
import com.zenrodor.java.ui.util.ui.Multilanguage;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static com.zenrodor.java.ui.ProgramUnderTest.await;
import static com.zenrodor.java.ui.ProgramUnderTest.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The settings screen of the session window, driven through its own nodes and handlers on a new
 * local key-file account: the account's settings and the limits of its free licence, language,
 * density, cache size and clearing, logging, the about page, the PIN lock and the password change.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SettingsScreenTest {

    @TempDir
    static Path dir;

    static Stage session;

    @BeforeAll
    static void openAccount() throws Exception {
        session = SessionScreens.openLocalAccount(dir);
        Path folder = Files.createDirectories(dir.resolve("location"));
        Files.writeString(folder.resolve("readme.txt"), "read me");
        SessionScreens.addLocalFolder(session, folder);
    }

    private static SettingsController settings() throws Exception {
        return (SettingsController) SessionScreens.show(session, SidebarItem.Type.SETTINGS);
    }

    @Test
    @Order(1)
    void theAccountsOwnSettingsShowAndAFreeLicenceKeepsItsLimits() throws Exception {
        SettingsController screen = settings();
        assertEquals(LicenseType.LOCAL_FREE.getDisplayName(), fx(() -> screen.license.getText()));
        assertTrue(screen.filenameEncrypBox.isDisabled());
        assertFalse(screen.filenameEncrypBox.isSelected());

        // the first name, through its change dialog
        fx(() -> {
            screen.changeFirstName();
            return null;
        });
        CustomDialog nameDialog = SessionScreens.dialog(session);
        fx(() -> {
            ((TextField) nameDialog.lookup(".text-field")).setText("Ada");
            nameDialog.getOkButton().fire();
            return null;
        });
        assertEquals("Ada", ZenrodorApp.CORE().getUser().getFirstname());
        assertEquals("Ada", fx(() -> screen.firstName.getText()));

        // a licence key typed into the import dialog is refused: the account stays free
        fx(() -> {
            screen.changeLicenseLinkPressed();
            return null;
        });
        CustomDialog licenceDialog = SessionScreens.dialog(session);
        fx(() -> {
            licenceDialog.lookupAll(".button").stream().map(Button.class::cast)
                    .filter(b -> b.getText().equals(Localization.getString("LAB_ImportLicense"))).findFirst().orElseThrow().fire();
            return null;
        });
        CustomDialog keyDialog = SessionScreens.dialog(session);
        fx(() -> {
            ((TextArea) keyDialog.lookup(".text-area")).setText("PERSONAL-LICENCE-0000-1111");
            keyDialog.getOkButton().fire();
            return null;
        });
        Thread.sleep(1000);
        assertEquals(LicenseType.LOCAL_FREE, ZenrodorApp.CORE().getUser().getLicense());
        assertEquals(1, ZenrodorApp.CORE().getUser().getMaxLocations());
        assertFalse(ZenrodorApp.CORE().getSettings().getEncryptionSettings().isFilenameEncryptionEnabled());
    }

    @Test
    @Order(2)
    void aLanguageChoiceSwitchesTheBundleRebuildsTheScreenAndIsStored() throws Exception {
        SettingsController screen = settings();
        fx(() -> {
            screen.languageChoice.getSelectionModel().select(Locale.GERMANY.getDisplayLanguage());
            return null;
        });
        assertEquals(Locale.GERMANY, Multilanguage.instance().getCurrentLocale());
        // no German strings: the base bundle (English strings) stands in, not the English bundle
        assertEquals(Locale.ROOT, Multilanguage.instance().getCurrentLanguageResourceBundle().getLocale());
        assertEquals("de-DE", ZenrodorApp.APPLICATION_SETTINGS().getLanguageTag());
        assertNotSame(screen, SessionScreens.center(session));

        SettingsController rebuilt = (SettingsController) SessionScreens.center(session);
        fx(() -> {
            rebuilt.languageChoice.getSelectionModel().select(Locale.US.getDisplayLanguage());
            return null;
        });
        assertEquals(Locale.US, Multilanguage.instance().getCurrentLocale());
        assertEquals("en", Multilanguage.instance().getCurrentLanguageResourceBundle().getLocale().getLanguage());
        SettingsController english = settings();
        assertEquals(Locale.US.getDisplayLanguage(), fx(() -> english.languageChoice.getValue()));
        assertEquals("en-US", ZenrodorApp.APPLICATION_SETTINGS().getLanguageTag());
    }

    @Test
    @Order(3)
    void aDensityChoiceIsStoredAndSwapsTheDensityStyleSheet() throws Exception {
        SettingsController screen = settings();
        fx(() -> {
            screen.dpiComboBox.getSelectionModel().select(1);
            return null;
        });
        assertEquals(Density.HIGH, ZenrodorApp.APPLICATION_SETTINGS().getDensity());
        List<String> sheets = fx(() -> List.copyOf(session.getScene().getStylesheets()));
        assertTrue(sheets.get(sheets.size() - 1).endsWith("styles/highDPI.css"), sheets.toString());
        assertTrue(sheets.stream().noneMatch(sheet -> sheet.endsWith("styles/normalDPI.css")), sheets.toString());
        SettingsController rebuilt = settings();
        assertEquals(1, fx(() -> rebuilt.dpiComboBox.getSelectionModel().getSelectedIndex()));
    }

    @Test
    @Order(4)
    void theCacheSliderSetsTheLimitAndDeleteCacheEmptiesIt() throws Exception {
        SettingsController screen = settings();
        fx(() -> {
            screen.cacheSizeSlider.setValue(1000 * 1024 * 1024);
            return null;
        });
        assertEquals(1000L * 1024 * 1024, ZenrodorApp.MOBILE_LOCATIONS().getCacheSizeLimit());

        // a file opened for the user sits in the presentation cache
        MobileLocation location = ZenrodorApp.MOBILE_LOCATIONS().getAll().get(0);
        MobileLocationItem readme = location.getItemCache().getChildren(location.getRootItem()).stream()
                .filter(i -> i.getDisplayName().equals("readme.txt")).findFirst().orElseThrow();
        readme.setFileSystemPath(Files.writeString(dir.resolve("opened.txt"), "read me").toString());
        assertTrue(location.getItemCache().addPresentation(readme, false));
        assertTrue(ZenrodorApp.MOBILE_LOCATIONS().getCacheSize() > 0);

        fx(() -> {
            screen.deleteCache();
            return null;
        });
        assertEquals(0, ZenrodorApp.MOBILE_LOCATIONS().getCacheSize());
        assertTrue(fx(() -> screen.currentCacheSizeLabel.getText()).endsWith(" 0 Bytes"));
    }

    @Test
    @Order(5)
    void loggingWritesTheLogFileAndTurningItOffDeletesIt() throws Exception {
        SettingsController screen = settings();
        Path log = Path.of(AppInfo.getLogFilePath());
        fx(() -> {
            screen.loggingBox.setSelected(true);
            screen.loggingSettings();
            return null;
        });
        assertTrue(Logger.isEnabled());
        await(() -> Files.exists(log) && read(log).contains("appVersionName"));

        fx(() -> {
            screen.loggingBox.setSelected(false);
            screen.loggingSettings();
            return null;
        });
        assertFalse(Logger.isEnabled());
        assertFalse(Files.exists(log));
    }

    @Test
    @Order(6)
    void aboutOpensTheAboutPage() throws Exception {
        SettingsController screen = settings();
        fx(() -> {
            screen.aboutLinkPressed();
            return null;
        });
        Node about = SessionScreens.center(session);
        assertTrue(about instanceof AboutController);
        assertEquals(Localization.getString("license_apache"), fx(() -> ((Label) ((TitledPane) about.lookup("#jacksonPane")).getContent().lookup("#jacksonLabel")).getText()));
    }

    @Test
    @Order(7)
    void thePinLockIsSetThroughItsDialogOnlyWhenBothEntriesMatch() throws Exception {
        SettingsController screen = settings();
        assertFalse(pinWith(screen, "1357", "1358"));
        assertTrue(pinWith(screen, "1357", "1357"));
        assertEquals("1357", ZenrodorApp.CORE().getSettings().getLockSettings().getPasscode());
        assertTrue(fx(() -> screen.pinBox.isSelected()));
    }

    @Test
    @Order(8)
    void aWrongOldPasswordIsRefusedAndTheRightOneChangesThePassword() throws Exception {
        CustomDialog refused = changePassword("Wrong horse 7 battery");
        assertTrue(texts(refused).contains(Localization.getString("MSG_WrongPassword")));
        assertFalse(texts(session.getScene().getRoot()).contains(Localization.getString("MSG_ChangePasswordSuccess")));
        assertTrue(ZenrodorApp.CORE().getUser().tryUnlockWithPassphrase("Correct horse 7 battery", new CancelToken()));
        fx(() -> {
            refused.hide();
            return null;
        });

        CustomDialog accepted = changePassword("Correct horse 7 battery");
        assertFalse(texts(accepted).contains(Localization.getString("MSG_WrongPassword")));
        assertTrue(texts(session.getScene().getRoot()).contains(Localization.getString("MSG_ChangePasswordSuccess")));
        assertTrue(ZenrodorApp.CORE().getUser().tryUnlockWithPassphrase("Staple horse 8 battery", new CancelToken()));
    }

    /** types the old password and "Staple horse 8 battery" twice in the change-password dialog and confirms */
    private static CustomDialog changePassword(String old) throws Exception {
        SettingsController screen = settings();
        fx(() -> {
            screen.changePassword();
            return null;
        });
        CustomDialog dialog = SessionScreens.dialog(session);
        fx(() -> {
            List<PasswordField> fields = dialog.lookupAll(".password-field").stream().map(PasswordField.class::cast).collect(Collectors.toList());
            fields.get(0).setText(old);
            fields.get(1).setText("Staple horse 8 battery");
            fields.get(2).setText("Staple horse 8 battery");
            dialog.getOkButton().fire();
            return null;
        });
        return dialog;
    }

    private static List<String> texts(Parent root) throws Exception {
        return fx(() -> root.lookupAll("Text").stream().map(n -> ((Text) n).getText()).collect(Collectors.toList()));
    }

    /** ticks the PIN box, types the PIN twice in its dialog and confirms; answers whether the PIN lock is on */
    private static boolean pinWith(SettingsController screen, String pin, String confirmation) throws Exception {
        fx(() -> {
            screen.pinBox.setSelected(true);
            screen.onPinProtectionClicked();
            return null;
        });
        CustomDialog dialog = SessionScreens.dialog(session);
        fx(() -> {
            List<PasswordField> fields = dialog.lookupAll(".password-field").stream().map(PasswordField.class::cast).collect(Collectors.toList());
            fields.get(0).setText(pin);
            fields.get(1).setText(confirmation);
            dialog.getOkButton().fire();
            return null;
        });
        return ZenrodorApp.CORE().getSettings().getLockSettings().isPinProtectionEnabled();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (Exception e) {
            return "";
        }
    }
}
