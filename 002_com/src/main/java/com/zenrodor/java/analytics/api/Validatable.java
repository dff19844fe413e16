/*
 * Contract for objects that can report whether they are valid.
 */
package com.zenrodor.java.analytics.api;

public interface Validatable
{
    boolean isValid();
}
