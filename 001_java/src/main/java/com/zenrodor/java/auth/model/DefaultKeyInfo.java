/*
 * ProgressEvent with no data, whose type alone carries its meaning.
 */
package com.zenrodor.java.auth.model;

import com.zenrodor.java.event.ProgressEvent;

public class DefaultKeyInfo extends ProgressEvent
{
}
