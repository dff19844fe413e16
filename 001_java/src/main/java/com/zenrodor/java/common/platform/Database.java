/*
 * The name under which the settings DAOs reach DatabaseManager: the shared connection source and
 * the codec that encrypts the stored values.
 */
package com.zenrodor.java.common.platform;

import com.zenrodor.java.core.Codec;
import com.zenrodor.java.core.DatabaseManager;

public class Database extends DatabaseManager {
    public static Codec cipher() {
        return getHelper();
    }
}
