/*
 * A payload that holds text; ResponseBody implements it.
 */
package com.zenrodor.java.network.content;

public interface TextContent {
    String getText();
}
