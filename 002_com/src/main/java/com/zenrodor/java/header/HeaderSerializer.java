package com.zenrodor.java.header;

import com.zenrodor.java.logging.Logger;
import com.zenrodor.java.serialization.ParserException;
import com.zenrodor.java.serialization.Parsers;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class HeaderSerializer {
	/**
	 * Parses a file header from json bytes
	 * <p>
	 * The method assumes that the bytes are UTF-8 encoded
	 *
	 * @param json the json bytes representing a file header
	 * @return the parsed file header
	 * @throws ParserException the json string does not represent a valid file
	 *                         header
	 */
	public static FileHeader parse(byte[] json) throws ParserException {
		try {
			String jsonStr = new String(json, "UTF-8");
			Logger.getCore().debug("json-header-parser read", jsonStr);

			return Parsers.json.read(jsonStr, FileHeader.class);
		} catch (UnsupportedEncodingException e) {
			throw new ParserException();
		}
	}

	/**
	 * Writes a file header object to the output stream
	 *
	 * @param fileHeader   the file header object to write
	 * @param outputStream the output stream to write the file header object to
	 * @throws ParserException an error occurred during file header serialization
	 */
	public static void writeTo(FileHeader fileHeader, OutputStream outputStream) throws ParserException, IOException {
		outputStream.write(Parsers.json.writeAsBytes(fileHeader));
	}

	/**
	 * Writes the <code>FileHeader</code> to a byte array
	 *
	 * @param fileHeader the file header object to write to a byte array
	 * @return the file header as a byte array
	 * @throws ParserException an error occurred during file header serialization
	 */
	public static byte[] toBytes(FileHeader fileHeader) throws ParserException {
		try {
			String jsonStr = Parsers.json.writeAsString(fileHeader);
			Logger.getCore().debug("json-header-parser get-bytes", jsonStr);

			return jsonStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ParserException();
		}
	}

	/**
	 * Gets the byte length of the <code>FileHeader</code>
	 *
	 * @param fileHeader the file header object
	 * @return the byte length of the file header
	 * @throws ParserException an error occurred during file header serialization
	 */
	public static int getByteLength(FileHeader fileHeader) throws ParserException {
		return toBytes(fileHeader).length;
	}
}
