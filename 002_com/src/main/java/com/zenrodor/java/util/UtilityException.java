/*
 * Exception that JsonHelper throws after logging a failed conversion. It adds no members of its
 * own.
 */
package com.zenrodor.java.util;

import com.zenrodor.java.helper.JsonHelperException;

public class UtilityException extends JsonHelperException
{
}
