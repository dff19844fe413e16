package com.zenrodor.java.common.encoding;

import com.zenrodor.java.core.Codec;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class Base64Test {
    private static final byte[] DATA = new byte[100];

    static {
        for (int i = 0; i < DATA.length; i++) {
            DATA[i] = (byte) (i * 7 - 3);
        }
    }

    @Test
    void defaultWrapsLinesAndNoWrapDoesNot() {
        String wrapped = Base64.encodeToString(DATA, Base64.DEFAULT);
        String[] lines = wrapped.split("\n");
        assertEquals(76, lines[0].length());
        assertTrue(wrapped.endsWith("\n"));

        String flat = Base64.encodeToString(DATA, Base64.NO_WRAP);
        assertFalse(flat.contains("\n"));
        assertEquals(flat, Codec.encode(DATA, 2));
        // decoding skips the line breaks of the default form
        assertArrayEquals(DATA, Base64.decode(wrapped, Base64.DEFAULT));
        assertArrayEquals(DATA, Codec.decode(flat, 0));
    }

    @Test
    void flagsElevenAreUrlSafeWithoutPadding() {
        byte[] bytes = "??>>~~~".getBytes(StandardCharsets.US_ASCII);
        String encoded = Base64.encodeToString(bytes, 11);
        assertEquals("Pz8-Pn5-fg", encoded);
        assertArrayEquals(bytes, Base64.decode(encoded, 11));
    }
}
