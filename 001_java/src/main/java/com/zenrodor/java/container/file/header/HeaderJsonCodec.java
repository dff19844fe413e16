/*
 * Converts a FileHeader to and from its JSON form through the shared JsonSerializer, logging the
 * full JSON text on each parse and each toJsonBytes call.
 */
package com.zenrodor.java.container.file.header;

import com.zenrodor.java.common.json.JsonException;
import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import com.zenrodor.java.logging.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class HeaderJsonCodec {

    /**
     * Decodes the bytes as UTF-8 before mapping them to a FileHeader; an encoding failure becomes
     * JsonException.
     */
    public static FileHeader parse(byte[] headerBytes) throws JsonException {
        try {
            String jsonHeader = new String(headerBytes, "UTF-8");

            Logger.getCore().infoWithData("json-header-parser read", jsonHeader);
            return JsonSerializer.instance.read(jsonHeader, FileHeader.class);
        } catch (UnsupportedEncodingException e) {
            throw new JsonException();
        }
    }

    public static void writeJson(FileHeader header, OutputStream stream) throws JsonException, IOException {
        stream.write(JsonSerializer.instance.toBytes(header));
    }

    public static byte[] toJsonBytes(FileHeader fileHeader) throws JsonException {
        try {
            String jsonHeader = JsonSerializer.instance.toJson(fileHeader);

            Logger.getCore().infoWithData("json-header-parser get-bytes", jsonHeader);
            return jsonHeader.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new JsonException();
        }
    }

    /**
     * Returns the UTF-8 byte count rather than the character count, which is the unit jsonLength
     * uses in the binary part. It serializes the whole header on every call.
     */
    public static int jsonSize(FileHeader header)throws JsonException {
        return toJsonBytes(header).length;
    }

}
