/*
 * Maps one response entry of a multistatus reply: the resource href, an optional overall status,
 * and its propstat groups, each pairing a status text with the properties it applies to.
 */
package com.zenrodor.java.f.e.p.davxml;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response", strict = false)
public class DavResponse {

    @Element(name = "href", required = false)
    private String href;

    @Element(name = "status", required = false)
    private String status;

    /**
     * Inline list: repeated propstat elements sit directly in the response; if there are none the
     * field stays null.
     */
    @ElementList(name = "propstat", inline = true, required = false)
    private List<PropStat> propStat;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<PropStat> getPropStat() {
        return propStat;
    }

    public void setPropStat(List<PropStat> propStat) {
        this.propStat = propStat;
    }

}
