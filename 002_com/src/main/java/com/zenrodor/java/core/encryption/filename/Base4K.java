/*
 * Encodes bytes as Unicode characters carrying 12 bits each, and decodes them back. encode reads
 * three nibbles at a time, adds offsetSecondary and writes each value through toUtf8Bytes. A
 * leftover byte or nibble becomes one last character at offsetHigh. decode reads UTF-8 sequences
 * with readUtf8Char, checks their ranges and rebuilds three bytes from each pair of characters,
 * trying the offsetPrimary block before offsetSecondary.
 */
package com.zenrodor.java.core.encryption.filename;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Base4K implementation to encode byte arrays.
 * Every 12 bits of input become one character of a 4096 character block,
 * written out as UTF-8 bytes.
 *
 */
public class Base4K {
	/**
	 * Start of the 256-wide range used only by the final character, which holds a trailing byte or
	 * nibble.
	 */
	private static final int offsetHigh = 16384;
	private static final int offsetPrimary = 24576;
	private static final int offsetSecondary = 20480;
	private static final int byteRange = 256;
	private static final int blockSize = 4096;
	
	/**
	 * Picks the UTF-8 length from the code point's range; encode's values, 16384 to 24575, always
	 * take three bytes.
	 */
	private static byte[] toUtf8Bytes(int utf8Char) {
    	byte[] bytes;
    	
    	if (utf8Char > 0xFFFF) {
            bytes = new byte[4];
            bytes[0] = (byte) (0xF0 | ((utf8Char >> 18) & 0x7));
            bytes[1] = (byte) (0x80 | ((utf8Char >> 12) & 0x3F));
            bytes[2] = (byte) (0x80 | ((utf8Char >> 6) & 0x3F));
            bytes[3] = (byte) (0x80 | (utf8Char & 0x3F));
        } else if (utf8Char > 0x7FF) {
            bytes = new byte[3];
            bytes[0] = (byte) (0xE0 | ((utf8Char >> 12) & 0xF));
            bytes[1] = (byte) (0x80 | ((utf8Char >> 6) & 0x3F));
            bytes[2] = (byte) (0x80 | (utf8Char & 0x3F));
        } else if (utf8Char > 0x7F) {
            bytes = new byte[2];
            bytes[0] = (byte) (0xC0 | ((utf8Char >> 6) & 0x1F));
            bytes[1] = (byte) (0x80 | (utf8Char & 0x3F));
        } else {
            bytes = new byte[1];
            bytes[0] = (byte) (0x00 | (utf8Char & 0x7F));
        }
    	
		return bytes;
	}

	private static int readUtf8Char(byte[] utf8Byte, int offset, int sequenceLength) {
    	int c = 0;
    	
    	switch (sequenceLength) {
        case 1: {
            c |= utf8Byte[offset];
            break;
        }
        case 2: {
            c |= (utf8Byte[offset+0] & 0x1F) << 6;
            c |= (utf8Byte[offset+1] & 0x3F) << 0;
            break;
        }
        case 3: {
            c |= (utf8Byte[offset+0] & 0x0F) << 12;
            c |= (utf8Byte[offset+1] & 0x3F) << 6;
            c |= (utf8Byte[offset+2] & 0x3F) << 0;
            break;
        }
        case 4: {
            c |= (utf8Byte[offset+0] & 0x07) << 18;
            c |= (utf8Byte[offset+1] & 0x3F) << 12;
            c |= (utf8Byte[offset+2] & 0x3F) << 6;
            c |= (utf8Byte[offset+3] & 0x3F) << 0;
            break;
        }
        }
    	
    	return c;
	}

	public static byte[] encode(byte[] data) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		// i counts nibbles, three per character, and the loop runs while three remain; for {0xAB,
		// 0xCD} only i=0 runs, giving 0xABC.
		for (int i = 0; i < (data.length << 1) - 2; i += 3) {
			int utf16;
			// An even nibble starts at a byte's high half; an odd one takes that byte's low nibble
			// plus the whole next byte.
			if (i % 2 == 0) {
				utf16 = (data[i / 2] << 4) | ((data[i / 2 + 1] >>> 4) & 0xF);
			} else {
				utf16 = (data[i / 2] << 8) | (data[i / 2 + 1] & 0xFF);
			}
			// Drops bits above 12, including the sign bits from shifting a negative byte.
			utf16 &= 0x00000FFF;
			utf16 += offsetSecondary;

			bos.write(Base4K.toUtf8Bytes(utf16));
		}

