/*
 * Installs the UI layer's implementations into static fields of core, API, crypto, file and server
 * classes, so that code in those layers reaches platform behaviour without depending on this
 * package. Each assignment stands alone and replaces whatever the field held before. apply() must
 * run before any of those classes reads its field, so it belongs early in startup.
 */
package com.zenrodor.java.ui;

import com.zenrodor.java.api.ServiceFacade;
import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.DatabaseManager;
import com.zenrodor.java.core.FileUtils;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.core.MimeTypes;
import com.zenrodor.java.file.LocalFile;
import com.zenrodor.java.crypto.security.SecurityProviders;
import com.zenrodor.java.server.CacheAccess;
import com.zenrodor.java.ui.util.dialogs.BouncyCastleSetup;
import com.zenrodor.java.ui.util.dialogs.ClientCredentialsProvider;
import com.zenrodor.java.ui.util.dialogs.CloudProviderCredentials;
import com.zenrodor.java.ui.util.dialogs.FileOperations;
import com.zenrodor.java.ui.util.dialogs.LocalizedStrings;
import com.zenrodor.java.ui.util.dialogs.NameResolver;
import com.zenrodor.java.ui.util.dialogs.PlatformHelperImpl;
import com.zenrodor.java.ui.util.dialogs.SqliteConnectionProvider;
import com.zenrodor.java.ui.util.local.LocalPathFactory;

/**
 * Registers the UI layer's platform implementations with the shared services.
 */
public class ServiceBinder {

    /**
     * Replaces all nine bindings with fresh instances on each call; calling it twice leaves only
     * the second set of objects reachable through these fields.
     */
    public static void apply() {
        CacheAccess.cacheProvider = new ClientCredentialsProvider();
        ServiceFacade.service = new CloudProviderCredentials();
        SecurityProviders.bouncyCastleProvider = new BouncyCastleSetup();
        AppInfo.provider = new PlatformHelperImpl();
        FileUtils.fileCopier = new FileOperations();
        MimeTypes.mimeTypeResolver = new NameResolver();
        Localization.localizer = new LocalizedStrings();
        DatabaseManager.manager = new SqliteConnectionProvider();
        LocalFile.fileFactory = new LocalPathFactory();
    }
}
