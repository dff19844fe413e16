/*
 * Implements the Parser contract for XML with a Simple XML Persister, reading and writing single
 * objects through strings, files, streams and UTF-8 bytes. List and dictionary operations are not
 * supported: those methods log an error and always throw. Every caught failure is logged through
 * the Common logger together with the exception, then rethrown as a ParserException without a
 * message, so the cause appears only in the log.
 */
package com.zenrodor.java.serialization;

import com.zenrodor.java.logging.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class XmlParser implements Parser {

	private Serializer serializer;

	public XmlParser() {
		// One Persister per parser instance, reused by every call.
		serializer = new Persister();
	}

	@Override
	public <T> T read(String value, Class<T> type) throws ParserException {
		try {
			// The Persister reads the XML from the string itself and builds an instance of type.
			return serializer.read(type, value);
		} catch (Exception ex) {
			Logger.getCommon().errorWithThrowable("xml-parser read", ex);
			// The caught exception is not attached, so callers learn only that the read failed.
			throw new ParserException();
		}
	}

	@Override
	public <T> List<T> readList(String value, Class<T> type) throws ParserException {
		// Always fails, whatever the input.
		Logger.getCommon().error("xml-parser read-list | not implemented");
		throw new ParserException();
	}

	@Override
	public Map<String, Object> readDictionaryFromFile(File file) throws ParserException {
		Logger.getCommon().error("xml-parser read-dictionary | not implemented");
		throw new ParserException();
	}

	@Override
	public Map<String, Object> readDictionaryFromString(String value) throws ParserException {
		Logger.getCommon().error("xml-parser read-dictionary | not implemented");
		throw new ParserException();
	}

	@Override
	public Map<String, Object> readDictionaryFromStream(InputStream value) throws ParserException {
		Logger.getCommon().error("xml-parser read-dictionary | not implemented");
		throw new ParserException();
	}

	@Override
	public String writeAsString(Object object) throws ParserException {
		try {
			Writer writer = new StringWriter();
			// Writing into an in-memory buffer means a failure part-way returns no partial text.
			serializer.write(object, writer);
			return writer.toString();
		} catch (Exception ex) {
			Logger.getCommon().errorWithThrowable("xml-parser write-as-string", ex);
			throw new ParserException();
		}
	}

	@Override
	public <T> String writeListAsString(Object object, Class<T> type) throws ParserException {
		Logger.getCommon().error("xml-parser write-list-as-string | not implemented");
		throw new ParserException();
	}

	@Override
	public <T> T readFromFile(File file, Class<T> type) throws ParserException {
		try {
			return serializer.read(type, file);
		} catch (Exception ex) {
			Logger.getCommon().errorWithThrowable("xml-parser read", ex);
			throw new ParserException();
		}
	}

	@Override
	public void writeToFile(File file, Object object) throws ParserException {
		try {
			serializer.write(object, file);
		} catch (Exception ex) {
			Logger.getCommon().errorWithThrowable("xml-parser write", ex);
			throw new ParserException();
		}
	}

	@Override
	public void writeToStream(OutputStream stream, Object object) throws ParserException {
		try {
			serializer.write(object, stream);
		} catch (Exception ex) {
			Logger.getCommon().errorWithThrowable("xml-parser write", ex);
			throw new ParserException();
		}
	}

	@Override
	public <T> T readFromBytes(byte[] data, Class<T> type) throws ParserException {
		try {
			// The bytes are always decoded as UTF-8 before the Persister sees them.
			Reader reader = new InputStreamReader(new ByteArrayInputStream(data), "UTF-8");
			return serializer.read(type, reader);
		} catch (Exception ex) {
			Logger.getCommon().errorWithThrowable("xml-parser read", ex);
			throw new ParserException();
		}
	}

	@Override
	public byte[] writeAsBytes(Object object) throws ParserException {
		try {
			Writer writer = new StringWriter();
			serializer.write(object, writer);
			String xml = writer.toString();
			// Encodes as UTF-8, matching readFromBytes, so its output can be read back with it.
			return xml.getBytes("UTF-8");
		} catch (Exception ex) {
			Logger.getCommon().errorWithThrowable("xml-parser write-as-bytes", ex);
			throw new ParserException();
		}
	}
}
