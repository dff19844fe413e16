/*
 * Wraps a BaseKey with an identifier string that is serialized under the JSON name "id". The key
 * material comes from one of two sources. Some constructors hand raw data and a password or
 * derivation key to BaseKey. The others build a KeyCipher from an Identity's key data and take the
 * id from that Identity. fromIdentity and applyIdentity split the Identity path into two steps:
 * construct empty, then initialize.
 */
package com.zenrodor.java.keyholder;

import com.zenrodor.java.crypto.KeyCipher;
import com.zenrodor.java.crypto.exceptions.CryptoException;
import com.zenrodor.java.crypto.exceptions.EncryptionException;
import com.zenrodor.java.crypto.keys.Account;
import com.zenrodor.java.crypto.keys.BaseKey;
import com.zenrodor.java.protection.identity.model.Identity;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Jackson neither writes nor reads these inherited properties, so they stay out of the JSON form.
 */
@JsonIgnoreProperties({"bytes", "forEncryption", "forHashing", "keyLength", "keySize"})
public class KeyHolder extends BaseKey implements KeyHolderContract {

	public static final String ID_JSON_KEY = "id";

	@JsonProperty(ID_JSON_KEY) private String keyHolderId;

	// Leaves the id null; fromIdentity relies on this and fills everything in through
	// applyIdentity.
	public KeyHolder() {}

	public KeyHolder(String keyHolderId, byte[] data, String passwordOrDerivationKey) throws CryptoException {
		super(data, passwordOrDerivationKey);
		
		this.keyHolderId = keyHolderId;
	}

	public KeyHolder(String keyHolderId, String passwordOrDerivationKey) {
		super(passwordOrDerivationKey);
		
		this.keyHolderId = keyHolderId;
	}

    public KeyHolder(Identity identity, byte[] data, String passwordOrDerivationKey) throws CryptoException {
        this(identity.getId(), data, passwordOrDerivationKey);
    }

    // The id is assigned only after BaseKey has accepted the cipher, so a throwing super call
    // leaves no object behind.
    public KeyHolder(Identity identity, Account account) throws CryptoException, EncryptionException {
        super(new KeyCipher(identity.getKeyData()), account);
        keyHolderId = identity.getId();
    }

	public static KeyHolder fromIdentity(Identity identity) throws EncryptionException, CryptoException {
		KeyHolder keyHolder = new KeyHolder();
		keyHolder.applyIdentity(identity);
		return keyHolder;
	}

	@Override
	public String getKeyHolderId() {
		return keyHolderId;
	}

	@Override
	public void setKeyHolderId(String keyHolderId) {
		this.keyHolderId = keyHolderId;
	}

	// Initialization runs before the id is replaced, so if it throws, keyHolderId keeps its
	// previous value.
	public void applyIdentity(Identity identity) throws EncryptionException, CryptoException {
		super.initialize(new KeyCipher(identity.getKeyData()));
		keyHolderId = identity.getId();
	}

}
