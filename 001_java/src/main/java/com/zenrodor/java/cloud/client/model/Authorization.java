/*
 * XML model of an authorization element, mapped by the Simple XML framework onto expiration and
 * user strings.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "authorization")
public class Authorization {

    @Element
    private String expiration;

    @Element
    private String user;


    public String getExpiration() {
        return this.expiration;
    }

    public String getUser() {
        return this.user;
    }
}
