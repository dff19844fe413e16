/*
 * The encrypted file header of both parts: what one part writes, both parts read back with the
 * same file key and IV; a changed header MAC and a key that is not the holder's are refused; the
 * file key never stands in the JSON in plain form.
 */
package com.zenrodor.java.header;

import com.zenrodor.java.crypto.TestKeyHolders;
import com.zenrodor.java.crypto.exceptions.DecryptionException;
import com.zenrodor.java.crypto.key.KeyHolder;
import com.zenrodor.java.keyholder2.User;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

class FileHeaderTest {

    private static User user;
    private static User otherKeysSameId;
    private static com.zenrodor.java.keyserver.membership.User user002;
    private static com.zenrodor.java.keyserver.membership.User otherKeysSameId002;

    @BeforeAll
    static void keys() throws Exception {
        KeyHolder keys = TestKeyHolders.newKeyHolder("secret");
        user = TestKeyHolders.user("u1", keys);
        KeyHolder otherKeys = TestKeyHolders.newKeyHolder("other");
        otherKeysSameId = TestKeyHolders.user("u1", otherKeys);
        user002 = TestKeyHolders.user002("u1", "secret", keys);
        otherKeysSameId002 = TestKeyHolders.user002("u1", "other", otherKeys);
    }

    /** Header bytes of a file of plainLength bytes (its data left out). */
    private static byte[] written002(long plainLength) throws Exception {
        FileHeader header = FileHeader.create(user002);
        header.setName(false, "report.pdf");
        header.addPadding(plainLength);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header.write(out);
        return out.toByteArray();
    }

    @Test
    void eachPartReadsWhatTheOtherWrites() throws Exception {
        FileHeader header002 = FileHeader.create(user002);
        header002.addPadding(100);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        header002.write(out);
        byte[] bytes = out.toByteArray();
        assertEquals(header002.getLength(), bytes.length);
        assertEquals(0, bytes.length % 4096);

        com.zenrodor.java.container.file.header.FileHeader read001 =
                com.zenrodor.java.container.file.header.FileHeader.read(user, new ByteArrayInputStream(bytes), bytes.length);
        assertArrayEquals(header002.getFileKey().getBytes(), read001.getFileKey().getBytes());
        assertArrayEquals(header002.getIvBytes(), read001.getIvBytes());
        assertEquals(12, read001.getRawPart().getPaddingLength());

        com.zenrodor.java.container.file.header.FileHeader header001 =
                com.zenrodor.java.container.file.header.FileHeader.create(user);
        header001.updatePadding(100);
        out = new ByteArrayOutputStream();
        header001.write(out);
        bytes = out.toByteArray();
        FileHeader read002 = FileHeader.read(user002, new ByteArrayInputStream(bytes), bytes.length + 112);
        assertArrayEquals(header001.getFileKey().getBytes(), read002.getFileKey().getBytes());
        assertArrayEquals(header001.getIvBytes(), read002.getIvBytes());
    }

    /** A stream, as from the network, that hands out at most 16 bytes per read call. */
    private static InputStream shortReads(byte[] bytes) {
        return new FilterInputStream(new ByteArrayInputStream(bytes)) {
            @Override
            public int read(byte[] b, int off, int len) throws java.io.IOException {
                return super.read(b, off, Math.min(len, 16));
            }
        };
    }

    @Test
    void eachPartReadsAHeaderFromAStreamWithShortReads() throws Exception {
        byte[] bytes = written002(10);
        FileHeader read002 = FileHeader.read(user002, shortReads(bytes), bytes.length + 16);

        com.zenrodor.java.container.file.header.FileHeader read001 =
                com.zenrodor.java.container.file.header.FileHeader.read(user, shortReads(bytes), bytes.length);
        assertArrayEquals(read002.getFileKey().getBytes(), read001.getFileKey().getBytes());
    }

    @Test
    void changedHeaderMacIsRefused() throws Exception {
        byte[] bytes = written002(10);
        bytes[RawHeader.macOffset] ^= 1;
        assertThrows(HeaderException.class, () -> FileHeader.read(user002, new ByteArrayInputStream(bytes), bytes.length + 16));
        assertThrows(com.zenrodor.java.container.file.header.HeaderException.class,
                () -> com.zenrodor.java.container.file.header.FileHeader.read(user, new ByteArrayInputStream(bytes), bytes.length));
    }

    @Test
    void keyOfAnotherHolderIsRefused() throws Exception {
        byte[] bytes = written002(10);
        assertThrows(DecryptionException.class, () -> FileHeader.read(otherKeysSameId002, new ByteArrayInputStream(bytes), bytes.length + 16));
    }

    @Test
    void fileKeyIsNotInTheJson() throws Exception {
        FileHeader header = FileHeader.create(user002);
        String json = new String(HeaderSerializer.toBytes(header), StandardCharsets.UTF_8);
        Base64.Encoder base64 = Base64.getEncoder();
        assertFalse(json.contains(base64.encodeToString(header.getFileKey().getBytes())));
        assertFalse(json.contains(base64.encodeToString(header.getFileKey().getEncryptionBytes())));
        assertFalse(json.contains(base64.encodeToString(header.getFileKey().getMacBytes())));
    }
}
