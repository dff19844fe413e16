/*
 * Lists the authentication states an AuthEvent can carry. Each tag string equals its constant's
 * name. AuthEvent.toString prints the tag, so renaming a tag changes that printed output.
 */
package com.zenrodor.java.c.h.status;

public enum Status {

    Idle("Idle"),

    Busy("Busy"),

    RequireCredentials("RequireCredentials"),

    RequireCurrentPassphrase("RequireCurrentPassphrase"),

    RequireInAppPurchase("RequireInAppPurchase"),

    RequireNewPassphrase("RequireNewPassphrase"),

    Session("Session");

    private String tag;

    Status(String tag) {
        this.tag = tag;
    }

    public final String getTag() {
        return tag;
    }
}
