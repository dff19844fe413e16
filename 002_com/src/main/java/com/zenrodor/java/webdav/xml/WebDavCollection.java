/*
 * Empty marker type; only its presence under resourcetype matters.
 */
package com.zenrodor.java.webdav.xml;

import org.simpleframework.xml.Root;

@Root(name = "collection", strict = false)
public class WebDavCollection {

}
