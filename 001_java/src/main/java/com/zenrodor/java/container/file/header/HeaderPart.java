package com.zenrodor.java.container.file.header;

import java.io.IOException;
import java.io.OutputStream;

public interface HeaderPart {
    public String getId();

    public int getPaddingLength();

    public void setPaddingLength(int paddingLength);

    public int getJsonLength();

    public void setJsonLength(int jsonLength);

    public int getHeaderLength();

    public void setHeaderLength(int headerLength);

    public void writeTo(OutputStream stream, byte[] mac, boolean paddedFormat) throws IOException;

    /** FileEncryptionServiceImpl's name of getHeaderLength: the zero filler after the JSON. */
    default int getOffset() {
        return getHeaderLength();
    }

    /** FileEncryptionServiceImpl's name of getPaddingLength: the pad count of the last chunk. */
    default int getIvLength() {
        return getPaddingLength();
    }
}
