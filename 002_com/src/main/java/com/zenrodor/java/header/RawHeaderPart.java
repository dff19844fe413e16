package com.zenrodor.java.header;

import java.io.IOException;
import java.io.OutputStream;

public interface RawHeaderPart {

	int getPaddingLength();

	void setPaddingLength(int paddingLength);

	int getJsonLength();

	void setJsonLength(int jsonLength);

	int getDataLength();

	void setDataLength(int dataLength);

	void writeTo(OutputStream os, byte[] mac, boolean isEncrypted) throws IOException;

	/** FileEncryptionService's name of getDataLength: the zero filler after the JSON. */
	default int getPaddedHeaderLength() {
		return getDataLength();
	}

	/** FileEncryptionService's name of getPaddingLength. */
	default int getPaddingSize() {
		return getPaddingLength();
	}
}
