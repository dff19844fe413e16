/*
 * The <image> element of a SugarSync file's details (only present for images): its pixel size
 * and rotation.
 */
package com.zenrodor.java.cloud.client.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "image", strict = false)
public class Image {

    @Element(required = false)
    private int height;

    @Element(required = false)
    private int width;

    @Element(required = false)
    private int rotation;

    public int getHeight() {
        return this.height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getRotation() {
        return this.rotation;
    }
}
