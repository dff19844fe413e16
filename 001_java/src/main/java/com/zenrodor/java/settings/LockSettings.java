/*
 * Stores the local unlock configuration written to and read from JSON: passphrase with its salt
 * and KDF iteration count, a passcode, which unlock methods are enabled, timing values and attempt
 * counters. The protection flags depend on one another. Turning passphrase protection off through
 * its setter also turns off passcode and fingerprint, and turning either of those on forces
 * passphrase protection on. Setters notify the registered SettingsStore after each change; the
 * clear and reset methods notify only when asked, and copyFrom never does.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.protection.AuthMethod;
import com.zenrodor.java.protection.SyncInterval;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class LockSettings {
    
    @JsonProperty("passphrase")
    private String passphrase;

    @JsonProperty("passphraseSalt")
    private String passphraseSalt;

    /**
     * Set to 5000 by clearPassphrase and reset, but left at 0 by the no-arg constructor.
     */
    @JsonProperty("passphraseKdfIterations")
    private int passphraseKdfIterations;

    @JsonProperty("passphraseProtectionEnabled")
    private boolean passphraseProtectionEnabled;

    @JsonProperty("passcode")
    private String passcode;

    @JsonProperty("passcodeProtectionEnabled")
    private boolean passcodeProtectionEnabled;

    @JsonProperty("fingerprintProtectionEnabled")
    private boolean fingerprintProtectionEnabled;

    @JsonProperty("protectionTime")
    private long protectionTime;

    @JsonProperty("protectionDelay")
    private SyncInterval protectionDelay;

    @JsonProperty("lastProtectionMethod")
    private AuthMethod lastProtectionMethod;

    @JsonProperty("maxAttempts")
    private int maxAttempts;

    /**
     * Counter kept alongside maxAttempts; within this class only resetPassphraseAndAttempts, reset
     * and its setter put it back to 0.
     */
    @JsonProperty("failedAttempts")
    private int failedAttempts;

    @JsonIgnore
    private SettingsStore settingsChangedListener;

    /**
     * Set when the key server's policy forbids remembering the password.
     */
    @JsonProperty("passwordRememberForbidden")
    private boolean passwordRememberForbidden;
  
    /**
     * Defaults for a new account are a TwoSeconds delay, passphrase as the last method and five
     * attempts; all other fields keep Java defaults such as null, 0 and false.
     */
    public LockSettings() {
        protectionDelay = SyncInterval.TwoSeconds;
        lastProtectionMethod = AuthMethod.Passphrase;
        maxAttempts = 5;
    }

    /**
     * Jackson builds restored instances here, so a property missing from the JSON comes in as
     * null, 0 or false rather than the no-arg defaults. For example, an absent maxAttempts gives
     * 0, not 5.
     */
    @JsonCreator
    private LockSettings(@JsonProperty("passcode") String passcode,
                           @JsonProperty("passcodeProtectionEnabled") boolean passcodeProtectionEnabled,
                           @JsonProperty("passphrase") String passphrase,
                           @JsonProperty("passphraseSalt") String passphraseSalt,
                           @JsonProperty("passphraseKdfIterations") int passphraseKdfIterations,
                           @JsonProperty("passphraseProtectionEnabled") boolean passphraseProtectionEnabled,
                           @JsonProperty("fingerprintProtectionEnabled") boolean fingerprintProtectionEnabled,
                           @JsonProperty("protectionTime") long protectionTime,
                           @JsonProperty("protectionDelay") SyncInterval protectionDelay,
                           @JsonProperty("lastProtectionMethod") AuthMethod lastProtectionMethod,
                           @JsonProperty("maxAttempts") int maxAttempts,
                           @JsonProperty("failedAttempts") int failedAttempts) {
        this.passcode = passcode;
        this.passcodeProtectionEnabled = passcodeProtectionEnabled;
        this.passphrase = passphrase;
        this.passphraseSalt = passphraseSalt;
        this.passphraseKdfIterations = passphraseKdfIterations;
        this.passphraseProtectionEnabled = passphraseProtectionEnabled;
        this.fingerprintProtectionEnabled = fingerprintProtectionEnabled;
        this.protectionTime = protectionTime;
        this.protectionDelay = protectionDelay;
        this.lastProtectionMethod = lastProtectionMethod;
        this.maxAttempts = maxAttempts;
        this.failedAttempts = failedAttempts;
    }

    /**
     * Copies every persisted field but not the listener, and does not notify it.
     */
    public void copyFrom(LockSettings other) {
        passcode = other.passcode;
        passcodeProtectionEnabled = other.passcodeProtectionEnabled;
        passphrase = other.passphrase;
        passphraseSalt = other.passphraseSalt;
        passphraseKdfIterations = other.passphraseKdfIterations;
        passphraseProtectionEnabled = other.passphraseProtectionEnabled;
        fingerprintProtectionEnabled = other.fingerprintProtectionEnabled;
        protectionTime = other.protectionTime;
        protectionDelay = other.protectionDelay;
        lastProtectionMethod = other.lastProtectionMethod;
        maxAttempts = other.maxAttempts;
        failedAttempts = other.failedAttempts;
        passwordRememberForbidden = other.passwordRememberForbidden;
    }

    /**
     * Sets the flag directly rather than through its setter, so the passcode and fingerprint flags
     * keep their values; failedAttempts is untouched.
     */
    public void clearPassphrase(boolean notify) {
        passphrase = null;
        passphraseSalt = null;
        passphraseKdfIterations = 5000;
        passphraseProtectionEnabled = false;
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * Unlike clearPassphrase, keeps passphraseKdfIterations and zeroes failedAttempts; the
     * passcode and fingerprint flags are again left as they are.
     */
    public void resetPassphraseAndAttempts(boolean notify) {
        passphrase = null;
        passphraseSalt = null;
        passphraseProtectionEnabled = false;
        failedAttempts = 0;
        if (notify) {
            notifyChanged();
        }
    }

    /**
     * Returns every field to the values the no-arg constructor gives, except
     * passphraseKdfIterations, which becomes 5000 instead of 0.
     */
    public void reset(boolean notify) {
        passcode = null;
        passcodeProtectionEnabled = false;
        passphrase = null;
        passphraseSalt = null;
        passphraseKdfIterations = 5000;
        passphraseProtectionEnabled = false;
        fingerprintProtectionEnabled = false;
        protectionTime = 0;
        protectionDelay = SyncInterval.TwoSeconds;
        lastProtectionMethod = AuthMethod.Passphrase;
        maxAttempts = 5;
        failedAttempts = 0;
        passwordRememberForbidden = false;
        if (notify) {
            notifyChanged();
        }
    }

    public void setSettingsChangedListener(SettingsStore settingsChangedListener) {
        this.settingsChangedListener = settingsChangedListener;
    }

    private void notifyChanged() {
        if (this.settingsChangedListener != null) {
            this.settingsChangedListener.onSettingsChanged();
        }
    }

    public String getPassphrase() {
        return passphrase;
    }

    public String getPassphraseSalt() {
        return passphraseSalt;
    }

    public int getPassphraseKdfIterations() {
        return passphraseKdfIterations;
    }

    /**
     * Stores the three values as one change with a single listener call; the protection flag is
     * not altered.
     */
    public void setPassphraseDetails(String passphrase, String passphraseSalt, int passphraseKdfIterations) {
        this.passphrase = passphrase;
        this.passphraseSalt = passphraseSalt;
        this.passphraseKdfIterations = passphraseKdfIterations;
        notifyChanged();
    }

    public boolean isPassphraseProtectionEnabled() {
        return passphraseProtectionEnabled;
    }

    public void setPassphraseProtectionEnabled(boolean passphraseProtectionEnabled) {
        this.passphraseProtectionEnabled = passphraseProtectionEnabled;
        // Passcode and fingerprint are not left on once the passphrase is switched off here. For
        // example, a call with false while fingerprint is on leaves all three off.
        if(!this.passphraseProtectionEnabled) {
            passcodeProtectionEnabled = false;
            fingerprintProtectionEnabled = false;
        }
        notifyChanged();
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
        notifyChanged();
    }

    public boolean isPasscodeProtectionEnabled() {
        return passcodeProtectionEnabled;
    }

    public void setPasscodeProtectionEnabled(boolean passcodeProtectionEnabled) {
        this.passcodeProtectionEnabled = passcodeProtectionEnabled;
        // Enabling passcode also enables passphrase; disabling it leaves passphrase as it was.
        if(this.passcodeProtectionEnabled) {
            passphraseProtectionEnabled = true;
        }
        notifyChanged();
    }

    public boolean isFingerprintProtectionEnabled() {
        return fingerprintProtectionEnabled;
    }

    public void setFingerprintProtectionEnabled(boolean fingerprintProtectionEnabled) {
        this.fingerprintProtectionEnabled = fingerprintProtectionEnabled;
        // Same coupling as the passcode setter: true forces passphrase on, while false changes
        // nothing else.
        if(this.fingerprintProtectionEnabled) {
            passphraseProtectionEnabled = true;
        }
        notifyChanged();
    }

    public long getProtectionTime() {
        return protectionTime;
    }

    public void setProtectionTime(long protectionTime) {
        this.protectionTime = protectionTime;
        notifyChanged();
    }

    public SyncInterval getProtectionDelay() {
        return protectionDelay;
    }

    public void setProtectionDelay(SyncInterval protectionDelay) {
        this.protectionDelay = protectionDelay;
        notifyChanged();
    }

    public AuthMethod getLastProtectionMethod() {
        return lastProtectionMethod;
    }

    public void setLastProtectionMethod(AuthMethod lastProtectionMethod) {
        this.lastProtectionMethod = lastProtectionMethod;
        notifyChanged();
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
        notifyChanged();
    }

    public int getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(int failedAttempts) {
        this.failedAttempts = failedAttempts;
        notifyChanged();
    }

    @Override
    public String toString() {
        // The passphrase, salt and passcode go through Logger before being added; the remaining
        // fields are added as stored.
        Map<String, Object> values = new HashMap<>();
        values.put("passphrase", Logger.obfuscate(passphrase));
        values.put("passphraseSalt", Logger.obfuscate(passphraseSalt));
        values.put("passphraseKdfIterations", passphraseKdfIterations);
        values.put("passphraseProtectionEnabled", passphraseProtectionEnabled);
        values.put("passcode", Logger.obfuscate(passcode));
        values.put("passcodeProtectionEnabled", passcodeProtectionEnabled);
        values.put("fingerprintProtectionEnabled", fingerprintProtectionEnabled);
        values.put("protectionTime", protectionTime);
        values.put("protectionDelay", protectionDelay);
        values.put("lastProtectionMethod", lastProtectionMethod);
        values.put("maxAttempts", maxAttempts);
        values.put("failedAttempts", failedAttempts);

        try {
            return JsonMapper.INSTANCE.serialize(values);
        } catch (JsonException ex) {
        }

        // Reached only when serialization throws JsonException; returns Object's default identity
        // string.
        return super.toString();
    }

    // Names ZenrodorSettings uses: attach registers the store, resetSession clears the passphrase
    // and resetUser also the failed attempts.

    public void attach(SettingsStore settingsStore) {
        setSettingsChangedListener(settingsStore);
    }

    public void resetSession(boolean notify) {
        clearPassphrase(notify);
    }

    public void resetUser(boolean notify) {
        resetPassphraseAndAttempts(notify);
    }

    // Names the settings view, the protection service and the session use: the password is the
    // passphrase, whose stored value is its hash; the pin is the passcode.

    @JsonIgnore
    public boolean isPasswordProtectionEnabled() {
        return isPassphraseProtectionEnabled();
    }

    @JsonIgnore
    public void setPasswordProtectionEnabled(boolean enabled) {
        setPassphraseProtectionEnabled(enabled);
    }

    @JsonIgnore
    public boolean isPassphraseEnabled() {
        return isPassphraseProtectionEnabled();
    }

    @JsonIgnore
    public boolean isPinProtectionEnabled() {
        return isPasscodeProtectionEnabled();
    }

    @JsonIgnore
    public void setPinProtectionEnabled(boolean enabled) {
        setPasscodeProtectionEnabled(enabled);
    }

    @JsonIgnore
    public boolean isPasscodeEnabled() {
        return isPasscodeProtectionEnabled();
    }

    @JsonIgnore
    public void setPin(String pin) {
        setPasscode(pin);
    }

    @JsonIgnore
    public boolean isFingerprintEnabled() {
        return isFingerprintProtectionEnabled();
    }

    @JsonIgnore
    public void setAuthMethod(AuthMethod authMethod) {
        setLastProtectionMethod(authMethod);
    }

    @JsonIgnore
    public String getPassphraseHash() {
        return getPassphrase();
    }

    @JsonIgnore
    public int getPassphraseIterations() {
        return getPassphraseKdfIterations();
    }

    public void setPasswordHash(String passphraseHash, String passphraseSalt, int passphraseKdfIterations) {
        setPassphraseDetails(passphraseHash, passphraseSalt, passphraseKdfIterations);
    }

    public boolean isPasswordRememberForbidden() {
        return passwordRememberForbidden;
    }

    public void setPasswordRememberForbidden(boolean passwordRememberForbidden) {
        this.passwordRememberForbidden = passwordRememberForbidden;
        notifyChanged();
    }
}
