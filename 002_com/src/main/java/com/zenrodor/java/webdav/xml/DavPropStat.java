/*
 * Maps one propstat block: a raw status line plus the properties that share that status. Both
 * parts are optional.
 */
package com.zenrodor.java.webdav.xml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "propstat", strict = false)
public class DavPropStat {

    /**
     * Kept as unparsed text, for example "HTTP/1.1 200 OK", so callers must read the code
     * themselves.
     */
    @Element(name = "status", required = false)
    private String status;

    @Element(name = "prop", required = false)
    private Prop prop;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Prop getProp() {
        return prop;
    }

    public void setProp(Prop prop) {
        this.prop = prop;
    }
}
