/*
 * Maps the root multistatus element of a WebDAV reply with Simple XML. Each response element
 * becomes a DavResponse, and elements this class does not name are ignored.
 */
package com.zenrodor.java.webdav.xml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "multistatus", strict = false)
public class DavMultiStatus {

    /**
     * Inline means the response elements sit directly under the root with no wrapper, so the list
     * is null when there are none.
     */
    @ElementList(inline = true, required = false, name = "response")
    private List<DavResponse> responses;

    public List<DavResponse> getResponses() {
        return responses;
    }

    public void setResponses(List<DavResponse> responses) {
        this.responses = responses;
    }

}
