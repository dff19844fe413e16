/*
 * Maps one CommonPrefixes entry of an object listing; prefix stays null when the Prefix element is
 * absent.
 */
package com.zenrodor.java.s3.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "CommonPrefixes")
public class CommonPrefix {

    @Element(required = false, name = "Prefix")
    private String prefix;


    public String getPrefix() {
        return prefix;
    }
}
