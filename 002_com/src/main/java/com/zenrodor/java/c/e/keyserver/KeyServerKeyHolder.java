package com.zenrodor.java.c.e.keyserver;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.crypto.key.KeyHolder;

import java.util.Map;

/**
 * Represents a keyholder received from the key server.
 *
 */
public abstract class KeyServerKeyHolder extends KeyServerEntity {
	public static final String PUBLIC_KEY_JSON_KEY = "publicKey";
	public static final String PRIVATE_KEY_JSON_KEY = "privateKey";
	public static final String AES_KEY_JSON_KEY = "aesKey";
	public static final String WRAPPING_KEY_JSON_KEY = "wrappingKey";
	public static final String KEYS_JSON_KEY = "keys";

	protected String publicKey;
	protected String encryptedPrivateKey;
	protected String encryptedAesKey;

	protected String encryptedWrappingKey;
	protected Map<String, String> encryptedKeys;

	protected KeyServerKeyHolder() {
	}

	protected KeyServerKeyHolder(KeyHolder keyHolder) throws JsonException {
		this.encryptedPrivateKey = keyHolder.getEncryptedPrivateKey().getValue();
		this.publicKey = keyHolder.getPublicKey().asString();
		this.encryptedAesKey = keyHolder.getSymmetricKey().getValue();

		this.encryptedWrappingKey = keyHolder.getSecondarySymmetricKey() != null ? keyHolder.getSecondarySymmetricKey().getValue() : null;
		this.encryptedKeys = keyHolder.getKeyMap().toMap();
	}

	/**
	 * Creates a new instance from an json dictionary.
	 *
	 * @param jsonDictionary a json dictionary representing a keyholder
	 */
	@SuppressWarnings("unchecked")
	protected KeyServerKeyHolder(Map<String, Object> jsonDictionary, Map<Integer, KeyServerEntity> entityMap) {
		super(jsonDictionary, entityMap);

		this.encryptedPrivateKey = (String) jsonDictionary.get(PRIVATE_KEY_JSON_KEY);
		this.publicKey = (String) jsonDictionary.get(PUBLIC_KEY_JSON_KEY);
		this.encryptedAesKey = (String) jsonDictionary.get(AES_KEY_JSON_KEY);

		this.encryptedWrappingKey = (String) jsonDictionary.get(WRAPPING_KEY_JSON_KEY);
		this.encryptedKeys = (Map<String, String>) jsonDictionary.get(KEYS_JSON_KEY);
	}

	/**
	 * The public key of the keyholder.
	 *
	 * @return the public key
	 */
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Sets the public key.
	 *
	 * @param publicKey the public key
	 */
	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * The encrypted private key of the keyholder.
	 *
	 * @return the encrypted private key
	 */
	public String getEncryptedPrivateKey() {
		return encryptedPrivateKey;
	}

	/**
	 * Sets the encrypted private key.
	 *
	 * @param encryptedPrivateKey the encrypted private key
	 */
	public void setEncryptedPrivateKey(String encryptedPrivateKey) {
		this.encryptedPrivateKey = encryptedPrivateKey;
	}

	/**
	 * The encrypted aes key of the keyholder.
	 *
	 * @return the encrypted aes key
	 */
	public String getEncryptedAesKey() {
		return encryptedAesKey;
	}

	/**
	 * Sets the encrypted aes key.
	 *
	 * @param encryptedAesKey the encrypted aes key
	 */
	public void setEncryptedAesKey(String encryptedAesKey) {
		this.encryptedAesKey = encryptedAesKey;
	}

	/**
	 * Gets the encrypted wrapping key.
	 *
	 * @return the encrypted wrapping key
	 */
	public String getEncryptedWrappingKey() {
		return encryptedWrappingKey;
	}

	/**
	 * Sets the encrypted wrapping key.
	 *
	 * @param encryptedWrappingKey the encrypted wrapping key
	 */
	public void setEncryptedWrappingKey(String encryptedWrappingKey) {
		this.encryptedWrappingKey = encryptedWrappingKey;
	}

	/**
	 * Gets the map of encrypted keys.
	 *
	 * @return the encrypted keys
	 */
	public Map<String, String> getEncryptedKeys() {
		return encryptedKeys;
	}

	/**
	 * Sets the map of encrypted keys.
	 *
	 * @param encryptedKeys the encrypted keys
	 */
	public void setEncryptedKeys(Map<String, String> encryptedKeys) {
		this.encryptedKeys = encryptedKeys;
	}

	@Override
	protected Map<String, Object> getDictionaryRepresentation(boolean withExpansion) {
		Map<String, Object> dictionary = super.getDictionaryRepresentation(withExpansion);

		// add fields
		dictionary.put(PUBLIC_KEY_JSON_KEY, this.publicKey);
		dictionary.put(PRIVATE_KEY_JSON_KEY, this.encryptedPrivateKey);
		dictionary.put(AES_KEY_JSON_KEY, this.encryptedAesKey);
		dictionary.put(WRAPPING_KEY_JSON_KEY, this.encryptedWrappingKey);
		dictionary.put(KEYS_JSON_KEY, this.encryptedKeys);

		return dictionary;
	}

	@Override
	public String toString() {
		StringBuilder output = new StringBuilder();
		output.append(String.format("KeyServerKeyHolder %s [PublicKey: %s, EncryptedPrivateKey: %s, EncryptedAesKey: %s, EncryptedWrappingKey: %s, EncryptedKeys: %s]", this.getId(), this.getPublicKey(), this.getEncryptedPrivateKey(), this.getEncryptedAesKey(), this.getEncryptedWrappingKey(), this.getEncryptedKeys()));
		return output.toString();
	}
}
