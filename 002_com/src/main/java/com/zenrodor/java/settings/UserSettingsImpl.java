/*
 * Mutable settings for the logged-in user that Jackson reads and writes: email, passphrase key
 * string and a filename encryption flag that defaults to true. Each setter stores its value, then
 * calls the registered UserSettingsChangedListener, if one is set.
 */
package com.zenrodor.java.settings;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * The `UserSettings` class describes settings for the current logged in user. Passphrase, email and so on.
 */
public class UserSettingsImpl extends UserSettings {

    @JsonProperty("userEmail")
    private String userEmail;

    @JsonProperty("passphraseKeyString")
    private String passphraseKeyString;

    /**
     * Defaults to true for instances made with the public constructor.
     */
    @JsonProperty("filenameEncryptionEnabled")
    private boolean filenameEncryptionEnabled = true;

    @JsonIgnore
    UserSettingsChangedListener userSettingsChangedListener;

    public UserSettingsImpl() {
    }

    /**
     * Jackson's creator; taking Boolean rather than boolean lets a missing flag be told apart from
     * an explicit false.
     */
    @JsonCreator
    private UserSettingsImpl(@JsonProperty("userEmail") String userEmail,
                             @JsonProperty("passphraseKeyString") String passphraseKeyString,
                             @JsonProperty("filenameEncryptionEnabled") Boolean filenameEncryptionEnabled) {
        this.userEmail = userEmail;
        this.passphraseKeyString = passphraseKeyString;
        // A null means the JSON had no value and becomes true: absent gives true, true gives true,
        // and only an explicit false gives false.
        this.filenameEncryptionEnabled = filenameEncryptionEnabled == null || filenameEncryptionEnabled;
    }

    @Override
    public void setUserSettingsChangedListener(UserSettingsChangedListener userSettingsChangedListener) {
        this.userSettingsChangedListener = userSettingsChangedListener;
    }

    /**
     * Does nothing without a listener; it is called after each field write, so the listener sees
     * the new value.
     */
    private void notifyUserSettingsChanged() {
        if (userSettingsChangedListener != null) {
            userSettingsChangedListener.onUserSettingsChanged();
        }
    }

    @Override
    public String getUserEmail() {
        return userEmail;
    }

    @Override
    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
        notifyUserSettingsChanged();
    }

    @Override
    public String getPassphraseKeyString() {
        return passphraseKeyString;
    }

    @Override
    public void setPassphraseKeyString(String passphraseKeyString) {
        this.passphraseKeyString = passphraseKeyString;
        notifyUserSettingsChanged();
    }

    /**
     * Derived rather than stored: true for any non-null key string, so only null counts as having
     * no key.
     */
    @Override
    @JsonIgnore
    public boolean hasPassphraseKeyString() {
        if (this.passphraseKeyString != null) {
            return true;
        }

        return false;
    }

    @Override
    public boolean isFilenameEncryptionEnabled() {
        return filenameEncryptionEnabled;
    }

    @Override
    public void setFilenameEncryptionEnabled(boolean filenameEncryptionEnabled) {
        this.filenameEncryptionEnabled = filenameEncryptionEnabled;
        notifyUserSettingsChanged();
    }

    @Override
    public String toString() {
        Map<String, Object> copy = new HashMap<>();
        copy.put("userEmail", userEmail);
        copy.put("passphraseKeyString", Logger.obfuscate(passphraseKeyString));
        copy.put("filenameEncryptionEnabled", filenameEncryptionEnabled);
        try {
            return Parsers.json.serialize(copy);
        } catch (ParserException e) {
            return super.toString();
        }
    }

}
