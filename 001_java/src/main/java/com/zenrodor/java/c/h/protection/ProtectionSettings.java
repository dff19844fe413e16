/*
 * Takes a one-time snapshot of an account's protection state from LockSettings: the last method,
 * the offered methods, the attempt limit and the failure count. Later changes on the settings are
 * not seen here.
 */
package com.zenrodor.java.c.h.protection;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.protection.AuthMethod;
import com.zenrodor.java.settings.LockSettings;

import java.util.EnumSet;

public class ProtectionSettings {

    private AuthMethod lastProtectionMethod;
    private EnumSet<AuthMethod> methods;
    private int maxAttempts;
    private int failedAttempts;

    private boolean isValidating;

    public ProtectionSettings(LockSettings lockSettings, boolean isValidating) {
        // The fields are read once here. Building the object can itself change the settings,
        // because collectMethods may turn fingerprint protection off.
        this.lastProtectionMethod = lockSettings.getLastProtectionMethod();
        this.methods = collectMethods(lockSettings);
        this.maxAttempts = lockSettings.getMaxAttempts();
        this.failedAttempts = lockSettings.getFailedAttempts();
        this.isValidating = isValidating;
    }

    public AuthMethod getLastProtectionMethod() {
        return lastProtectionMethod;
    }

    public EnumSet<AuthMethod> getMethods() {
        return methods;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    /**
     * Locked out once failures reach the limit. For example, max 3 and failed 3 gives true. A
     * limit of 0 always locks out.
     */
    public boolean isLockedOut() {
        return failedAttempts >= maxAttempts;
    }

    public boolean isValidating() {
        return isValidating;
    }

    private static EnumSet<AuthMethod> collectMethods(LockSettings lockSettings) {
        // Fingerprint protection is switched off on the settings themselves, a lasting side effect,
        // whenever AppInfo is not initialized.
        if (!AppInfo.isInitialized()) {
            lockSettings.setFingerprintProtectionEnabled(false);
        }

        var setup = EnumSet.noneOf(AuthMethod.class);

        // The passphrase is checked before the lockout test so that it stays available after
        // lockout. If it is disabled, the locked-out set is empty.
        if (lockSettings.isPassphraseProtectionEnabled()) {
            setup.add(AuthMethod.Passphrase);
        }

        // Once the attempt limit is reached, only the passphrase is offered.
        if (lockSettings.getFailedAttempts() >= lockSettings.getMaxAttempts()) {
            return setup;
        }

        if (lockSettings.isPasscodeProtectionEnabled()) {
            setup.add(AuthMethod.Passcode);
        }

        if (lockSettings.isFingerprintProtectionEnabled()) {
            setup.add(AuthMethod.Fingerprint);
        }

        return setup;
    }

}
