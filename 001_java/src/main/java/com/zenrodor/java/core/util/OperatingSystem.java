/*
 * The name under which a 002 view reaches the operating system checks of Platform2.
 */
package com.zenrodor.java.core.util;

import com.zenrodor.java.support.Platform2;

public class OperatingSystem extends Platform2 {
}
