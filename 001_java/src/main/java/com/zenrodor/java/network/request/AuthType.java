/*
 * Authentication schemes an AuthConfig can name; NONE is the default when there are no
 * credentials.
 */
package com.zenrodor.java.network.request;

public enum AuthType {
    BASIC, DIGEST, UNDEFINED, NONE
}
