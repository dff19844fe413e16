/*
 * Converts between JSON and Java values with one shared Jackson ObjectMapper: strings, byte
 * arrays, files and streams go in or out as typed objects, lists or string-keyed maps. Every
 * method wraps a single mapper call. On failure it logs the Jackson exception through the common
 * logger and throws a new ParserException. That exception carries no cause, so the log is the only
 * record of what went wrong.
 */
package com.zenrodor.java.serialization;

import com.zenrodor.java.logging.Logger;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JacksonParser implements Parser {
	/**
	 * Built once in the constructor and used by every method, so any setting changed here, or by a
	 * subclass, affects all reads and writes.
	 */
	protected ObjectMapper mapper;

	public JacksonParser() {
		mapper = new ObjectMapper();
		// JSON fields with no matching Java property are skipped instead of failing the read: for
		// example {"id":1,"extra":2} read into a class with only id yields an object with id 1.
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	public <T> T read(String value, Class<T> type) throws ParserException {
		try {
			return mapper.readValue(value, type);
		} catch (JsonParseException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		} catch (JsonMappingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		}
	}

	public String writeAsString(Object object) throws ParserException {
		try {
			return mapper.writeValueAsString(object);
		} catch (JsonProcessingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser write-as-string", ex);
			throw new ParserException();
		}
	}

	/**
	 * The type argument is not passed to the writer; the list is written through a writer built
	 * from an anonymous TypeReference.
	 */
	public <T> String writeListAsString(Object object, Class<T> type) throws ParserException {
		try {
			return mapper.writerWithType(new TypeReference<T>() {}).writeValueAsString(object);
		} catch (JsonProcessingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser write-list-as-string", ex);
			throw new ParserException();
		}
	}

	public <T> List<T> readList(String value, Class<T> type) throws ParserException {
		try {
			// Without this collection type, erasure would leave Jackson to read each element as a
			// map. Here "[{\"id\":1}]" with type Item becomes an ArrayList holding one Item.
			CollectionType typeReference = TypeFactory.defaultInstance().constructCollectionType(ArrayList.class, type);
			return mapper.readValue(value, typeReference);
		} catch (JsonParseException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-list", ex);
			throw new ParserException();
		} catch (JsonMappingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-list", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-list", ex);
			throw new ParserException();
		}
	}

	@Override
	public Map<String, Object> readDictionaryFromFile(File file) throws ParserException {
		try {
			// The anonymous TypeReference subclass keeps the Map<String, Object> generic type at
			// runtime. Nested JSON objects come back as maps, arrays as lists, and numbers as
			// boxed Integer, Long or Double as their size requires.
			return mapper.readValue(file, new TypeReference<Map<String, Object>>() {});
		} catch (JsonParseException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		} catch (JsonMappingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		}
	}

	@Override
	public Map<String, Object> readDictionaryFromString(String value) throws ParserException {
		try {
			return mapper.readValue(value, new TypeReference<Map<String, Object>>() {});
		} catch (JsonParseException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		} catch (JsonMappingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		}
	}

	@Override
	public Map<String, Object> readDictionaryFromStream(InputStream value) throws ParserException {
		try {
			// With Jackson's default settings the mapper closes the input stream once it has read
			// it, so callers should not reuse the stream afterwards.
			return mapper.readValue(value, new TypeReference<Map<String, Object>>() {});
		} catch (JsonParseException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		} catch (JsonMappingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read-dictionary", ex);
			throw new ParserException();
		}
	}

	@Override
	public <T> T readFromFile(File file, Class<T> type) throws ParserException {
		try {
			return mapper.readValue(file, type);
		} catch (JsonParseException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		} catch (JsonMappingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		}
	}

	@Override
	public void writeToFile(File file, Object object) throws ParserException {
		try {
			// Writes the whole serialized object to the file, creating the file or replacing what
			// it held.
			mapper.writeValue(file, object);
		} catch (JsonProcessingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser write", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser write", ex);
			throw new ParserException();
		}
	}

	@Override
	public void writeToStream(OutputStream stream, Object object) throws ParserException {
		try {
			// With Jackson's default settings the output stream is closed after writing, so
			// nothing more can be appended to it by the caller.
			mapper.writeValue(stream, object);
		} catch (JsonProcessingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser write", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser write", ex);
			throw new ParserException();
		}
	}

	@Override
	public <T> T readFromBytes(byte[] data, Class<T> type) throws ParserException {
		try {
			// Jackson detects whether the bytes are UTF-8, UTF-16 or UTF-32 encoded, so callers
			// pass the raw bytes without decoding them first.
			return mapper.readValue(data, type);
		} catch (JsonParseException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		} catch (JsonMappingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		} catch (IOException ex) {
			Logger.getCommon().errorWithThrowable("json-parser read", ex);
			throw new ParserException();
		}
	}

	@Override
	public byte[] writeAsBytes(Object object) throws ParserException {
		try {
			// The bytes are UTF-8 encoded JSON, which readFromBytes can read back into an object.
			return mapper.writeValueAsBytes(object);
		} catch (JsonProcessingException ex) {
			Logger.getCommon().errorWithThrowable("json-parser write-as-bytes", ex);
			throw new ParserException();
		}
	}
}
