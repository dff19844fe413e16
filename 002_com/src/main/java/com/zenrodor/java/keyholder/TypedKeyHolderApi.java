package com.zenrodor.java.keyholder;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/**
 * A typed key holder. The field <code>type</code> is a string identifier.
 */
@JsonDeserialize(as = TypedKeyHolder.class)
public interface TypedKeyHolderApi extends KeyHolderApi {
    /**
     * Returns the type of the key holder.
     *
     * @return type of the key holder
     */
    String getType();

    /**
     * Sets the type of the key holder.
     *
     * @param value type of the key holder
     */
    void setType(String value);
}
