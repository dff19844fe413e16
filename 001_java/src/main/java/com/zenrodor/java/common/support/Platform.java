/*
 * The name under which some 002 files reach the platform facade Platform2, with the two calls
 * only they make: the temp folder under another name, and whether a network connection is up.
 */
package com.zenrodor.java.common.support;

import com.zenrodor.java.common.util.NetworkHelper;
import com.zenrodor.java.support.Platform2;

public class Platform extends Platform2 {

    public static String getTempPath() {
        return getTempDirectory();
    }

    public static boolean isOnline() {
        return NetworkHelper.isOnline();
    }
}
