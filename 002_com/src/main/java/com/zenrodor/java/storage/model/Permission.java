package com.zenrodor.java.storage.model;

/*
 * Attribute bits of a storage item (file system attributes plus the app's own flags), stored as
 * one int through AttributeFlags.
 */
public enum Permission {

    ReadOnly(0x0001),
    Hidden(0x0002),
    System(0x0004),
    Directory(0x0010),
    Archive(0x0020),
    Device(0x0040),
    Normal(0x0080),
    Temporary(0x0100),
    SparseFile(0x0200),
    ReparsePoint(0x0400),
    Compressed(0x0800),
    Offline(0x1000),
    NotContentIndexed(0x2000),
    IntegrityStream(0x8000),
    Virtual(0x10000),
    NoScrubData(0x20000),
    None(0x00100000),
    Unknown(0x00200000),
    PublicRead(0x00400000),
    Encrypted(0x00800000),
    Access(0x01000000),
    Placeholder(0x02000000),
    Favorite(0x04000000),
    CacheOnly(0x08000000),
    Empty(0x10000000);

    int value;

    Permission(int value) {
        this.value = value;
    }

}
