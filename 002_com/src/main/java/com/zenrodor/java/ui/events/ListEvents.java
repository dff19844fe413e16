/*
 * Empty class with no members, fields or behavior.
 */
package com.zenrodor.java.ui.events;

public class ListEvents {

}
