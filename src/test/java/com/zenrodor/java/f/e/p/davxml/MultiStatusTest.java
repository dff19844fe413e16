package com.zenrodor.java.f.e.p.davxml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zenrodor.java.common.json.JsonMapper;
import org.junit.jupiter.api.Test;

// 001's WebDAV operator reads a PROPFIND reply (here as Apache mod_dav sends it) into MultiStatus.
class MultiStatusTest {

    private static final String REPLY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
            + "<D:multistatus xmlns:D=\"DAV:\" xmlns:ns0=\"DAV:\">"
            + "<D:response xmlns:lp1=\"DAV:\" xmlns:lp2=\"http://apache.org/dav/props/\">"
            + "<D:href>/dav/folder/</D:href><D:propstat><D:prop>"
            + "<lp1:resourcetype><D:collection/></lp1:resourcetype>"
            + "<lp1:creationdate>2024-01-02T03:04:05Z</lp1:creationdate>"
            + "<lp1:getlastmodified>Tue, 02 Jan 2024 03:04:05 GMT</lp1:getlastmodified>"
            + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
            + "<D:response xmlns:lp1=\"DAV:\" xmlns:lp2=\"http://apache.org/dav/props/\">"
            + "<D:href>/dav/folder/a%20b.txt.bc</D:href><D:propstat><D:prop>"
            + "<lp1:resourcetype/><lp1:getcontentlength>1234</lp1:getcontentlength>"
            + "<lp1:getlastmodified>Tue, 02 Jan 2024 03:04:06 GMT</lp1:getlastmodified>"
            + "<D:getcontenttype>application/octet-stream</D:getcontenttype><lp2:executable>F</lp2:executable>"
            + "</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>"
            + "</D:multistatus>";

    @Test
    void readsFolderAndFileOfAPropfindReply() throws Exception {
        MultiStatus status = JsonMapper.xmlReader.read(REPLY, MultiStatus.class);

        assertEquals(2, status.getResponses().size());
        DavResponse folder = status.getResponses().get(0);
        assertEquals("/dav/folder/", folder.getHref());
        assertNotNull(folder.getPropStat().get(0).getProp().getResourceType().getCollection());

        DavResponse file = status.getResponses().get(1);
        assertEquals("/dav/folder/a%20b.txt.bc", file.getHref());
        DavProperties properties = file.getPropStat().get(0).getProp();
        assertNull(properties.getResourceType().getCollection());
        assertEquals(1234L, properties.getContentLength());
        assertEquals("Tue, 02 Jan 2024 03:04:06 GMT", properties.getLastModified());
        assertEquals("HTTP/1.1 200 OK", file.getPropStat().get(0).getStatus());
    }
}
