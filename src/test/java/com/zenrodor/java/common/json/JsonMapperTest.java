package com.zenrodor.java.common.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import com.zenrodor.java.core.AppInfo;
import com.zenrodor.java.core.PlatformProvider;
import com.zenrodor.java.core.TestPlatform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class JsonMapperTest {
    private static PlatformProvider previousProvider;

    @BeforeAll
    static void installPlatform() {
        // parse failures are logged, and the logger asks the platform whether this is a debug build
        previousProvider = AppInfo.provider;
        AppInfo.provider = TestPlatform.release();
    }

    @AfterAll
    static void restorePlatform() {
        AppInfo.provider = previousProvider;
    }

    public static class Item {
        @JsonProperty("name")
        public String name;
        @JsonProperty("size")
        public long size;
    }

    @Test
    void readIgnoresUnknownFieldsAndRoundTrips() throws Exception {
        Item item = JsonMapper.JsonSerializer.read("{\"name\":\"a.txt\",\"size\":3,\"etag\":\"x\",\"nested\":{\"k\":1}}", Item.class);
        assertEquals("a.txt", item.name);
        assertEquals(3, item.size);

        Item again = JsonMapper.INSTANCE.read(JsonMapper.JsonSerializer.write(item), Item.class);
        assertEquals("a.txt", again.name);
        assertEquals(3, again.size);

        List<Item> items = JsonMapper.instance.readList("[{\"name\":\"b\",\"unknown\":null}]", Item.class);
        assertEquals("b", items.get(0).name);
    }

    @Test
    void parseGivesTheObjectAsMap() throws Exception {
        Map<String, Object> map = JsonMapper.JsonSerializer.parse("{\"tokens\":{\"access_token\":\"t\"},\"passwordKey\":\"p\"}");
        assertEquals("p", map.get("passwordKey"));
        assertEquals("t", ((Map<?, ?>) map.get("tokens")).get("access_token"));
    }

    @Test
    void malformedInputFailsWithJsonException() {
        assertThrows(JsonException.class, () -> JsonMapper.JsonSerializer.read("{\"name\":", Item.class));
        assertThrows(JsonException.class, () -> JsonMapper.DEFAULT.read("not json", Item.class));
        assertThrows(JsonException.class, () -> JsonMapper.xmlReader.read("<broken", Item.class));
    }
}
