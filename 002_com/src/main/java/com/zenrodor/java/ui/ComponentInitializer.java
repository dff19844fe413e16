/*
 * Wires desktop implementations into static hooks of the core libraries: cache, service locator,
 * device bridge, platform helper, file helper, string resources and database. apply must run
 * before any code reads those hooks.
 */
package com.zenrodor.java.ui;

import com.zenrodor.java.cloud.ServiceLocator;
import com.zenrodor.java.support.DatabaseLocator;
import com.zenrodor.java.support.FileHelper;
import com.zenrodor.java.support.Platform2;
import com.zenrodor.java.support.StringUtils;
import com.zenrodor.java.c.e.cache.CacheAccessor;
import com.zenrodor.java.device.bridge.DeviceBridge;
import com.zenrodor.java.ui.util.platform.CacheProviderImpl;
import com.zenrodor.java.ui.util.platform.DatabaseProviderImpl;
import com.zenrodor.java.ui.util.platform.DeviceBridgeImpl;
import com.zenrodor.java.ui.util.platform.FileSizeFormatter;
import com.zenrodor.java.ui.util.dialogs.PlatformHelperImpl;
import com.zenrodor.java.ui.util.platform.ProviderConfig;
import com.zenrodor.java.ui.util.platform.StringResources;

public class ComponentInitializer {

    /**
     * Each call installs fresh instances, replacing whatever the static fields held before.
     */
    public static void apply() {
        CacheAccessor.provider = new CacheProviderImpl();
        ServiceLocator.instance = new ProviderConfig();
        DeviceBridge.implementation = new DeviceBridgeImpl();
        Platform2.environment = new PlatformHelperImpl();
        FileHelper.resolver = new FileSizeFormatter();
        StringUtils.resources = new StringResources();
        DatabaseLocator.provider = new DatabaseProviderImpl();
    }
}
