/*
 * Optional migration step that gives a user an analytics key when the user's key map lacks one.
 * execute wraps a new key under a cipher built from the user's wrapping key, stores it under
 * KeyNames.ANALYTICS_KEY, then uploads the whole key map as JSON under the user's id.
 */
package com.zenrodor.java.migration;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.protection.api.CloudApi;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.Key;
import com.zenrodor.java.crypto.key.KeyNames;

public class AnalyticsKeyMigration implements KeyMigrationStep {
  @Override
  public boolean isOptional() {
    return true;
  }

  @Override
  public boolean isMigrationNeeded(User user) {
    // Needed exactly when the entry is absent, so a user who already has an analytics key is never
    // given a new one.
    if (!user.getKeys().containsKey(KeyNames.ANALYTICS_KEY)) {
      return true;
    }

    return false;
  }

  @Override
  public void execute(User user, CloudApi cloudApi, Account keyHolder, CancelToken cancelToken) throws Exception {
    Logger.getAnalytics().info("analytics-migration execute | creating new analytics key");

    final EncryptionService encryptionService = new DefaultEncryptionService();

    // Needs user.getWrappingKey() to be set already; the cipher over it is the source the new key
    // is created from.
    final SymmetricCipher cipher = encryptionService.createCipherFromKey(user.getWrappingKey());
    final Key key = encryptionService.loadEncryptedKey(cipher);
    user.getKeys().put(KeyNames.ANALYTICS_KEY, key);

    // The payload carries every key in the map, not only the new analytics entry.
    final CloudData data = CloudData.create().add("keys", user.getKeys().toJsonObject());

    cloudApi.updateUser(user.getId(), data, cancelToken);

    Logger.getAnalytics().info("analytics-migration execute | updated user with new key");
  }
}
