package com.zenrodor.java.storage.providers.dropbox.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import org.junit.jupiter.api.Test;

// The Dropbox operator reads entries and error replies of the API v2 into these models.
class MetadataTest {

    @Test
    void readsAFileEntryWithItsTag() throws Exception {
        Metadata entry = JsonSerializer.read("{\".tag\":\"file\",\"name\":\"a.txt.bc\",\"id\":\"id:1\","
                + "\"client_modified\":\"2024-01-02T03:04:05Z\",\"server_modified\":\"2024-01-02T03:04:06Z\","
                + "\"rev\":\"a1c10ce0dd78\",\"size\":1234,\"path_lower\":\"/docs/a.txt.bc\",\"path_display\":\"/Docs/a.txt.bc\","
                + "\"content_hash\":\"e3b0\"}", Metadata.class);

        assertEquals("file", entry.getTag());
        assertEquals("/Docs/a.txt.bc", entry.getPathDisplay());
        assertEquals(1234L, entry.getSize());
        assertEquals("2024-01-02T03:04:06Z", entry.getServerModified());
    }

    @Test
    void aGeneralErrorReplyKeepsItsSummaryDespiteTheTaggedError() throws Exception {
        ErrorResponse error = JsonSerializer.read("{\"error_summary\":\"path/conflict/folder/..\","
                + "\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}}",
                ErrorResponse.class);

        assertEquals("path/conflict/folder/..", error.getSummary());
        assertNull(error.getMessage());
        assertNull(error.getError());
    }
}
