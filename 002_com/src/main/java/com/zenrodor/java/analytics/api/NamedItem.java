/*
 * Base type for items whose name is excluded from Jackson output.
 */
package com.zenrodor.java.analytics.api;

import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class NamedItem
{
    @JsonIgnore
    public abstract String getName();
}
