/*
 * Maps one resource entry of a multistatus reply: its href and its propstat blocks. One resource
 * can carry several propstat blocks when its properties return different statuses, so callers must
 * pick the block they need.
 */
package com.zenrodor.java.webdav.xml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class DavResponse {

    /**
     * Left exactly as the server sent it, so it may still be percent-encoded.
     */
    @Element(name = "href", required = false)
    private String href;

    /**
     * Inline, so repeated propstat elements are collected directly; the list stays null if none
     * are present.
     */
    @ElementList(name = "propstat", required = false, inline = true)
    private List<DavPropStat> propStat;


    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public List<DavPropStat> getPropStat() {
        return propStat;
    }

    public void setPropStat(List<DavPropStat> propStat) {
        this.propStat = propStat;
    }
}
