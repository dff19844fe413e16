package com.zenrodor.java.storage.model;

import java.util.EnumSet;

/*
 * Converts between a set of Permission attribute bits and the int they are stored as.
 */
public class AttributeFlags {
    // collects every attribute whose bits are all set in the given value
    public static EnumSet<Permission> fromValue(int value) {
        EnumSet<Permission> ret = EnumSet.noneOf(Permission.class);
        for(Permission attr : Permission.values()) {
            if ((attr.value & value) == attr.value) {
                ret.add(attr);
            }
        }
        return ret;
    }

    public static int toValue(EnumSet<Permission> fileAttributes) {
        int ret = 0;
        for(Permission attr : fileAttributes) {
            ret += attr.value;
        }
        return ret;
    }

    public static EnumSet<Permission> decode(int value) {
        return fromValue(value);
    }

    public static EnumSet<Permission> getPermissions(int value) {
        return fromValue(value);
    }

    public static EnumSet<Permission> parse(int value) {
        return fromValue(value);
    }

    public static int encode(EnumSet<Permission> fileAttributes) {
        return toValue(fileAttributes);
    }
}
