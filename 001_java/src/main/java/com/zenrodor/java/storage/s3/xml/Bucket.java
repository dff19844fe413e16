/*
 * Holds one bucket entry that Simple XML parses from a bucket listing. Name and CreationDate are
 * both required, so the parse fails if either element is missing. The date stays an unparsed
 * string.
 */
package com.zenrodor.java.storage.s3.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "Bucket")
public class Bucket {

    @Element(name = "Name")
    private String name;

    @Element(name = "CreationDate")
    private String creationDate;

    /**
     * Gets name.
     *
     * @return the value of name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets creationDate.
     *
     * @return the value of creationDate
     */
    public String getCreationDate() {
        return creationDate;
    }

}
