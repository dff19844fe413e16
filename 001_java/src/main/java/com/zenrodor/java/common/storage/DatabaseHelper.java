/*
 * The name under which 002's location stores reach DatabaseLocator's connection source.
 */
package com.zenrodor.java.common.storage;

import com.zenrodor.java.support.DatabaseLocator;

public class DatabaseHelper extends DatabaseLocator {
}
