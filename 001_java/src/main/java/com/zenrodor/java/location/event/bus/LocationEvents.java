/*
 * Declares an empty public class that holds no fields or methods.
 */
package com.zenrodor.java.location.event.bus;

public class LocationEvents {

}
