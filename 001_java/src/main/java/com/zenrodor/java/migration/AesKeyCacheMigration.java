/*
 * Migration step, active only when Features.AES_KEY_CACHE_ENABLED is set, that gives the user and
 * every group reachable through memberships an AES wrapping key, and gives each membership an
 * AES-encrypted membership key. execute first migrates the user's own keys, which writes the
 * WRAPPING_KEY entry into the user's key map. It then walks memberships depth first, using each
 * member's WRAPPING_KEY entry as the key that encrypts its membership keys. A failed upload for
 * one membership or group is logged and skipped. Cancellation and key-creation errors propagate to
 * the caller.
 */
package com.zenrodor.java.migration;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.task.CancelToken;
import com.zenrodor.java.error.CancelledException;
import com.zenrodor.java.protection.api.CloudApi;
import com.zenrodor.java.c.e.errors.ServerException;
import com.zenrodor.java.model.user.CloudData;
import com.zenrodor.java.keyholder2.Group;
import com.zenrodor.java.core.keyholder.model.GroupMember;
import com.zenrodor.java.keyholder2.GroupMembership;
import com.zenrodor.java.keyholder2.User;
import com.zenrodor.java.crypto.DefaultEncryptionService;
import com.zenrodor.java.crypto.EncryptionService;
import com.zenrodor.java.crypto.SymmetricCipher;
import com.zenrodor.java.c.e.errors.ConnectionException;
import com.zenrodor.java.crypto.key.Account;
import com.zenrodor.java.crypto.key.Key;
import com.zenrodor.java.crypto.key.KeyMap;
import com.zenrodor.java.crypto.key.KeyNames;
import com.zenrodor.java.crypto.util.Features;

public class AesKeyCacheMigration implements KeyMigrationStep {

  /**
   * Static and shared by all instances; DefaultEncryptionService holds only constants, so sharing
   * it carries no state between migrations.
   */
  private static EncryptionService encryptionService = new DefaultEncryptionService();

  /**
   * This is an optional migration
   */
  @Override
  public boolean isOptional() {
    return true;
  }

  @Override
  public boolean isMigrationNeeded(User user) {
    // With the flag off the step never runs, whatever state the user's keys are in.
    if (Features.AES_KEY_CACHE_ENABLED == false) {
      return false;
    }

    // The cast requires every User passed in to also be a GroupMember; otherwise a
    // ClassCastException is thrown.
    if (user.getWrappingKey() == null || hasUnmigratedMembership((GroupMember) user)) {
      return true;
    }

    return false;
  }

