/*
 * Extends KeyHolder with a free-form type string, serialized under the JSON name "type". Each
 * constructor delegates to the KeyHolder constructor with the same shape and then stores the type.
 */
package com.zenrodor.java.keyholder;

import com.zenrodor.java.crypto.exceptions.CryptoException;
import com.zenrodor.java.crypto.exceptions.EncryptionException;
import com.zenrodor.java.crypto.keys.Account;
import com.zenrodor.java.protection.identity.model.Identity;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TypedKeyHolder extends KeyHolder implements TypedKeyHolderContract {

	@JsonProperty private String type;

	public TypedKeyHolder() {}

	/**
	 * The type is set only after KeyHolder has built the key from data, so a CryptoException
	 * leaves no half-built object.
	 */
	public TypedKeyHolder(String keyHolderId, String type, byte[] data, String passwordOrDerivationKey) throws CryptoException {
		super(keyHolderId, data, passwordOrDerivationKey);
		this.type = type;
	}

	/**
	 * With no data, only the password or derivation key reaches BaseKey.
	 */
	public TypedKeyHolder(String keyHolderId, String type, String passwordOrDerivationKey) {
		super(keyHolderId, passwordOrDerivationKey);
		this.type = type;
	}

	public TypedKeyHolder(Identity identity, String type, byte[] data, String passwordOrDerivationKey) throws CryptoException {
		this(identity.getId(), type, data, passwordOrDerivationKey);
	}

	/**
	 * The id comes from the identity inside KeyHolder, not from this constructor.
	 */
	public TypedKeyHolder(Identity identity, String type, Account account) throws CryptoException, EncryptionException {
		super(identity, account);
		this.type = type;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

}
