/*
 * Settings task run by SessionStateHolder.initSession when stored or given credentials carry a
 * failure of their own: it drops the session part of the settings (the stored passphrase key and
 * the key-server session state), so the credentials are asked for again.
 */
package com.zenrodor.java.protection;

import com.zenrodor.java.settings.ZenrodorSettings;

final class FailureRunnable implements Runnable {
    private final ZenrodorSettings settings;

    private FailureRunnable(ZenrodorSettings settings) {
        this.settings = settings;
    }

    public final void run() {
        this.settings.resetSessionSettings();
    }

    public static Runnable of(ZenrodorSettings settings) {
        return new FailureRunnable(settings);
    }
}
