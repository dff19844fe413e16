/*
 * Reads and writes the fixed binary prefix of a file header. The prefix is a four-character ASCII
 * version id, three 4-byte integer slots for the JSON length, the zero-filler length and the
 * cipher pad count, and a 32-byte MAC. The stream constructor fills every field from that layout
 * and rejects unknown ids. writeTo emits the same fields in the same order and stores the MAC it
 * is given. FileHeader keeps one instance and updates its lengths before writing.
 */
package com.zenrodor.java.container.file.header;

import com.zenrodor.java.crypto.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class BinaryHeaderPart implements HeaderPart {
    public static String idV1 = "bc01";
    public static String idV2 = "bc02";

    public static int idOffset = 0;
    public static int idLength = 4;

    /**
     * Each offset is the previous offset plus that field's size: id at 0, JSON length at 4, filler
     * length at 8, pad count at 12 and MAC at 16.
     */
    public static int jsonLengthOffset = idOffset + idLength;
    public static int jsonLengthSize = 4;

    public static int headerLengthOffset = jsonLengthOffset + jsonLengthSize;
    public static int headerLengthSize = 4;

    public static int paddingLengthOffset = headerLengthOffset + headerLengthSize;
    public static int paddingLengthSize = 4;

    public static int macOffset = paddingLengthOffset + paddingLengthSize;
    public static int macLength = 32;

    public String id;
    public int jsonLength;
    public int headerLength;
    public int paddingLength;

    public byte[] mac;

    public BinaryHeaderPart(String id, int jsonLength, int headerLength, int paddingLength) {
        this.id = id;
        this.jsonLength = jsonLength;
        this.headerLength = headerLength;
        this.paddingLength = paddingLength;
    }

    public BinaryHeaderPart(InputStream inputStream) throws IOException, HeaderException {
        byte[] rawHeaderBytes = readFixedPart(inputStream);

        // Any id other than the two known ones raises HeaderException before any length is read.
        String id = new String(ByteUtils.slice(rawHeaderBytes, idOffset, idLength), Charset.forName("US-ASCII"));

        if (id.equals(idV1) || id.equals(idV2)) {
            this.id = id;
        } else {
            throw new HeaderException();
        }

        this.jsonLength = ByteUtils.getInt(rawHeaderBytes, jsonLengthOffset);
        this.headerLength = ByteUtils.getInt(rawHeaderBytes, headerLengthOffset);
        this.paddingLength = ByteUtils.getInt(rawHeaderBytes, paddingLengthOffset);

        this.mac = ByteUtils.slice(rawHeaderBytes, macOffset, macLength);
    }

    public static int getFixedSize() {
        // 4 + 4 + 4 + 4 + 32 = 48 bytes, which must agree with the offsets above for reads and
        // writes to line up.
        return idLength + jsonLengthSize + headerLengthSize + paddingLengthSize + macLength;
    }

    public static byte[] readFixedPart(InputStream inputStream) throws IOException {
        byte[] rawHeaderBytes = new byte[getFixedSize()];
        int offset = 0;
        // InputStream.read may return fewer bytes than asked, so this loops until the buffer is
        // full. At end of stream the loop stops without an error, and the unread tail stays zero.
        while (offset < rawHeaderBytes.length) {
            int count = inputStream.read(rawHeaderBytes, offset, rawHeaderBytes.length - offset);
            if (count < 0) {
                break;
            }
            offset += count;
        }

        return rawHeaderBytes;
    }

    public String getId() {
        return id;
    }

    public int getPaddingLength() {
        return paddingLength;
    }

    public void setPaddingLength(int paddingLength) {
        this.paddingLength = paddingLength;
    }

    public int getJsonLength() {
        return jsonLength;
    }

    public void setJsonLength(int jsonLength) {
        this.jsonLength = jsonLength;
    }

    public int getHeaderLength() {
        return headerLength;
    }

    public void setHeaderLength(int headerLength) {
        this.headerLength = headerLength;
    }

    /**
     * Fields are written in offset order. Readers take exactly 32 bytes from offset 16, so a MAC
     * of another length shifts the JSON that follows.
     */
    public void writeTo(OutputStream stream, byte[] mac, boolean paddedHeader) throws IOException {
        stream.write(id.getBytes("US-ASCII"));
        stream.write(ByteUtils.getBytes(jsonLength));
        stream.write(ByteUtils.getBytes(headerLength));
        stream.write(ByteUtils.getBytes(paddingLength));
        this.mac = mac;
        stream.write(this.mac);
    }
}
