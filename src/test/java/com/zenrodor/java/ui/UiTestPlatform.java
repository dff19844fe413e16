package com.zenrodor.java.ui;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.Localization;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.ui.util.dialogs.LocalizedStrings;

import java.lang.reflect.Proxy;

/**
 * Test setup for ui tests: a platform that answers no to every question (not debug, so logging
 * stays off) and the real string lookup, as ServiceBinder binds it at start.
 */
public final class UiTestPlatform {

    private UiTestPlatform() {
    }

    public static void install() {
        AppInfo.provider = (PlatformProvider) Proxy.newProxyInstance(UiTestPlatform.class.getClassLoader(),
                new Class<?>[] {PlatformProvider.class},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        Localization.localizer = new LocalizedStrings();
    }
}
