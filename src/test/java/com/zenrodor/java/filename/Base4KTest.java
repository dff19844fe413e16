package com.zenrodor.java.filename;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class Base4KTest {

    @Test
    void encodedNamesDecodeToTheSameBytesForEveryTailLength() throws Exception {
        // lengths 1..7 cover a full 12-bit block, a byte tail and a nibble tail
        for (int length = 1; length <= 7; length++) {
            byte[] data = new byte[length];
            for (int i = 0; i < length; i++) {
                data[i] = (byte) (0xF0 - 37 * i);
            }
            String encoded = new String(Base4K.encode(data), StandardCharsets.UTF_8);
            assertTrue(Base4K.isBase4K(encoded), "length " + length);
            assertArrayEquals(data, Base4K.decode(encoded), "length " + length);
        }
    }

    @Test
    void plainTextIsNotBase4K() {
        assertFalse(Base4K.isBase4K("report.pdf"));
    }
}
