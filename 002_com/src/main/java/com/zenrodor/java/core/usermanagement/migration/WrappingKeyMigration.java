package com.zenrodor.java.core.usermanagement.migration;

import com.zenrodor.java.c.e.keyserver.DictionaryBuilder;
import com.zenrodor.java.crypto.CryptoProvider;
import com.zenrodor.java.crypto.DefaultCryptoProvider;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.crypto.keys.SymmetricKey;
import com.zenrodor.java.error.CancellationToken;
import com.zenrodor.java.keyserver.Session;
import com.zenrodor.java.keyserver.membership.User;
import com.zenrodor.java.logging.Logger;

/**
 * Gives an account without a wrapping key one (the key layout of new accounts: a wrapping key
 * encrypted under the password key and a key map under the wrapping key), keeping its private
 * key, and uploads the new keys. Optional: the account works without it.
 */
public class WrappingKeyMigration implements MigrationStep {

    private final CryptoProvider cryptoProvider = new DefaultCryptoProvider();

    @Override
    public boolean isOptional() {
        return true;
    }

    @Override
    public boolean isApplicable(User user) {
        return user.getAesEncryptedKeyData() == null && user.getEncryptedKey() != null;
    }

    @Override
    public void apply(User user, Session api, SymmetricKey wrappingKey, CancellationToken cancellationToken) throws Exception {
        KeyHolder keys = this.cryptoProvider.wrapKeys(wrappingKey, cancellationToken);
        cancellationToken.throwIfCancelled();

        user.setAesEncryptedKeyData(keys.getSecondarySymmetricKey());
        user.setKeySettings(keys.getKeyMap());

        DictionaryBuilder builder = DictionaryBuilder.create()
                .add("wrappingKey", user.getAesEncryptedKeyData().getValue())
                .add("keys", user.getKeySettings().toDictionary());
        api.updateUser(user.getId(), builder, cancellationToken);

        Logger.getCore().info("migration-wrapping-key apply | user %s has a wrapping key", user.getId());
    }
}
