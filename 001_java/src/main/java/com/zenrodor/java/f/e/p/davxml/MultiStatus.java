/*
 * Root of a parsed multistatus reply: each response element found directly under it becomes one
 * list entry, and a reply with none leaves the list null.
 */
package com.zenrodor.java.f.e.p.davxml;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "multistatus", strict = false)
public class MultiStatus {

    @ElementList(name = "response", required = false, inline = true)
    private List<DavResponse> responses;

    public List<DavResponse> getResponses() {
        return responses;
    }

    public void setResponses(List<DavResponse> responses) {
        this.responses = responses;
    }

}
