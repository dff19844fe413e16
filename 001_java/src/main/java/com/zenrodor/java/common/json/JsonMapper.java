/*
 * Shared JSON and XML mappers: the 001 face of serialization.Parsers. The JSON mappers are the
 * Jackson-backed JacksonParser (unknown fields are ignored), the XML readers the simple-xml backed
 * XmlParser. The static fields are the names under which the files reach them; JsonSerializer
 * offers the JSON mapper's calls as static methods.
 */
package com.zenrodor.java.common.json;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;


import com.zenrodor.java.serialization.Parser;
import com.zenrodor.java.serialization.Parsers;

import java.util.List;
import java.util.Map;

public final class JsonMapper {
    public static final Parser INSTANCE = Parsers.json;
    public static final Parser DEFAULT = Parsers.json;
    public static final Parser MAPPER = Parsers.xml;
    public static final Parser instance = Parsers.json;
    public static final Parser writer = Parsers.json;
    public static final Parser jsonWriter = Parsers.json;
    public static final Parser jsonSerializer = Parsers.json;
    public static final Parser reader = Parsers.xml;
    public static final Parser xmlReader = Parsers.xml;
    public static final Parser xmlSerializer = Parsers.xml;

    private JsonMapper() {
    }

    /**
     * Static access to the JSON mapper.
     */
    public static final class JsonSerializer {
        public static final Parser INSTANCE = Parsers.json;
        public static final Parser instance = Parsers.json;
        public static final Parser mapper = Parsers.json;

        private JsonSerializer() {
        }

        public static <T> T read(String value, Class<T> type) throws JsonException {
            return Parsers.json.read(value, type);
        }

        public static <T> List<T> readList(String value, Class<T> type) throws JsonException {
            return Parsers.json.readList(value, type);
        }

        public static Map<String, Object> parse(String value) throws JsonException {
            return Parsers.json.readDictionaryFromString(value);
        }

        public static Map<String, Object> readMap(String value) throws JsonException {
            return Parsers.json.readDictionaryFromString(value);
        }

        public static <T> T deserialize(byte[] data, Class<T> type) throws JsonException {
            return Parsers.json.readFromBytes(data, type);
        }

        public static String serialize(Object object) throws JsonException {
            return Parsers.json.writeAsString(object);
        }

        public static String write(Object object) throws JsonException {
            return Parsers.json.writeAsString(object);
        }

        public static String toJson(Object object) throws JsonException {
            return Parsers.json.writeAsString(object);
        }

        public static byte[] toBytes(Object object) throws JsonException {
            return Parsers.json.writeAsBytes(object);
        }
    }
}
