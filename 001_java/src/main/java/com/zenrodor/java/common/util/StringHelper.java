/*
 * The name under which a provider file reaches support.StringUtils.
 */
package com.zenrodor.java.common.util;

import com.zenrodor.java.support.StringUtils;

public class StringHelper extends StringUtils {
}
