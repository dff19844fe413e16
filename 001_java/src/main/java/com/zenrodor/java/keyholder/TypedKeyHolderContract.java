/*
 * Adds a type string; Jackson builds TypedKeyHolder when deserializing this interface.
 */
package com.zenrodor.java.keyholder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = TypedKeyHolder.class)
public interface TypedKeyHolderContract extends KeyHolderContract {

	String getType();

	void setType(String type);

}
