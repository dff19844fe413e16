package com.zenrodor.java.storage.model;

import java.util.EnumSet;

public class FileAttributeUtils {
    // collects every attribute whose bits are all set in the given value
    public static EnumSet<FileAttribute> fromValue(int value) {
        EnumSet<FileAttribute> ret = EnumSet.noneOf(FileAttribute.class);
        for(FileAttribute attr : FileAttribute.values()) {
            if ((attr.value & value) == attr.value) {
                ret.add(attr);
            }
        }
        return ret;
    }

    public static int toValue(EnumSet<FileAttribute> fileAttributes) {
        int ret = 0;
        for(FileAttribute attr : fileAttributes) {
            ret += attr.value;
        }
        return ret;
    }
}
