/*
 * The desktop's LocalFile as the path factory names it: a file of the local disk behind
 * java.io.File, exactly as LocalFile2.
 */
package com.zenrodor.java.common.file;

import com.zenrodor.java.file.LocalFile2;

public class LocalFileImpl extends LocalFile2 {

    public LocalFileImpl(String path) {
        super(path);
    }
}
