/*
 * Holds the user's email, a passphrase key string and whether filename encryption is on, all as
 * JSON-bound fields. Setters store the value and then call the registered SettingsStore. The clear
 * and reset methods and copyFrom change fields without calling it, so the caller must trigger any
 * save. toString includes the key string only after passing it through Logger.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper;
import com.zenrodor.java.logging.Logger;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class UserSettings {
    @JsonProperty("userEmail")
    private String userEmail;

    @JsonProperty("passphraseKeyString")
    private String passphraseKeyString;

    @JsonProperty("filenameEncryptionEnabled")
    private boolean filenameEncryptionEnabled;

    @JsonIgnore
    private SettingsStore settingsChangedListener;

    @JsonProperty("rememberLogin")
    private boolean rememberLogin;

    @JsonIgnore
    private UserSettingsChangedListener userSettingsChangedListener;

    /**
     * New settings start with filename encryption on; the other fields stay null.
     */
    public UserSettings() {
        this.filenameEncryptionEnabled = true;
    }

    /**
     * Restoring from JSON without filenameEncryptionEnabled yields false, since the primitive
     * parameter defaults to false rather than to the true set by the no-arg constructor.
     */
    @JsonCreator
    private UserSettings(@JsonProperty("userEmail") String userEmail,
                         @JsonProperty("passphraseKeyString") String passphraseKeyString,
                         @JsonProperty("filenameEncryptionEnabled") boolean filenameEncryptionEnabled) {
        this.userEmail = userEmail;
        this.passphraseKeyString = passphraseKeyString;
        this.filenameEncryptionEnabled = filenameEncryptionEnabled;
    }

    /**
     * Copies the three persisted values but keeps this object's listener.
     */
    public void copyFrom(UserSettings other) {
        userEmail = other.userEmail;
        passphraseKeyString = other.passphraseKeyString;
        filenameEncryptionEnabled = other.filenameEncryptionEnabled;
        rememberLogin = other.rememberLogin;
    }

    /**
     * Leaves userEmail in place; clearUserCredentials drops both, and reset also turns filename
     * encryption back on.
     */
    public void clearPassphraseKeyString() {
        passphraseKeyString = null;
    }

    public void clearUserCredentials() {
        userEmail = null;
        passphraseKeyString = null;
    }

    public void reset() {
        userEmail = null;
        passphraseKeyString = null;
        filenameEncryptionEnabled = true;
        rememberLogin = false;
    }

    public void setSettingsChangedListener(SettingsStore settingsChangedListener) {
        this.settingsChangedListener = settingsChangedListener;
    }

    private void notifyChanged() {
        if (this.settingsChangedListener != null) {
            this.settingsChangedListener.onSettingsChanged();
        }
        if (this.userSettingsChangedListener != null) {
            this.userSettingsChangedListener.onUserSettingsChanged();
        }
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
        notifyChanged();
    }

    public String getPassphraseKeyString() {
        return passphraseKeyString;
    }

    public void setPassphraseKeyString(String passphraseKeyString) {
        this.passphraseKeyString = passphraseKeyString;
        notifyChanged();
    }

    public boolean isFilenameEncryptionEnabled() {
        return this.filenameEncryptionEnabled;
    }

    public void setFilenameEncryptionEnabled(boolean filenameEncryptionEnabled) {
        this.filenameEncryptionEnabled = filenameEncryptionEnabled;
        notifyChanged();
    }

    // Names other files use for the members above: the passphrase key string is also read and
    // written as the passphrase key and, where the login is remembered, as the encrypted key.

    public void attach(SettingsStore settingsStore) {
        setSettingsChangedListener(settingsStore);
    }

    public void setUserSettingsChangedListener(UserSettingsChangedListener userSettingsChangedListener) {
        this.userSettingsChangedListener = userSettingsChangedListener;
    }

    public void setChangedListener(UserSettingsChangedListener userSettingsChangedListener) {
        setUserSettingsChangedListener(userSettingsChangedListener);
    }

    public void resetSession() {
        clearPassphraseKeyString();
    }

    public void resetUser() {
        clearUserCredentials();
    }

    @JsonIgnore
    public String getEmail() {
        return getUserEmail();
    }

    @JsonIgnore
    public void setEmail(String email) {
        setUserEmail(email);
    }

    @JsonIgnore
    public String getPassphraseKey() {
        return getPassphraseKeyString();
    }

    @JsonIgnore
    public void setPassphraseKey(String passphraseKey) {
        setPassphraseKeyString(passphraseKey);
    }

    @JsonIgnore
    public String getPassphrase() {
        return getPassphraseKeyString();
    }

    @JsonIgnore
    public String getEncryptedKey() {
        return getPassphraseKeyString();
    }

    @JsonIgnore
    public void setEncryptedKey(String encryptedKey) {
        setPassphraseKeyString(encryptedKey);
    }

    @JsonIgnore
    public boolean hasPassphraseKeyString() {
        return getPassphraseKeyString() != null;
    }

    @JsonIgnore
    public void setFilenameEncryption(boolean filenameEncryptionEnabled) {
        setFilenameEncryptionEnabled(filenameEncryptionEnabled);
    }

    /**
     * Whether the login (and with it the key) is kept for the next start.
     */
    public boolean isRememberLogin() {
        return rememberLogin;
    }

    public void setRememberLogin(boolean rememberLogin) {
        this.rememberLogin = rememberLogin;
        notifyChanged();
    }

    @Override
    public String toString() {
        Map<String, Object> values = new HashMap<>();
        values.put("userEmail", userEmail);
        values.put("passphraseKeyString", Logger.obfuscate(passphraseKeyString));
        values.put("filenameEncryptionEnabled", filenameEncryptionEnabled);

        try {
            return JsonMapper.INSTANCE.serialize(values);
        } catch (JsonException ex) {
        }

        // Reached only when serialization throws JsonException; returns Object's default identity
        // string.
        return super.toString();
    }
}
