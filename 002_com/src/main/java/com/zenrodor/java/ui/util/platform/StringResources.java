/*
 * The string lookup that ComponentInitializer installs for 002 (support.StringUtils): the same
 * resource-bundle lookup as 001's LocalizedStrings, which answers both Localizer interfaces.
 */
package com.zenrodor.java.ui.util.platform;

import com.zenrodor.java.ui.util.dialogs.LocalizedStrings;

public class StringResources extends LocalizedStrings {
}
