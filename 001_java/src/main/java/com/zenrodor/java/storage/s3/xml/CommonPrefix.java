/*
 * Maps one CommonPrefixes element of a listing to its optional Prefix text, which stays null when
 * the element is missing.
 */
package com.zenrodor.java.storage.s3.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "CommonPrefixes")
public class CommonPrefix {

    @Element(required = false, name="Prefix")
    private String prefix;

    /**
     * Gets prefix.
     *
     * @return the value of prefix
     */
    public String getPrefix() {
        return prefix;
    }

}
