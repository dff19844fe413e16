/*
 * A JSON parser object over the shared Jackson mapper (serialization.Parsers.json, unknown fields
 * ignored), for code that holds or extends a parser instead of calling JsonMapper statically.
 */
package com.zenrodor.java.common.json;

import com.zenrodor.java.serialization.Parsers;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

public class JsonParser {

    public <T> T read(String json, Class<T> type) throws JsonException {
        return Parsers.json.read(json, type);
    }

    public String serialize(Object object) throws JsonException {
        return Parsers.json.writeAsString(object);
    }

    public Map<String, Object> parse(String json) throws JsonException {
        return Parsers.json.readDictionaryFromString(json);
    }

    public Map<String, Object> readMap(File file) throws JsonException {
        return Parsers.json.readDictionaryFromFile(file);
    }

    public Map<String, Object> readMap(InputStream inputStream) throws JsonException {
        return Parsers.json.readDictionaryFromStream(inputStream);
    }
}
