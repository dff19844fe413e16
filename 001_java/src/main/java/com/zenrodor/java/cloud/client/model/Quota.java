/*
 * Holds the limit and usage of a user's quota element, both parsed as long.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Element;

public class Quota {

    @Element
    private long limit;

    @Element
    private long usage;


    public long getLimit() {
        return this.limit;
    }

    public long getUsage() {
        return this.usage;
    }
}
