/*
 * An object of a mobile location (item or task) that can lack required state. Callers ask
 * isValid() for the same answer the object gives as isInvalid(): true when it must not be used.
 */
package com.zenrodor.java.mobile;

public interface Validatable {

	boolean isInvalid();

	default boolean isValid() {
		return isInvalid();
	}
}
