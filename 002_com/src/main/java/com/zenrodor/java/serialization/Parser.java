/*
 * Declares a format-neutral contract for turning objects into strings, bytes, files or streams and
 * back, including reading untyped string-keyed maps. Each operation reports failure as
 * ParserException. Parsers exposes one implementation per format, and XmlParser is the XML one.
 * The default methods only forward to the core operations, so an implementation needs to provide
 * just the abstract ones.
 */
package com.zenrodor.java.serialization;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

public interface Parser {
    <T> T read(String value, Class<T> type) throws ParserException;
    /**
     * Logger renders each queued entry through this method on Parsers.json.
     */
    String writeAsString(Object object) throws ParserException;
    <T> String writeListAsString(Object object, Class<T> type) throws ParserException;

    <T> List<T> readList(String value, Class<T> type) throws ParserException;

    /**
     * The three dictionary readers take the same kind of input from a file, a string or a stream
     * and return it as a map with string keys.
     */
    Map<String, Object> readDictionaryFromFile(File file) throws ParserException;
    Map<String, Object> readDictionaryFromString(String value) throws ParserException;
    Map<String, Object> readDictionaryFromStream(InputStream value) throws ParserException;

    <T> T readFromFile(File file, Class<T> type) throws ParserException;
    void writeToFile(File file, Object object) throws ParserException;
    void writeToStream(OutputStream stream, Object object) throws ParserException;

    <T> T readFromBytes(byte[] data, Class<T> type) throws ParserException;
    byte[] writeAsBytes(Object object) throws ParserException;

    // Names under which the files call the calls above.
    default String serialize(Object object) throws ParserException {
        return writeAsString(object);
    }

    default void serialize(OutputStream stream, Object object) throws ParserException {
        writeToStream(stream, object);
    }

    default String write(Object object) throws ParserException {
        return writeAsString(object);
    }

    default String toJson(Object object) throws ParserException {
        return writeAsString(object);
    }

    default byte[] toJsonBytes(Object object) throws ParserException {
        return writeAsBytes(object);
    }

    default byte[] toBytes(Object object) throws ParserException {
        return writeAsBytes(object);
    }

    /**
     * The two parse overloads map to the string and stream dictionary readers; no file variant
     * exists.
     */
    default Map<String, Object> parse(String value) throws ParserException {
        return readDictionaryFromString(value);
    }

    default Map<String, Object> parse(InputStream stream) throws ParserException {
        return readDictionaryFromStream(stream);
    }

    /**
     * deserialize and fromJson both only forward to readFromBytes, so fromJson on an XML parser
     * still reads XML.
     */
    default <T> T deserialize(byte[] data, Class<T> type) throws ParserException {
        return readFromBytes(data, type);
    }

    default <T> T fromJson(byte[] data, Class<T> type) throws ParserException {
        return readFromBytes(data, type);
    }
}
