/*
 * Empty marker mapped to a collection element; only its presence carries meaning.
 */
package com.zenrodor.java.f.e.p.davxml;

import org.simpleframework.xml.Root;

@Root(name = "collection", strict = false)
public class DavCollection {
}
