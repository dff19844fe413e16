/*
 * The name under which some files reach the logger without a category of its own
 * (Logger.getCommon).
 */
package com.zenrodor.java.common.log;

import com.zenrodor.java.logging.Logger;

public final class Log {
    private Log() {
    }

    public static Logger getLogger() {
        return Logger.getCommon();
    }

    public static Logger getInstance() {
        return Logger.getCommon();
    }
}
