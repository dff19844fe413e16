package com.zenrodor.java.settings;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * The `UserSettings` class describes settings for the current logged in user. Passphrase, email and so on.
 */
@JsonDeserialize(as = UserSettingsImpl.class)
public interface UserSettings {

    void setUserSettingsChangedListener(UserSettingsChangedListener l);

    String getUserEmail();

    void setUserEmail(String userEmail);

    String getPassphraseKeyString();

    void setPassphraseKeyString(String passphraseKeyString);

    boolean hasPassphraseKeyString();

    boolean isFilenameEncryptionEnabled();

    void setFilenameEncryptionEnabled(boolean enabled);

}