		// Two nibbles left are the whole last byte and one is its low nibble, so 0xD becomes
		// 0x400D; none adds nothing, so empty input encodes to nothing.
		if ((data.length << 1) % 3 == 2) {
			bos.write(Base4K.toUtf8Bytes((data[data.length - 1] & 0xFF) + offsetHigh));
		} else if ((data.length << 1) % 3 == 1) {
			bos.write(Base4K.toUtf8Bytes((data[data.length - 1] & 0x0F) + offsetHigh));
		}

		return bos.toByteArray();
	}


	/**
	 * Malformed input still yields null from the byte overload.
	 */
	public static byte[] decode(String base4K) {
        try {
			return decode(base4K.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
		}
        
        return new byte[0];
	}

	/**
	 * Returns the decoded array, or null if the given one is malformed.
	 */
	public static byte[] decode(byte[] utf8Byte) {
        byte[] decoded = null;

        if ((decoded = decode(utf8Byte, offsetPrimary)) == null) {
            decoded = decode(utf8Byte, offsetSecondary);
        }

        return decoded;
	}

	/**
	 * Returns null on a truncated sequence or an out-of-range character.
	 */
	private static byte[] decode(byte[] utf8Byte, int offset) {
		ByteArrayOutputStream blockAggregate = new ByteArrayOutputStream();

		List<Integer> utf16 = new ArrayList<Integer>();

		for (int i = 0; i < utf8Byte.length;) {
			int byteSequenceLength = 1;
			
			if ((utf8Byte[i] & 0x80) == 0)
				byteSequenceLength = 1;
			else if ((utf8Byte[i] & 0x20) == 0)
				byteSequenceLength = 2;
			else if ((utf8Byte[i] & 0x10) == 0)
				byteSequenceLength = 3;
			else
				byteSequenceLength = 4;

			if (i + byteSequenceLength > utf8Byte.length)
				return null;

			int utf8Char = readUtf8Char(utf8Byte, i, byteSequenceLength);
			i += byteSequenceLength;

			// Characters must lie in the chosen block; only the last may instead fall in the
			// offsetHigh range.
			if (!((utf8Char >= offset && utf8Char < offset + blockSize) || 
					(i >= utf8Byte.length && utf8Char >= offsetHigh && utf8Char < offsetHigh + byteRange)))
				return null;
			
			utf16.add(utf8Char);
		}

		Integer[] arrayUtf16 = utf16.toArray(new Integer[0]);

		for (int i = 0; i < arrayUtf16.length; ++i) {
			if (arrayUtf16[i] >= offset) {
				// base 4K block
				arrayUtf16[i] -= offset;

				// An even character gives its top 8 bits; the next odd one joins the previous low
				// nibble with its own top nibble, then gives its low byte, so 0xABC, 0xDEF yield
				// 0xAB, 0xCD, 0xEF.
				if (i % 2 == 0)
					blockAggregate.write((byte) (arrayUtf16[i] >>> 4));
				else {
					blockAggregate.write((byte) ((arrayUtf16[i - 1] << 4) | ((arrayUtf16[i] & 0x0F00) >>> 8)));
					blockAggregate.write((byte) (int) (arrayUtf16[i]));
				}
			} else {
				// base byterange
				arrayUtf16[i] -= offsetHigh;

				// An even tail is a whole byte; an odd one completes the previous leftover nibble,
				// so 0xABC then 0xD give 0xCD.
				if (i % 2 == 0)
					blockAggregate.write((byte) (int) (arrayUtf16[i]));
				else {
					blockAggregate.write((byte) ((arrayUtf16[i - 1] << 4) | (arrayUtf16[i] & 0x0F) & 0xFF));
					
					// byte-range is 8 bit wide, this is the last character in this cipher
					break;
				}
			}
		}

		return blockAggregate.toByteArray();
	}
	
	
	/**
	 * Any exception, such as from a null argument, yields false.
	 */
	public static boolean isBase4K(String data) {
        try {
        	return decode(data.getBytes("UTF-8")) != null;
        } catch (Exception e) {
        }
        
        return false;
	}
}
