/*
 * Membership roles; AbstractGroup compares a membership's type string with the OWNER constant's
 * name.
 */
package com.zenrodor.java.keyserver.membership;

public enum MemberType {

    OWNER, MEMBER;

}
