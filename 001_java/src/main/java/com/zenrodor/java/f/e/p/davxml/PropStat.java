/*
 * Pairs the status text of one propstat group with the properties it covers; both are optional, so
 * either may be null after parsing, and the status string is not interpreted here.
 */
package com.zenrodor.java.f.e.p.davxml;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "propstat", strict = false)
public class PropStat {

    @Element(name = "status", required = false)
    private String status;

    @Element(name = "prop", required = false)
    private DavProperties prop;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public DavProperties getProp() {
        return prop;
    }

    public void setProp(DavProperties prop) {
        this.prop = prop;
    }

}
