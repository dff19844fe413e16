/*
 * The name under which the session container reaches AppInfo to run work on the UI thread.
 */
package com.zenrodor.java.common.platform;

import com.zenrodor.java.core.AppInfo;

public class UiThreadRunner extends AppInfo {
}