  /**
   * Searches depth first and returns true at the first membership that lacks an AES membership key
   * or whose group lacks a wrapping key. Example: user → A → B with only B lacking a wrapping key;
   * A passes both checks, the recursion into A reaches B, and true is returned. This assumes group
   * memberships contain no cycle.
   */
  private boolean hasUnmigratedMembership(GroupMember account) {
    for (final GroupMembership membership : account.getMemberships()) {
      if (membership.getAesEncryptedMembershipKey() == null) {
        return true;
      }

      if (membership.getGroup().getWrappingKey() == null) {
        return true;
      }

      if (hasUnmigratedMembership(membership.getGroup())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Generates a new wrapping key for the given user, encrypts all keys with
   * the new wrapping key and uploads it to the server. Afterwards the group
   * memberships are migrated.
   *
   * @throws ConnectionException
   * @throws ServerException
   * @throws CancelledException
   */
  @Override
  public void execute(User user, CloudApi cloudApi, Account account, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException {
    // Order matters: migrateGroupMemberships reads the WRAPPING_KEY entry from the user's key map,
    // and migrateUserKeys writes that entry when the user had no wrapping key.
    migrateUserKeys(user, cloudApi, account, cancelToken);
    migrateGroupMemberships(user, cloudApi, cancelToken);
  }

  /**
   * Acts only when the user has no wrapping key; a user who already has one is left untouched and
   * nothing is uploaded.
   */
  private void migrateUserKeys(User user, CloudApi cloudApi, Account account, CancelToken cancelToken) throws ConnectionException, ServerException, CancelledException {
    // check if we dont already have a wrapping key
    if (user.getWrappingKey() == null) {
      // Create a new cipher from the current key to encrypt the wrapping key
      final SymmetricCipher currentCipher = encryptionService.createCipherFromKey(account);
      // The new wrapping key is created under a cipher keyed by the account passed in, not by the
      // user's own keys.
      user.setWrappingKey(encryptionService.loadEncryptedKey(currentCipher));

      // load key into a cipher, so it can be used to encrypt the other keys
      final SymmetricCipher newCipher = encryptionService.createCipherFromKey(user.getWrappingKey());

      // encrypt all keys with the new wrapping key
      user.setKeys(new KeyMap());
      // The map set just above is new, so only this account key and the wrapping key entry end up
      // in it; earlier entries are not carried over.
      user.getKeys().put(KeyNames.ENCRYPTED_ACCOUNT_KEY, encryptionService.createWrappedEncryptedKey(newCipher, user.getAccountKey()));
      user.getKeys().put(KeyNames.WRAPPING_KEY, encryptionService.loadEncryptedKey(newCipher));

      // Checked after all local key work and before the upload, so a cancel here leaves the user
      // changed in memory with nothing sent.
      cancelToken.throwIfCancelled();

      // The payload holds the wrapping key's value and the rebuilt key map.
      final CloudData data = CloudData.create().add("wrappingKey", user.getWrappingKey().getValue()).add("keys", user.getKeys().toJsonObject());

      cloudApi.updateUser(user.getId(), data, cancelToken);
    }
  }

  /**
   * Takes the member's own WRAPPING_KEY entry as the key that encrypts each membership key. For
   * the user this is the entry written by migrateUserKeys; for a group it is the entry written
   * below before the recursion.
   */
  private void migrateGroupMemberships(GroupMember account, CloudApi cloudApi, CancelToken cancelToken) throws ConnectionException, CancelledException {
    Key parentWrappingKey = account.getKeys().get(KeyNames.WRAPPING_KEY);

    for (final GroupMembership membership : account.getMemberships()) {

      // Locked memberships are logged and skipped entirely, so their groups and any groups nested
      // under them are not visited.
      if (membership.getAccount().isUnlocked() == false) {
        Logger.getCore().error("migration-bca-265-aes-key-cache migrate-group-membership | could not migrate group membership because it is not unlocked " + membership.getId());
        continue;
      }

      // A key object whose bytes are null counts as missing, the same as an absent key.
      final boolean needsMembershipMigration = membership.getAesEncryptedMembershipKey() == null || (membership.getAesEncryptedMembershipKey() != null && membership.getAesEncryptedMembershipKey().getBytes() == null);

      // Without a parent wrapping key the membership key is left as it is, but the group step
      // below still runs.
      if (parentWrappingKey != null && needsMembershipMigration) {
        // Encrypts the membership's account key under an AesCipher built from the parent wrapping
        // key.
        membership.setAesEncryptedMembershipKey(encryptionService.createEncryptedKeyFromKeys(parentWrappingKey, membership.getAccount()));

        cancelToken.throwIfCancelled();

        // Any failure is logged and skips the rest of this membership, including its group and
        // nested groups; the new key stays set on the membership in memory.
        try {
          final CloudData data = CloudData.create().add("aesEncryptedMembershipKey", membership.getAesEncryptedMembershipKey().getValue());

          cloudApi.updateGroupMembership(membership.getId(), data, cancelToken);
        } catch (Exception e) {
          Logger.getCore().errorWithException("migration-bca-265-aes-key-cache migrate-group-membership", e);
          continue;
        }
      }

      final Group group = membership.getGroup();

      // Same pattern as migrateUserKeys, with the membership's account as the key that encrypts
      // the new group wrapping key.
      if (group.getWrappingKey() == null) {
        // Create a new cipher from the current key to encrypt the wrapping key
        final SymmetricCipher currentCipher = encryptionService.createCipherFromKey(membership.getAccount());
        group.setWrappingKey(encryptionService.loadEncryptedKey(currentCipher));

        // load key into a cipher, so it can be used to encrypt the other keys
        final SymmetricCipher newCipher = encryptionService.createCipherFromKey(group.getWrappingKey());

        // encrypt all keys with the new wrapping key
        group.setKeys(new KeyMap());
        group.getKeys().put(KeyNames.ENCRYPTED_ACCOUNT_KEY, encryptionService.createWrappedEncryptedKey(newCipher, group.getAccountKey()));
        group.getKeys().put(KeyNames.WRAPPING_KEY, encryptionService.loadEncryptedKey(newCipher));

        cancelToken.throwIfCancelled();

        // Any failure here is logged and skips the recursion into this group.
        try {
          final CloudData data = CloudData.create().add("wrappingKey", group.getWrappingKey().getValue()).add("keys", group.getKeys().toJsonObject());

          cloudApi.updateGroup(group.getId(), data, cancelToken);
        } catch (Exception e) {
          Logger.getCore().errorWithException("migration-bca-265-aes-key-cache migrate-group-membership", e);
          continue;
        }
      }

      // Recurses with the group as the member, so the group's WRAPPING_KEY entry becomes the
      // parent key for the group's own memberships.
      migrateGroupMemberships(group, cloudApi, cancelToken);
    }
  }

}
