package com.zenrodor.java.core.usermanagement.migration;

import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.crypto.key.Key;
import com.zenrodor.java.crypto.key.KeyNames;
import com.zenrodor.java.crypto.keys.EncryptedSymmetricKey;
import com.zenrodor.java.crypto.keys.KeyAttribute;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.keyserver.Session;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.logging.Logger;

/**
 * Gives an account whose key map lacks an analytics key one: a new key wrapped under the user's
 * (unlocked) wrapping key (as 001's AnalyticsKeyMigration does), stored in the key map, and the whole map uploaded. Runs after the
 * wrapping-key step; optional.
 */
public class AnalyticsKeyMigration implements MigrationStep {

    private final EncryptionService encryptionService = new DefaultEncryptionService();

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public boolean isApplicable(User user) {
        return user.getKeySettings() != null && user.getKeySettings().get(KeyAttribute.ANALYTICS) == null;
    }

    @Override
    public void apply(User user, Session api, SymmetricKey wrappingKey, CancellationToken cancellationToken) throws Exception {
        EncryptedSymmetricKey userWrappingKey = user.getAesEncryptedKeyData();
        if (userWrappingKey == null || !userWrappingKey.hasKeyBytes()) {
            throw new IllegalStateException("wrapping key not unlocked");
        }

        SymmetricCipher cipher = this.encryptionService.createCipherFromKey(userWrappingKey);
        Key analyticsKey = this.encryptionService.loadEncryptedKey(cipher);
        cancellationToken.throwIfCancelled();
        user.getKeySettings().put(KeyNames.ANALYTICS_KEY, analyticsKey);

        DictionaryBuilder builder = DictionaryBuilder.create().add("keys", user.getKeySettings().toDictionary());
        api.updateUser(user.getId(), builder, cancellationToken);

        Logger.getAnalytics().info("analytics-migration apply | updated user with new key");
    }
}
