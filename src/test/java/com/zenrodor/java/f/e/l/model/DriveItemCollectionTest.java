package com.zenrodor.java.f.e.l.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrodor.java.common.json.JsonMapper.JsonSerializer;
import org.junit.jupiter.api.Test;

// The OneDrive / Graph operators read children pages and error replies into these models.
class DriveItemCollectionTest {

    @Test
    void readsAChildrenPageWithAFolderAFileAndASharedItem() throws Exception {
        String page = "{\"@odata.context\":\"x\",\"@odata.nextLink\":\"https://127.0.0.1/next?$skiptoken=2\",\"value\":["
                + "{\"id\":\"F1\",\"name\":\"Docs\",\"size\":0,\"folder\":{\"childCount\":3},"
                + "\"createdDateTime\":\"2024-01-02T03:04:05Z\",\"parentReference\":{\"driveId\":\"d1\",\"path\":\"/drive/root:\"}},"
                + "{\"id\":\"F2\",\"name\":\"a.txt.bc\",\"size\":1234,\"file\":{\"mimeType\":\"application/octet-stream\"},"
                + "\"lastModifiedDateTime\":\"2024-01-02T03:04:06.123Z\",\"webUrl\":\"https://127.0.0.1/a\"},"
                + "{\"id\":\"F3\",\"name\":\"Shared\",\"remoteItem\":{\"id\":\"R9\",\"size\":42,\"folder\":{},"
                + "\"parentReference\":{\"driveId\":\"other\"}}}]}";

        DriveItemCollection collection = JsonSerializer.read(page, DriveItemCollection.class);

        assertEquals("https://127.0.0.1/next?$skiptoken=2", collection.getNextLink());
        assertEquals(3, collection.getValue().length);
        DriveItem folder = collection.getValue()[0];
        assertNotNull(folder.getFolder());
        assertNull(folder.getFile());
        DriveItem file = collection.getValue()[1];
        assertEquals(1234L, file.getSize());
        assertEquals("2024-01-02T03:04:06.123Z", file.getLastModifiedDateTime());
        DriveItem shared = collection.getValue()[2];
        assertEquals("other", shared.getRemoteItem().getParentReference().getDriveId());
        assertEquals("R9", shared.getRemoteItem().getId());
    }

    @Test
    void readsTheInnerErrorChainUnderBothSpellings() throws Exception {
        String reply = "{\"error\":{\"code\":\"nameAlreadyExists\",\"message\":\"exists\","
                + "\"innerError\":{\"code\":\"conflict\",\"innererror\":{\"code\":\"itemExists\"}}}}";

        ErrorResponse response = JsonSerializer.read(reply, ErrorResponse.class);

        assertEquals("nameAlreadyExists", response.getError().getCode());
        assertEquals("conflict", response.getError().getInnerError().getCode());
        assertEquals("itemExists", response.getError().getInnerError().getInnerError().getCode());
    }
}
