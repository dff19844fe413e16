/*
 * Kinds of drive a drive description can report, matched by constant name.
 */
package com.zenrodor.java.onedrive.model;

public enum DriveType {

    documentLibrary,

    business,

    personal,
}
