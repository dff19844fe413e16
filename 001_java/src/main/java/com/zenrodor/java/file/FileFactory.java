/*
 * Creates platform-specific LocalFile instances from a path or parent and name.
 */
package com.zenrodor.java.file;

public interface FileFactory {
    LocalFile fromPath(String path);
    LocalFile fromParentAndName(String parent, String name);
}
