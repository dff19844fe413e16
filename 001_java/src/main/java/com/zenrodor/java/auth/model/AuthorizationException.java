/*
 * StateEvent subtype with no fields or behaviour of its own, told apart only by its type.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.StateEvent;

public class AuthorizationException extends StateEvent
{
}
