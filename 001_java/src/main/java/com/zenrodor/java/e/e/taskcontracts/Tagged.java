/*
 * Marker interface with no methods; implementing it adds only the type.
 */
package com.zenrodor.java.e.e.taskcontracts;

public interface Tagged {

}
