/*
 * A Key with an identifier; Jackson deserializes values declared as this interface into KeyHolder.
 */
package com.zenrodor.java.keyholder;

import com.zenrodor.java.crypto.key.Key;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = KeyHolder.class)
public interface KeyHolderContract extends Key {

	String getKeyHolderId();

	void setKeyHolderId(String keyHolderId);

}
