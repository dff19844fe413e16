/*
 * Reads and writes the fixed binary prefix that comes before a header's JSON. The prefix is a
 * four-character ASCII id, three 4-byte lengths (JSON, data, padding) and a 32-byte MAC, 48 bytes
 * in all. The stream constructor reads that prefix, rejects a wrong id and decodes the lengths and
 * MAC. The length constructor builds a prefix for writing, and writeTo emits the same layout with
 * the MAC supplied by the caller. Each offset is chained from the field before it, so changing one
 * size shifts every later offset.
 */
package com.zenrodor.java.header;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.zenrodor.java.crypto.util.ByteUtils;

public class RawHeader implements RawHeaderPart {

	public static String id = "bc01";
	public static int idOffset = 0;
	public static int idLength = 4;
	public static int jsonLengthOffset = idOffset + idLength;
	public static int jsonLengthSize = 4;
	public static int dataLengthOffset = jsonLengthOffset + jsonLengthSize;
	public static int dataLengthSize = 4;
	public static int paddingLengthOffset = dataLengthOffset + dataLengthSize;
	public static int paddingLengthSize = 4;
	public static int macOffset = paddingLengthOffset + paddingLengthSize;
	public static int macLength = 32;

	public int paddingLength;
	public int jsonLength;
	public int dataLength;

	public byte[] mac;

	/**
	 * This constructor sets no MAC; mac stays null until writeTo supplies one.
	 */
	public RawHeader(int jsonLength, int dataLength, int paddingLength) {
		this.jsonLength = jsonLength;
		this.dataLength = dataLength;
		this.paddingLength = paddingLength;
	}

	public RawHeader(InputStream is) throws IOException, HeaderException {
		byte[] headerBytes = RawHeader.readPrefix(is);
		String actualId = new String(ByteUtils.copyOfRange(headerBytes, RawHeader.idOffset, RawHeader.idLength), "US-ASCII");

		if (!actualId.equals(id)) {
			throw new HeaderException();
		}

		this.jsonLength = ByteUtils.getInt(headerBytes, RawHeader.jsonLengthOffset);
		this.dataLength = ByteUtils.getInt(headerBytes, RawHeader.dataLengthOffset);
		this.paddingLength = ByteUtils.getInt(headerBytes, RawHeader.paddingLengthOffset);

		this.mac = ByteUtils.copyOfRange(headerBytes, RawHeader.macOffset, RawHeader.macLength);
	}

	public static int getPrefixLength() {
		return idLength + jsonLengthSize + dataLengthSize + paddingLengthSize + macLength;
	}

	/**
	 * Loops because a single read may return fewer bytes than requested. At end of stream it stops
	 * early and returns the buffer with the unread tail left as zeros, so a truncated stream is
	 * not reported here and must be caught by the id and length checks.
	 */
	public static byte[] readPrefix(InputStream is) throws IOException {
		byte[] result = new byte[getPrefixLength()];
		int offset = 0;
		while (offset < result.length) {
			int count = is.read(result, offset, result.length - offset);
			if (count < 0) {
				break;
			}
			offset += count;
		}

		return result;
	}

	@Override
	public int getPaddingLength() {
		return paddingLength;
	}

	@Override
	public void setPaddingLength(int paddingLength) {
		this.paddingLength = paddingLength;
	}

	@Override
	public int getJsonLength() {
		return jsonLength;
	}

	@Override
	public void setJsonLength(int jsonLength) {
		this.jsonLength = jsonLength;
	}

	@Override
	public int getDataLength() {
		return dataLength;
	}

	@Override
	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	@Override
	public void writeTo(OutputStream os, byte[] mac, boolean isEncrypted) throws IOException {
		os.write(id.getBytes("US-ASCII"));
		os.write(ByteUtils.getBytes(this.jsonLength));
		os.write(ByteUtils.getBytes(this.dataLength));
		os.write(ByteUtils.getBytes(this.paddingLength));

		// Keeps the MAC just written so this object matches what went to the stream.
		this.mac = mac;

		os.write(this.mac);
	}
}
