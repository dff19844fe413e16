/*
 * Declares an empty class with no fields or methods.
 */
package com.zenrodor.java.event2;

public class EventMarker { }
